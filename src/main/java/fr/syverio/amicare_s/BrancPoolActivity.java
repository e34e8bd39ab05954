/*
 * Loads the task list for the user id kept in the "prefs_cnx" preferences, shows one row per task
 * and opens a detail dialog when a row is tapped. onResume checks the network through
 * Reseau.verif_lan and then calls charge_liste, which shows a progress dialog and either calls
 * dem_liste or, when Constants.DEMO is set, parses the built-in JSON and passes it to aff_liste.
 * aff_liste reads body.code_rep: 200 fills the ListView through InfosAdapter, and every other code
 * goes to aff_retry, which shows the icon, the message and the retry button. The static taches
 * array is shared by the list and by TaskDialog, which reads the entry at the tapped position.
 */
package fr.syverio.amicare_s;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tools.Constants;
import tools.Reseau;

public class BrancPoolActivity extends AppCompatActivity {

    protected static final String TAG ="DEBUG_BRANC_POOL" ;

    private ListView lv_taches;
    /**
     * Static, so its value outlives one activity instance; it is replaced only when the response
     * body has a non-null "taches" entry. TaskDialog indexes it with the list position, which
     * works because parse_liste keeps the array order.
     */
    private static JSONArray taches;
    String type;
    /**
     * Read from preferences with a default of 0, and charge_liste treats any value of 0 or less as
     * "no user" and loads nothing.
     */
    int id_util;
    private Button b_home;
    private Button b_retry;
    private TextView tv_msg_err;
    private ImageView iv_icone;

    // On fixe JSON pour la démo
    private final String msg_demo = "{\"body\":{\"code_rep\":200,\"mess_err\":\"\",\"taches\":[{\"equipe\":\"A. MARTIN\",\"date_prev\":\"20170405T093000\",\"date_eff\":\"\",\"statut\":\"P\",\"nom_pat\":\"Mr DURAND Paul\",\"nom_med\":\"Dr LEROY\",\"dep\":\"AMBULATOIRE\",\"arr\":\"Salle Cardio 1\",\"note\":\"Il mort\",\"comm\":\"\",\"aaa_ser\":123},{\"equipe\":\"A. MARTIN\",\"date_prev\":\"20170405T100000\",\"date_eff\":\"\",\"statut\":\"P\",\"nom_pat\":\"Mme PETIT Claire\",\"nom_med\":\"Dr LEROY\",\"dep\":\"AMBULATOIRE\",\"arr\":\"Salle Gyneco 7\",\"note\":\"\",\"comm\":\"\",\"aaa_ser\":124},{\"equipe\":\"A. MARTIN\",\"date_prev\":\"20170405T111500\",\"date_eff\":\"\",\"statut\":\"P\",\"nom_pat\":\"Mlle ROUX Julie\",\"nom_med\":\"Dr LEROY\",\"dep\":\"AMBULATOIRE\",\"arr\":\"Salle Traumato 2\",\"note\":\"\",\"comm\":\"\",\"aaa_ser\":125},{\"equipe\":\"A. MARTIN\",\"date_prev\":\"20170405T120000\",\"date_eff\":\"\",\"statut\":\"P\",\"nom_pat\":\"Mr FAURE Louis\",\"nom_med\":\"Dr LEROY\",\"dep\":\"AMBULATOIRE\",\"arr\":\"Salle Ophtalmo 10\",\"note\":\"\",\"comm\":\"\",\"aaa_ser\":126}]}}";
    private JSONObject json_demo;

