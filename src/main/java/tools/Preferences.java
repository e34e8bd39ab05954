/*
 * Builds the custom button list from a JSON resource. ouvre_pref reads a raw resource into a
 * string, and prep_btn_pref parses it on the shared instance from recup_instance, storing the
 * BoutonCust list that getBtnCust returns. getBtnCust therefore returns null until prep_btn_pref
 * has run successfully once.
 */
package tools;

import android.content.Context;

import controller.BoutonCust;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Preferences {

    private static Preferences preferences;
    private ArrayList<BoutonCust> al_btn;
    // récupère le fichier de préférences de boutons
    public static String ouvre_pref(int fichierpref, Context context) {
        InputStream ins = context.getResources().openRawResource(fichierpref);
        try {
            // available() is taken as the whole resource size and filled by a single read; the
            // bytes are decoded with the platform default charset.
            int size = ins.available();

            // Read the entire asset into a local byte buffer.
            byte[] buffer = new byte[size];
            ins.read(buffer);
            ins.close();

            return new String(buffer);
        } catch (IOException e) {
            return null;
        }
    }

    public static Preferences recup_instance() {
        if (preferences == null) {
            preferences = new Preferences();
        }
        return preferences;

    }
    // analyse le json et répartit les champs dans un arraylist de boutonscust
    public void prep_btn_pref(String string, String activite) {
        JSONObject json;
        int i;

        try {
            json = new JSONObject(string);
            JSONArray btns = json.getJSONArray("boutons");

            // The list is replaced only after "boutons" is found. A JSON error inside the loop
            // leaves just the buttons parsed before it, while an earlier error keeps the previous
            // list.
            al_btn = new ArrayList<>();

            for (i = 0; i < btns.length(); i++) {
                JSONObject data = btns.getJSONObject(i);
                BoutonCust btn = new BoutonCust();
                btn.nom = data.getString("nom");
                btn.nom_pref = data.getString("nom_pref");
                btn.image_1 = data.getString("image_1");
                btn.image_2 = data.getString("image_2");
                btn.texte = data.getString("texte");

                btn.listener = data.getString("listener");
                // Only a "default" value of 1 means true; any other integer means false.
                btn.val_def = data.getInt("default") == 1;
                al_btn.add(btn);
            }
        } catch (JSONException e) {

            e.printStackTrace();
        }
    }

    public ArrayList<BoutonCust> getBtnCust() {
        return al_btn;
    }
}
