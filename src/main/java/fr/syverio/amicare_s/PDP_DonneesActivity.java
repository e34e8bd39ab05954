package fr.syverio.amicare_s;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the JSON passed in the "data" extra. Entries flagged "a" are shown in the list, entries
 * flagged "c" go into the cache, and the cache is handed on to PDP_PhotoActivity.
 */
public class PDP_DonneesActivity extends AppCompatActivity {

    final public static int ERR_VERSION = 1;
    final public static int ERR_DATA = 2;

    Bundle data;
    ListView lv_data;

    JSONObject cache;
    List<JSONObject> aff;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdp_donnees);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        Intent intent = getIntent();
        data = intent.getExtras();

        lv_data = (ListView) findViewById(R.id.lv_pid_donnees);

        //action sur le bouton de validation de la page
        ((Button) findViewById(R.id.bt_valid)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(PDP_DonneesActivity.this, PDP_PhotoActivity.class);

                //ajout du cache au contexte
                i.putExtra("cache", cache.toString());

                //lancement de l'activité
                startActivity(i);
                // This page is closed so that going back from the photo page does not return here.
                finish();

            }
        });

        // cache and aff must exist before traite_data fills them; the click listener reads cache
        // only later, when tapped.
        cache = new JSONObject();
        aff = new ArrayList<>();

        traite_data();
        aff_data();
    }

    //traitement des données reçues
    private void traite_data()
    {
        int err = 0;

        try {
            JSONObject json = new JSONObject(data.getString("data"));

            cache.put("sw", json.getString("sw"));
            cache.put("ver", json.getString("ver"));

            //si la version n'est pas supportée seul le premier chiffre est testé
            if (json.getString("ver").charAt(0) != '1'){
                // Only the first character is tested: "1.4" and "10" pass, "2.0" gives
                // ERR_VERSION.
                err = ERR_VERSION;
            }

            //la version a été validé
            if(err==0) {
                cache.put("id", json.getString("id"));
                cache.put("url", json.getString("url"));

                //récupération de la liste des données
                JSONArray data = json.getJSONArray("data");
                //parcours des données
                for (int i = 0; i < data.length(); i++) {
                    //si il y a une balise des données à afficher et à traiter
                    if (!data.getJSONObject(i).isNull("tt")) {
                        //parcours des balises des données
                        String tt = data.getJSONObject(i).getString("tt");
                        // Each character of tt is a separate flag, so "ac" both shows and caches
                        // the entry, and "aa" shows it twice. "A" sets id_cam to 1 when v is "f",
                        // otherwise to 0. Other characters are ignored.
                        for (int j = 0; j < tt.length(); j++) {
                            //traitement de la donnée s'il y a le caractère "a"
                            if ((tt.charAt(j) + "").equals("a")) {
                                //si le contenu n'est pas celui du titre par défaut
                                if (!data.getJSONObject(i).getString("n").equalsIgnoreCase("Titre")) {
                                    // Each shown entry is a one-key object name to value, which
                                    // DataAdapter reads through its first key. An entry named
                                    // "Titre", in any case, is not shown but can still be cached.
                                    JSONObject aff_d = new JSONObject();
                                    //ajout des données à afficher
                                    aff_d.put(data.getJSONObject(i).getString("n"), data.getJSONObject(i).getString("v"));
                                    aff.add(aff_d);
                                }
                            }
                            //traitement de la donnée s'il y la donnée est pour le cache
                            if ((tt.charAt(j) + "").equals("c")) {
                                //ajout du nom et de la valeur de la donnée sans formatage
                                cache.put(data.getJSONObject(i).getString("n"), data.getJSONObject(i).getString("v"));
                            }
                            //traitement de la balise A : choix de l'identifiant de caméra
                            if ((tt.charAt(j) + "").equals("A")) {
                                if (data.getJSONObject(i).getString("v").equals("f")) {
                                    cache.put("id_cam", 1);
                                }else{
                                    cache.put("id_cam", 0);
                                }
                            }
                        }
                    }
                }
            }
        }catch (JSONException e) {
            e.printStackTrace();
            // Any JSONException, a missing key included, gives ERR_DATA. Entries gathered before
            // the failure stay in cache and aff.
            err = ERR_DATA;
        }

        //identification d'une erreur
        if (err!=0) {
            //message d'erreur
            if (err == ERR_DATA) {
                // TR_PHOTOID_10 is shown for bad data and TR_PHOTOID_11 for an unsupported
                // version. onBackPressed then leaves the page, though onCreate still goes on to
                // aff_data.
                Toast.makeText(this, R.string.TR_PHOTOID_10, Toast.LENGTH_LONG).show();
            }else {
                Toast.makeText(this, R.string.TR_PHOTOID_11, Toast.LENGTH_LONG).show();
            }

            //retour à la page précédente
            onBackPressed();
        }


    }

    //affichage des données

    public void aff_data() {
        //alimentation de la liste des données à afficher
        DataAdapter adapter = new DataAdapter(this, R.layout.cust_liste_layout_4, aff);
        lv_data.setAdapter(adapter);
    }

    //affichage des données avec un adapter
    private class DataAdapter extends ArrayAdapter<JSONObject> {
        Context context;
        int id_layout;

        //rôle d'affichage de la liste des données avec un adaper
        public DataAdapter(Context context, int id_layout, List<JSONObject> data) {
            super(context, id_layout, data);
            this.context = context;
            this.id_layout = id_layout;
        }

        //rôle d'affichage de la liste des données
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            JSONObject data = getItem(position);

            //si l'élément de liste est vide
            if(convertView == null){
                //récupération du layout de l'élément de la liste personnalisée
                LayoutInflater layoutInflater = ((AppCompatActivity) context).getLayoutInflater();
                convertView = layoutInflater.inflate(id_layout, parent, false);
            }

            //modification de la zone de la liste
            //affichage du premier élément de l'objet
            try {
                // Only the first key is read, which matches the single key put in each aff object.
                // An empty object would throw NoSuchElementException, caught below, and the row
                // keeps its previous text.
                Iterator<String> keysOne = data.keys();
                String titre = keysOne.next();
                //identifiant dans le layout cust_liste_layout_4.xml
                //affichage du titre de la colonne
                TextView tt_titre = (TextView) convertView.findViewById(R.id.tv_l1_titre);
                tt_titre.setText(titre);
                //affichage du contenu de la colonne
                TextView tt_contenu = (TextView) convertView.findViewById(R.id.tv_l1_contenu);
                tt_contenu.setText(data.get(titre).toString());
            }catch (Exception e){
                e.printStackTrace();
            }
            return convertView;
        }
    }

}