    // Barre de progression
    protected ProgressDialog prog_dial;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_branc_pool);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // On ajoute le bouton de retour
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Récup id utilisateur dans préférences
        SharedPreferences prefs = getSharedPreferences("prefs_cnx", Context.MODE_PRIVATE);
        id_util = prefs.getInt("id_util", 0);
        type = prefs.getString("type", "");

        iv_icone = findViewById(R.id.iv_icone);
        tv_msg_err = findViewById(R.id.tv_msg_err);

        lv_taches = findViewById(R.id.lv_taches);
        // The three listeners are field initialisers, so they already exist when onCreate runs and
        // can be attached here.
        lv_taches.setOnItemClickListener(push_task);

        // Pour le bouton de rafraichissement
        b_retry = findViewById(R.id.b_retry);
        b_retry.setOnClickListener(push_retry);

        // Pour le bouton Accueil
        b_home = findViewById(R.id.b_home);
        b_home.setOnClickListener(push_home);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_branc_pool, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.menu_accueil) {

            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setClass(this, MainActivity.class);
            // With CLEAR_TOP, activities above an existing MainActivity in the task are removed,
            // and finish() also closes this screen.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return true;
        } else if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy(){ super.onDestroy();}

    @Override
    protected void onResume() {
        super.onResume();
        // The list is reloaded on every resume, so coming back to the screen refreshes it; without
        // a network only a toast is shown and the current list stays as it is.
        if(Reseau.verif_lan(this))
            charge_liste();
        else
            Toast.makeText(this, R.string.TR_BRANC_TASK_1, Toast.LENGTH_LONG).show();
    }

    private void charge_liste() {
        Log.d("DEBUG_STEP 01", "charge_liste");

        if(id_util > 0){
            // The progress dialog is shown before either branch. The demo branch dismisses it just
            // below, and the error paths dismiss it through aff_retry.
            aff_progress(getString(R.string.TR_BRANC_TASK_2));
            try {
                if (!Constants.DEMO)
                    dem_liste();
                else {
                    // charge_liste runs on the UI thread (from onResume or the retry button), so
                    // runOnUiThread runs this Runnable at once, before the JSON is parsed.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            prog_dial.dismiss();
                            b_retry.setVisibility(View.GONE);
                        }
                    });
                    // A malformed string makes the JSONObject constructor throw JSONException,
                    // which lands in the catch below.
                    json_demo = new JSONObject(msg_demo);
                    aff_liste(json_demo);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // The wait ends on the retry message.
                aff_retry(getString(R.string.TR_ERREUR));
            }
        }
        else{
            aff_retry(getString(R.string.TR_BRANC_TASK_3));
        }
    }

    /**
     * Cancelable, so the user can close the wait with the back key without stopping the load.
     */
    private void aff_progress(String msg) {

        prog_dial = new ProgressDialog(this);
        prog_dial.setMessage(msg);
        prog_dial.setCancelable(true);
        prog_dial.show();
    }

    private void dem_liste() {
        aff_liste(null);
    }


    private void aff_liste(JSONObject json) {

        int code_rep; // Code retour de la demande
        String mess_err = "";    // Message d'erreur en retour de commande
        // json.toString() is evaluated before the try block, so this log line needs a non-null
        // object.
        Log.d("DEBUG_STEP 06", "JSON = "+json.toString());

        try {
            // A missing "body" or "code_rep" throws JSONException. The catch at the end only
            // prints the stack trace, so in that case no retry message is shown.
            JSONObject body = json.getJSONObject("body");

            code_rep =  body.getInt("code_rep");

            mess_err = body.getString("mess_err");

            if(!body.isNull("taches"))
                taches = body.getJSONArray("taches");

            // code_rep is assigned exactly once, which makes it effectively final and usable
            // inside the Runnables below. With the demo JSON it is 200, so the four tasks become
            // four rows.
            if(code_rep == 200) {
                runOnUiThread(new Runnable() {
                    public void run() {

                        // Parsing du JSON des tâches avant d'afficher la liste
                        List<JSONObject> liste = parse_liste(taches);

                        // On construit la liste
                        InfosAdapter adapter = new InfosAdapter(BrancPoolActivity.this, R.layout.cust_liste_layout_7, liste);
                        lv_taches.setAdapter(adapter);

                    }
                });
            }
            else if(code_rep == 400) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        aff_retry(getString(R.string.TR_BRACELET_PAT_6));
                    }
                });
            }
            else if(code_rep == 404) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        aff_retry(getString(R.string.TR_BRACELET_PAT_7));
                    }
                });
            }
            else {

                // For codes other than 200, 400 and 404 the server message is only logged; the
                // user sees the formatted resource text instead.
                Log.w(TAG, String.format("code_rep = %d | mess_err = %s", code_rep, mess_err));
                runOnUiThread(new Runnable() {
                    public void run() {
                        // The resource string is used as a format pattern with code_rep as its
                        // argument, for example 500.
                        aff_retry(String.format(getString(R.string.TR_BRACELET_PAT_8), code_rep));
                    }
                });

            }


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Permet d'afficher un message d'erreur avec le bouton de rafraichissement
     * @param message message à afficher
     */
    private void aff_retry(String message){

        // The list itself is left as it is: only the icon, the message and the retry button are
        // made visible.
        iv_icone.setVisibility(View.VISIBLE);

        tv_msg_err.setVisibility(View.VISIBLE);
        tv_msg_err.setText(message);

        b_retry.setVisibility(View.VISIBLE);

        // Si la barre de progression est visible, on peut la cacher
        if (prog_dial != null)
            prog_dial.dismiss();
    }

    /**
     * Copies the array entries into a List, in order, because ArrayAdapter needs a List. If an
     * entry is not an object, getJSONObject throws and the loop stops, so [obj, obj, 5, obj] gives
     * two items. A null array throws NullPointerException, which the catch also takes, and the
     * result is an empty list.
     */
    public List<JSONObject> parse_liste(JSONArray jsonArr) {
        List<JSONObject> rep = new ArrayList<>();

        try {
            for (int i = 0; i < jsonArr.length(); i++) {
                JSONObject obj = jsonArr.getJSONObject(i);
                rep.add(obj);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return rep;
    }

    /**
     * Event handler pour le bouton de rafraichissement de la liste
     */
    private final View.OnClickListener push_retry = new View.OnClickListener() {
        public void onClick(View v) {

            // Runs the whole load again, including the id check and a new progress dialog, but not
            // the network check done in onResume.
            charge_liste();
        }
    };

    /**
     * Event handler pour afficher l'accueil
     */
    private final View.OnClickListener push_home = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setClass(BrancPoolActivity.this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    };

    /**
     * Event handler pour afficher le détail d'une tache
     */
    private final AdapterView.OnItemClickListener push_task = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> items, View view, int pos, long row) {

            Log.d("DEBUG_STEP ", "clic ligne "+pos);

            // Affichage d'une dialogue permettant de montrer le détail d'une tache
            TaskDialog doc_dial = new TaskDialog(pos);
            doc_dial.show();
        }
    };

    /**
     * An inner class, so it uses the activity as its context and reads the activity's static
     * taches array directly.
     */
    private class TaskDialog extends Dialog {
        int pos = 0;

        public TaskDialog(int p){
            super(BrancPoolActivity.this);
            pos = p;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.branc_task_dial);

            JSONObject json = null;
            try {
                // getJSONObject throws JSONException if pos is past the end of the array.
                json = taches.getJSONObject(pos);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Affichage du détail en fonction des données JSON
            if(!json.isNull("aaa_ser")){
                try {
                    // Ajout heures

                    TextView tv_date_prev = findViewById(R.id.tv_date_prev);
                    tv_date_prev.setText(format_heure_aff(json.getString("date_prev")));

                    TextView tv_stat = findViewById(R.id.tv_stat);
                    tv_stat.setText(json.getString("statut"));

                    TextView tv_trajet = findViewById(R.id.tv_trajet);
                    String trajet = json.getString("dep")+" => "+json.getString("arr");
                    tv_trajet.setText(trajet);

                    TextView tv_nom_pat = findViewById(R.id.tv_nom_pat);
                    tv_nom_pat.setText(json.getString("nom_pat"));

                    Button b_valid = findViewById(R.id.b_valid);
                    b_valid.setOnClickListener(push_valid);


                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

        }

        /**
         * Parses the full timestamp and keeps only the time, for example "20170405T093000" gives
         * "09:30". A string that cannot be parsed, such as an empty one, makes parse throw
         * ParseException, and the method returns "".
         */
        private String format_heure_aff(String heure){
            String rep ="";

            SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.ENGLISH);
            Date date = null;

            try {
                date = fmt.parse(heure);
                fmt = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
                rep = fmt.format(date);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            return rep;
        }

        /**
         * Event handler du bouton de validation pour fermer la dialogue
         */
        private View.OnClickListener push_valid= new View.OnClickListener() {
            public void onClick(View v) {
                TaskDialog.this.dismiss();
            }
        };


    }

    /**
     * Binds each task JSONObject to a row of the layout it is given, and is built by aff_liste
     * with cust_liste_layout_7.
     */
    private class InfosAdapter extends ArrayAdapter<JSONObject> {
        Context context;
        int id_layout;

        InfosAdapter(Context context, int id_layout, List<JSONObject> items) {
            super(context, id_layout, items);
            this.context = context;
            this.id_layout = id_layout;
        }


        public View getView(int pos, View convertView, ViewGroup parent) {

            // A recycled row view is reused as it is, and a new one is inflated only when the
            // ListView passes none.
            View rowView = convertView;
            JSONObject json = getItem(pos);

            // On contrôle si c'est une première fois
            if (rowView == null) {
                // The cast holds because aff_liste builds the adapter with BrancPoolActivity.this
                // as the context.
                LayoutInflater inflater = ((AppCompatActivity) context).getLayoutInflater();
                rowView = inflater.inflate(id_layout, parent, false);
            }

            // Affichage du résumé en fonction des données JSON
            if(!json.isNull("aaa_ser")){
                try {
                    // Ajout heures

                    TextView tv_date_prev = (TextView)rowView.findViewById(R.id.tv_date_prev);
                    // Fills the same fields as TaskDialog, with the date reduced to HH:mm, so the
                    // row and the dialog show matching text.
                    tv_date_prev.setText(format_heure_aff(json.getString("date_prev")));

                    TextView tv_stat = (TextView)rowView.findViewById(R.id.tv_stat);
                    tv_stat.setText(json.getString("statut"));

                    TextView tv_trajet = (TextView)rowView.findViewById(R.id.tv_trajet);
                    String trajet = json.getString("dep")+" => "+json.getString("arr");
                    tv_trajet.setText(trajet);

                    TextView tv_nom_pat = (TextView)rowView.findViewById(R.id.tv_nom_pat);
                    tv_nom_pat.setText(json.getString("nom_pat"));


                } catch (Exception e) {
                    e.printStackTrace();
                }

            }



            return rowView;

        }


        /**
         * Does the same conversion as TaskDialog's helper: "20170405T120000" becomes "12:00", and
         * an unparseable value becomes "".
         */
        private String format_heure_aff(String heure){
            String rep ="";

            SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.ENGLISH);
            Date date = null;

            try {
                date = fmt.parse(heure);
                fmt = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
                rep = fmt.format(date);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            return rep;
        }

    }
}
