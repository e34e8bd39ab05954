/*
 * Turns a JSON reply passed in the "data" extra into two things: a list of one-pair rows shown in
 * a ListView, and a flat cache object. The validate button hands the cache to PID_PhotoActivity as
 * a string. onCreate builds the empty cache and row list, then traite_data fills both from the
 * reply, and aff_data binds the rows through DataAdapter. If the reply's "ver" does not start with
 * '1', or a required key is missing, a message is shown and the screen is left.
 */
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
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PID_DonneesActivity extends AppCompatActivity {

    /**
     * Error codes used only inside traite_data to pick the message; 0 there means no error.
     */
    public static final int ERR_VERSION = 1;
    public static final int ERR_DATA = 2;

    ListView lv_data;
    Bundle data;
    /**
     * Rows to display; each entry is a JSONObject with a single key, the field name, mapped to its
     * value.
     */
    List<JSONObject> aff;
    /**
     * Values passed on to the upload screen: sw, ver, id, url, each field tagged 'c', and id_cam
     * when an 'A' tag is present.
     */
    JSONObject cache;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pid_donnees);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        data = getIntent().getExtras();
        lv_data = findViewById(R.id.lv_pid_donnees);
        Button bt_val = findViewById(R.id.bt_valid);
        bt_val.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(PID_DonneesActivity.this, PID_PhotoActivity.class);
                // Only the cache travels on; the row list stays here, and finish removes this
                // screen from the back stack.
                i.putExtra("cache", cache.toString());
                startActivity(i);
                finish();
            }
        });

        // Both must exist before traite_data runs, since it writes into them; the click listener
        // above reads cache only later, on a click.
        cache = new JSONObject();
        aff = new ArrayList<>();

        traite_data();
        aff_data();
    }

    private void traite_data() {
        int code = 0;
        try {
            JSONObject reponse = new JSONObject(data.getString("data"));
            cache.put("sw", reponse.getString("sw"));
            cache.put("ver", reponse.getString("ver"));
            // Only the first character is checked, so "1.4" and "12" both pass, while "2.0" sets
            // ERR_VERSION and skips every field below.
            if (reponse.getString("ver").charAt(0) != '1') code = ERR_VERSION;

            if (code == 0) {
                cache.put("id", reponse.getString("id"));
                cache.put("url", reponse.getString("url"));

                JSONArray json_data = reponse.getJSONArray("data");

                for (int i = 0; i < json_data.length(); i++) {
                    // Entries whose "tt" is missing or JSON null are skipped; for the others, a
                    // tag letter below that reads a missing "n" or "v" throws and ends the whole
                    // parse with ERR_DATA.
                    if (!json_data.getJSONObject(i).isNull("tt")) {
                        String triple_tag = json_data.getJSONObject(i).getString("tt");
                        // Each character of tt is a separate tag, so one entry can be both shown
                        // and cached. For example, tt "ac" with n "Nom" and v "X" adds the row Nom
                        // → X and puts Nom = X in the cache; a letter that appears twice acts
                        // twice.
                        for (int j = 0; j < triple_tag.length(); j++) {
                            if (("" + triple_tag.charAt(j)).equals("a")) {
                                // An entry named "Titre", in any letter case, can still be cached
                                // through a 'c' tag but is not shown as a row.
                                if (!json_data.getJSONObject(i).getString("n").equalsIgnoreCase("Titre")) {
                                    JSONObject journal = new JSONObject();
                                    journal.put(json_data.getJSONObject(i).getString("n"), json_data.getJSONObject(i).getString("v"));
                                    aff.add(journal);
                                }
                            }
                            if (("" + triple_tag.charAt(j)).equals("c")) {
                                cache.put(json_data.getJSONObject(i).getString("n"), json_data.getJSONObject(i).getString("v"));
                            }

                            if (("" + triple_tag.charAt(j)).equals("A")) {
                                // id_cam becomes 1 only when v is exactly "f"; any other value,
                                // including "F", gives 0.
                                if (json_data.getJSONObject(i).getString("v").equals("f")) cache.put("id_cam", 1);
                                else cache.put("id_cam", 0);
                            }
                        }
                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
            // A missing key or malformed reply anywhere above lands here; fields already copied
            // before the failure stay in cache and aff.
            code = ERR_DATA;
        }

        if (code != 0) {
            if (code == ERR_DATA) Toast.makeText(this, R.string.TR_PHOTOID_10, Toast.LENGTH_LONG).show();
            else Toast.makeText(this, R.string.TR_PHOTOID_11, Toast.LENGTH_LONG).show();
            // onCreate still goes on to aff_data after this returns, binding whatever rows were
            // gathered before the error.
            onBackPressed();
        }
    }

    public void aff_data() {
        DataAdapter adapt_data = new DataAdapter(this, R.layout.cust_liste_layout_4, aff);
        lv_data.setAdapter(adapt_data);
    }

    private class DataAdapter extends ArrayAdapter<JSONObject> {
        Context context;
        int id_layout;

        public DataAdapter(Context context, int layoutResourceId, List<JSONObject> data) {
            super(context, layoutResourceId, data);
            this.context = context;
            this.id_layout = layoutResourceId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            JSONObject item = getItem(position);
            // Recycled views are reused as they are; only a new row inflates the layout, and the
            // context must be an AppCompatActivity for this cast.
            if (convertView == null) {
                LayoutInflater inflater = ((AppCompatActivity) context).getLayoutInflater();
                convertView = inflater.inflate(id_layout, parent, false);
            }
            try {
                // Each row object holds one key, so its first key is the label and its value the
                // text. The catch stops a bad row from breaking the list, but a recycled view then
                // keeps its previous text.
                String k = item.keys().next();
                TextView tv_titre = convertView.findViewById(R.id.tv_l1_titre);
                tv_titre.setText(k);
                TextView tv_cpl = convertView.findViewById(R.id.tv_l1_contenu);
                tv_cpl.setText(item.get(k).toString());

            } catch (Exception e) {
                e.printStackTrace();
            }
            return convertView;
        }
    }
}
