/*
 * Lists the appointments in the "rdv_conf" array of the local file "rdv_med.json", sorted on
 * "rvc_date_deb" in ascending order, and opens DetailsRDVActivity with the tapped appointment
 * serialized as JSON in the "rdv" extra. onCreate draws the list from the file as it stands.
 * onResume then starts sync.rdv_med when Reseau.verif_co allows it, as does the refresh menu item.
 * When Sync calls syncRDVResponse, the list is rebuilt from the file. An empty array shows a
 * single placeholder row through VideAdapter, and the menu can also open ListeRDVAnnActivity.
 */
package fr.syverio.amicare_s;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tools.Constants;
import tools.Data;
import tools.Format;
import tools.JSONComparator;
import tools.Reseau;
import tools.Sync;
import tools.VideAdapter;

/**
 * Implementing Sync.SyncRDVResponse lets this activity be handed to sync.rdv_med and receive
 * syncRDVResponse when it ends.
 */
public class ListeRDVActivity extends AppCompatActivity implements Sync.SyncRDVResponse {

    private ListView listView;

    private Sync sync;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_liste_rdv);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        listView = findViewById(R.id.list_rdv);
        // sync must exist before onResume uses it; onCreate always runs first, so it is set here.
        sync = new Sync();

        // The first display uses whatever the file already holds, so the list appears before any
        // sync ends.
        affiche_rdv();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Fixe le pays suivant les préférences utilisateurs
        Constants.fixe_pays(this);

        // Lance la synchro pour rafraichir la liste des rdv
        if (Reseau.verif_co(this)) {
            // The activity is passed in both arguments of rdv_med.
            sync.rdv_med(this, this);
        }
    }


    /**
     * The Error value is not inspected: the list is always redrawn from the file as it now stands.
     */
    @Override
    public void syncRDVResponse(String Error) {

        // Réinstialise le contenu de la liste
        listView.setAdapter(null);
        // Affiche les RDV en attente
        affiche_rdv();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_liste_rdv, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();

        if (id == R.id.menu_accueil) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setClass(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return true;
        }

        if (id == R.id.menu_liste_rdv_ann) {
            Intent intent = new Intent(this, ListeRDVAnnActivity.class);
            startActivity(intent);
            return true;
        }

        // Starts the same sync on demand; unlike onResume, it does not check Reseau.verif_co
        // first.
        if (id == R.id.menu_rafraichir) {
            sync.rdv_med(this, this);
            return true;
        }

        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    // Affiche la liste des rdv en attente
    public void affiche_rdv(){

        try {
            JSONObject rdv = new JSONObject(Data.lire("rdv_med.json", this));
            // getJSONArray throws if "rdv_conf" is missing or is not an array; the catch prints it
            // and leaves the list as it was.
            JSONArray l_rdv_conf = rdv.getJSONArray("rdv_conf");

            if (l_rdv_conf.length()>0) {

                // The sorted list feeds both the adapter and the click handler, so a tapped
                // position maps to the row the user saw.
                List<JSONObject> liste_rdv_conf = tri_liste(l_rdv_conf);
                RDVAdapter adapter = new RDVAdapter(this, R.layout.cust_liste_layout_1, liste_rdv_conf);
                listView.setAdapter(adapter);

                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> a, View v, int position, long id) {

                        // Reading from the sorted list, not l_rdv_conf, matters because sorting
                        // changes the order from the file.
                        JSONObject rdv_clic = liste_rdv_conf.get(position);
                        if (rdv_clic != null) {
                            Intent intent = new Intent(ListeRDVActivity.this, DetailsRDVActivity.class);
                            intent.putExtra("rdv", rdv_clic.toString());
                            startActivity(intent);
                        }
                    }
                });

            } else {
                List<String> liste_rdv_conf = new ArrayList<>();
                // The placeholder text comes from the TR_LISTE_RDV_2 string resource.
                liste_rdv_conf.add(getResources().getString(R.string.TR_LISTE_RDV_2));
                VideAdapter adapter = new VideAdapter(this, R.layout.cust_liste_layout_vide, liste_rdv_conf);
                listView.setAdapter(adapter);
                // The placeholder row opens nothing, whatever an earlier list set.
                listView.setOnItemClickListener(null);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies every object of the array into a list and sorts it with JSONComparator on
     * "rvc_date_deb", using Constants.SENS_ASC. If an element is not an object or the sort throws,
     * the error is printed and the list is returned as built so far, which may be partial or
     * unsorted.
     */
    public List<JSONObject> tri_liste(JSONArray ja) {
        List<JSONObject> jsons = new ArrayList<>();
        try {
            for (int i = 0; i < ja.length(); i++) {
                jsons.add(ja.getJSONObject(i));
            }

            // Tri de la liste sur la date du rdv
            Collections.sort(jsons, new JSONComparator("rvc_date_deb", Constants.SENS_ASC));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsons;
    }

    /**
     * Fills a cust_liste_layout_1 row with the formatted start date as the title and "pai_nom"
     * plus "pai_pnom" as the content.
     */
    private class RDVAdapter extends ArrayAdapter<JSONObject> {
        Context context;
        int id_layout;

        public RDVAdapter(Context context, int layoutResourceId, List<JSONObject> listeRdv) {
            super(context, layoutResourceId, listeRdv);
            this.context = context;
            this.id_layout = layoutResourceId;
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {

            JSONObject rdv = getItem(position);
            View row = convertView;

            if(row==null)
            {
                LayoutInflater inflater = ((AppCompatActivity)context).getLayoutInflater();
                row = inflater.inflate(id_layout, parent, false);
            }

            // Entries with a missing or null "rvc_ser" are not written, so a recycled row keeps
            // the text of its earlier appointment.
            if(!rdv.isNull("rvc_ser")) {

                // Any failure here is printed; a title already set before a failing field stays
                // set.
                try {
                    Format format = new Format();

                    TextView tv_titre = row.findViewById(R.id.tv_l1_titre);
                    // format_isodatetime turns the stored "rvc_date_deb" string into the text
                    // shown as the row title.
                    tv_titre.setText(format.format_isodatetime(rdv.getString("rvc_date_deb")));

                    TextView tv_contenu = row.findViewById(R.id.tv_l1_contenu);
                    String message = rdv.getString("pai_nom") + " " + rdv.getString("pai_pnom");
                    tv_contenu.setText(message);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return row;
        }
    }
}
