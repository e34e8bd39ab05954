/*
 * Lists the cancelled appointments in the "rdv_ann" array of the local file "rdv_med.json", newest
 * cancellation first, and opens DetailsRDVActivity with the tapped entry serialized as JSON in the
 * "rdv" extra. The flow matches the pending list: onCreate draws from the file. onResume starts
 * sync.rdv_med when Reseau.verif_co allows it, and syncRDVResponse clears and rebuilds the list
 * from the refreshed file. An empty array shows one placeholder row through VideAdapter. This menu
 * offers only the home and up actions.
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
public class ListeRDVAnnActivity extends AppCompatActivity implements Sync.SyncRDVResponse {

    private ListView listView;

    private Sync sync;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_liste_rdvann);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        listView = findViewById(R.id.list_rdv_ann);
        // sync is created before onResume can use it, since onCreate always runs first.
        sync = new Sync();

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
     * The Error value is not inspected, so a failed sync still redraws the list from the file as
     * it stands.
     */
    @Override
    public void syncRDVResponse(String Error) {

        // Réinstialise le contenu de la liste
        listView.setAdapter(null);
        // Affiche les RDV annulés
        affiche_rdv();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_liste_rdv_ann, menu);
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

        // The up arrow only finishes, returning to whichever screen started this one.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    // Affiche la liste des rdv annulés
    public void affiche_rdv(){

        try {
            JSONObject rdv = new JSONObject(Data.lire("rdv_med.json", this));
            // getJSONArray throws if "rdv_ann" is missing or is not an array; the catch prints it
            // and leaves the list as it was.
            JSONArray l_rdv_ann = rdv.getJSONArray("rdv_ann");

            if (l_rdv_ann.length()>0) {

                // The sorted list feeds both the adapter and the click handler, so a tapped
                // position maps to the row shown.
                List<JSONObject> liste_rdv_ann = tri_liste(l_rdv_ann);
                RDVAdapter adapter = new RDVAdapter(this, R.layout.cust_liste_layout_2, liste_rdv_ann);
                listView.setAdapter(adapter);

                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> a, View v, int position, long id) {

                        // Reading from the sorted list, not l_rdv_ann, matters because sorting
                        // changes the order from the file.
                        JSONObject rdv_clic = liste_rdv_ann.get(position);
                        if (rdv_clic != null) {
                            Intent intent = new Intent(ListeRDVAnnActivity.this, DetailsRDVActivity.class);
                            intent.putExtra("rdv", rdv_clic.toString());
                            startActivity(intent);
                        }
                    }
                });

            } else {
                List<String> liste_rdv_ann = new ArrayList<>();
                // The placeholder text comes from the TR_LISTE_RDV_ANN_2 string resource.
                liste_rdv_ann.add(getResources().getString(R.string.TR_LISTE_RDV_ANN_2));
                VideAdapter adapter = new VideAdapter(this, R.layout.cust_liste_layout_vide, liste_rdv_ann);
                listView.setAdapter(adapter);
                // The placeholder row opens nothing, whatever an earlier list set.
                listView.setOnItemClickListener(null);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Copies each array object into a list and sorts it with JSONComparator on "rvc_date_ann",
     * using Constants.SENS_DESC. On any exception, the error is printed and the list is returned
     * as built so far, possibly partial or unsorted.
     */
    public List<JSONObject> tri_liste(JSONArray ja) {
        List<JSONObject> jsons = new ArrayList<>();
        try {
            for (int i = 0; i < ja.length(); i++) {
                jsons.add(ja.getJSONObject(i));
            }

            // Tri de la liste sur la date du rdv annulé
            Collections.sort(jsons, new JSONComparator("rvc_date_ann", Constants.SENS_DESC));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsons;
    }

    /**
     * Fills a cust_liste_layout_2 row with three views: a title with the cancellation date, a
     * subtitle with the start date, and the "pai_nom" and "pai_pnom" content.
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

            JSONObject rdva = getItem(position);
            View row = convertView;

            if(row==null)
            {
                LayoutInflater inflater = ((AppCompatActivity)context).getLayoutInflater();
                row = inflater.inflate(id_layout, parent, false);
            }

            // Entries with a missing or null "rvc_ser" are not written, so a recycled row keeps
            // the text of its earlier appointment.
            if(!rdva.isNull("rvc_ser")) {

                // Fields are set in order, so a missing key prints the error and leaves the later
                // views with their earlier text.
                try {
                    Format format = new Format();

                    TextView tv_titre = row.findViewById(R.id.tv_l2_titre);
                    // The title is the TR_LISTE_RDV_ANN_3 string, a space, then the formatted
                    // "rvc_date_ann" value.
                    tv_titre.setText(ListeRDVAnnActivity.this.getResources().getString(R.string.TR_LISTE_RDV_ANN_3) + " " + format.format_isodatetime(rdva.getString("rvc_date_ann")));

                    TextView tv_soustitre = row.findViewById(R.id.tv_l2_soustitre);
                    // The subtitle shows the appointment's own start date, so each row gives both
                    // when it was cancelled and when it was due.
                    tv_soustitre.setText(format.format_isodatetime(rdva.getString("rvc_date_deb")));

                    TextView tv_contenu = row.findViewById(R.id.tv_l2_contenu);
                    String message = rdva.getString("pai_nom") + " " + rdva.getString("pai_pnom");
                    tv_contenu.setText(message);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return row;
        }
    }
}
