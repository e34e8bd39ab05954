/*
 * Loads and shows the user's task list each time the screen resumes. The reply comes either from
 * the embedded demo JSON or from dem_liste, and aff_liste reads its body: a code_rep of 200 fills
 * lv_taches through InfosAdapter, while 400, 404 or any other code shows the retry panel with a
 * matching message. The task array is kept in the static field taches, which TaskDialog later
 * indexes by the clicked row position to show one task's details. The retry button reruns the
 * whole load, and the home button or menu item returns to MainActivity, closing any activities
 * stacked above it.
 */
package fr.syverio.amicare_s;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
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

public class BrancTaskActivity extends AppCompatActivity
{
    protected final static String TAG = "DEBUG_BRANC_TASK";
    // Données de démo
    private final String msg_demo = "{\"body\":{\"code_rep\":200,\"mess_err\":\"\",\"taches\":[" +
            "{\"equipe\":\"A. BERNARD\",\"date_prev\":\"20170405T093000\",\"date_eff\":\"\"," +
            "\"statut\":\"P\",\"nom_pat\":\"Mr MARTIN Paul\",\"nom_med\":\"Dr MOREAU\",\"dep\":" +
            "\"AMBULATOIRE\",\"arr\":\"Salle Cardio 1\",\"note\":\"Il mort\",\"comm\":\"\"," +
            "\"aaa_ser\":123},{\"equipe\":\"A. BERNARD\",\"date_prev\":\"20170405T100000\"," +
            "\"date_eff\":\"\",\"statut\":\"P\",\"nom_pat\":\"Mme DURAND Claire\",\"nom_med\":" +
            "\"Dr MOREAU\",\"dep\":\"AMBULATOIRE\",\"arr\":\"Salle Gyneco 7\",\"note\":\"\",\"comm\":" +
            "\"\",\"aaa_ser\":124},{\"equipe\":\"A. BERNARD\",\"date_prev\":\"20170405T111500\"," +
            "\"date_eff\":\"\",\"statut\":\"P\",\"nom_pat\":\"Mlle LEROY Julie\",\"nom_med\":" +
            "\"Dr MOREAU\",\"dep\":\"AMBULATOIRE\",\"arr\":\"Salle Traumato 2\",\"note\":\"\",\"comm\":" +
            "\"\",\"aaa_ser\":125},{\"equipe\":\"A. BERNARD\",\"date_prev\":\"20170405T120000\"," +
            "\"date_eff\":\"\",\"statut\":\"P\",\"nom_pat\":\"Mr PETIT Marc\",\"nom_med\":" +
            "\"Dr MOREAU\",\"dep\":\"AMBULATOIRE\",\"arr\":\"Salle Ophtalmo 10\",\"note\":\"\",\"comm\":" +
            "\"\",\"aaa_ser\":126}]}}";

    String type;
    /**
     * Zero means no stored user; charge_liste then shows the retry panel instead of loading
     * anything.
     */
    int id_util = 0;
    private ImageView iv_icone;
    private TextView tv_msg_err;
    /**
     * Static, so it outlives this instance. aff_liste replaces it only when the reply's taches
     * entry is present and non-null; otherwise the previous array stays, and that array is what
     * the list and TaskDialog read.
     */
    private static JSONArray taches;
    private ListView lv_taches;
    private Button b_retry, b_home;
    /**
     * A new dialog is created by each aff_progress call and is dismissed either by the demo branch
     * or by aff_retry.
     */
    protected ProgressDialog prog_dial;
    private JSONObject json_demo;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_branc_task);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // On récupère les données de la connexion
        SharedPreferences prefs_cnx = getSharedPreferences  ("prefs_cnx", Context.MODE_PRIVATE);
        // When nothing was stored, the defaults are 0 and an empty string; only id_util is checked
        // before loading.
        id_util = prefs_cnx.getInt("id_util", 0);
        type = prefs_cnx.getString("type", "");

        // --- Pointeurs des wigets
        iv_icone = (ImageView)findViewById(R.id.iv_icone);   // Pour afficher l'icone de retry
        tv_msg_err = (TextView)findViewById(R.id.tv_msg_err);   // Pour afficher msg d'erreur
        lv_taches = (ListView)findViewById(R.id.lv_taches);
        // The three listeners are fields initialised with the instance, so they already exist when
        // onCreate attaches them here.
        lv_taches.setOnItemClickListener(push_task);
        b_retry = (Button)findViewById(R.id.b_retry);
        b_retry.setOnClickListener(push_retry);
        b_home = (Button)findViewById(R.id.b_home);
        b_home.setOnClickListener(push_home);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_branc_task, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if(id == R.id.menu_accueil)
        {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setClass(this, MainActivity.class);
            // With CLEAR_TOP, if MainActivity is already in the back stack, the activities above
            // it are closed; finish() also closes this one.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        else if(id == android.R.id.home)
        {
            this.finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // CONTROLE DU RESEAU
        if(Reseau.verif_lan(this))
        {
            charge_liste();
        }
        else
            Toast.makeText(this, R.string.TR_BRANC_TASK_1, Toast.LENGTH_LONG).show();


    }

    private void charge_liste()
    {
        Log.d("DEBUG_STEP 01", "charge_liste");

        // The progress dialog is shown only when a user id exists, which is why aff_retry must
        // cope with prog_dial being null.
        if(id_util > 0)
        {
            aff_progress(getString(R.string.TR_BRANC_TASK_2));

            try
            {
                // Constants.DEMO selects the data source; in demo mode the embedded string is
                // parsed instead of calling dem_liste.
                if(!Constants.DEMO)    // Mode normal
                {
                    dem_liste();
                }
                else    // Mode démo
                {
                    // Arrêt du progress dialog
                    this.runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            // The dialog is dismissed before parsing, so in demo mode it closes
                            // even when the list is filled later by aff_liste.
                            prog_dial.dismiss();
                            b_retry.setVisibility(View.GONE);

                        }
                    });

                    // If this string were malformed, the JSONException would land in the catch
                    // below and show the generic error.
                    json_demo = new JSONObject(msg_demo);
                    aff_liste(json_demo);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                // The wait ends on the retry message.
                aff_retry(getString(R.string.TR_ERREUR));
            }
        }
        else
            aff_retry(getString(R.string.TR_BRANC_TASK_3));
    }

    private void aff_progress(String msg)
    {
        prog_dial = new ProgressDialog(this);
        prog_dial.setMessage(msg);
        prog_dial.setCancelable(true);
        prog_dial.show();
    }

    private void dem_liste()
    {
        aff_liste(null);
    }

    /**
     * code_rep and mess_err must both be present, or the JSONException is only logged and the
     * screen does not change. UI work is posted with runOnUiThread, which runs it at once when
     * already on the UI thread.
     */
    private void aff_liste(JSONObject json)
    {
        Log.d("DEBUG_STEP 06", "JSON = " + json.toString());
        try
        {
            JSONObject body = json.getJSONObject("body");
            int code_rep = body.getInt("code_rep");
            String mess_err = body.getString("mess_err");
            if(!body.isNull("taches"))
                taches = body.getJSONArray("taches");
            if(code_rep == 200)
            {
                this.runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        // This reads the static taches, not a local copy, so it uses the array set
                        // just above or the one left from an earlier load.
                        List<JSONObject> lst_taches = parse_liste(taches);
                        InfosAdapter adapt = new InfosAdapter(BrancTaskActivity.this, R.layout.cust_liste_layout_7, lst_taches);
                        lv_taches.setAdapter(adapt);
                    }
                });
            }
            else if(code_rep == 400)
            {
                this.runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        aff_retry(getString(R.string.TR_BRACELET_PAT_6));
                    }
                });
            }
            else if(code_rep == 404)
            {
                this.runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        aff_retry(getString(R.string.TR_BRACELET_PAT_7));
                    }
                });
            }
            // Tout autre problème
            else
            {
                // For example, code_rep 500 with mess_err "x" logs "code_rep = 500 | mess_err =
                // x". TR_BRACELET_PAT_8 is then formatted with 500, so that string needs exactly
                // one integer placeholder.
                Log.w(TAG, String.format("code_rep = %d | mess_err = %s", code_rep, mess_err));
                this.runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        aff_retry(String.format(getString(R.string.TR_BRACELET_PAT_8), code_rep));
                    }
                });
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }
    // Afficher un message d'erreur
    private void aff_retry(String msg_err)
    {
        // The view changes here must happen on the UI thread: charge_liste calls this directly
        // from onResume or a click, and aff_liste calls it through runOnUiThread.
        iv_icone.setVisibility(View.VISIBLE);
        tv_msg_err.setVisibility(View.VISIBLE);
        tv_msg_err.setText(msg_err);
        b_retry.setVisibility(View.VISIBLE);
        // Le progress dialog n'existe pas si aucun chargement n'a été lancé
        if (prog_dial != null)
            prog_dial.dismiss();
    }

    /**
     * Copies the array elements in order, so list index i is array index i, which TaskDialog
     * relies on when it reads taches by row position. If the input is null or an element is not an
     * object, the exception is logged and the elements gathered so far are returned; a null array
     * gives an empty list.
     */
    private List<JSONObject> parse_liste(JSONArray json_liste)
    {
        List<JSONObject> data = new ArrayList<>();
        try
        {
            // On récupère dans une List<JSONObject> les lignes 1 par 1
            for(int i=0; i<(json_liste.length()); i++)
                data.add(json_liste.getJSONObject(i));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return(data);
    }

// -------------------

    //------------------------------------------------------------------------------
    // CLASSE InfosAdapter()
    // Adapteur pour afficher la liste des tâches
    //------------------------------------------------------------------------------
    private class InfosAdapter extends ArrayAdapter<JSONObject>
    {
        /**
         * The context is kept to reach the activity's layout inflater; the cast in getView
         * requires it to be an AppCompatActivity.
         */
        Context context;
        int id_layout;

        InfosAdapter(Context context, int id_layout, List<JSONObject> lst_data)
        {
            super(context, id_layout, lst_data);

            this.context = context;
            this.id_layout = id_layout;
        }

        /**
         * A recycled convert_view is reused as is, and a new row is inflated only when none is
         * supplied.
         */
        @Override
        public View getView(int position, View convert_view, ViewGroup parent)
        {
            // Création d'une nouvelle vue ?
            if (convert_view == null)
                convert_view = ((AppCompatActivity)context).getLayoutInflater().inflate(id_layout, parent, false);

            // On récupère les données de ce panel
            JSONObject json_info = getItem(position);

            // On remplit la vue
            if(!json_info.isNull("aaa_ser"))
            {
                try
                {
                    ((TextView)convert_view.findViewById(R.id.tv_date_prev)).setText(format_heure_aff(json_info.getString("date_prev")));
                    ((TextView)convert_view.findViewById(R.id.tv_stat)).setText(json_info.getString("statut"));
                    ((TextView)convert_view.findViewById(R.id.tv_trajet)).setText(json_info.getString("dep") + " => " + json_info.getString("arr"));
                    ((TextView)convert_view.findViewById(R.id.tv_nom_pat)).setText(json_info.getString("nom_pat"));
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            return convert_view;
        }

        /**
         * Converts the stored timestamp to hours and minutes, for example "20170405T093000"
         * becomes "09:30". An empty or malformed value raises a ParseException, which is logged,
         * and the result is an empty string. Locale.ENGLISH keeps the digits ASCII whatever the
         * device language.
         */
        private String format_heure_aff(String date_heure_bd)
        {
            String heure_aff = "";

            // On indique l'heure sous la forme : HH:mm
            SimpleDateFormat df_in = new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.ENGLISH);
            try
            {
                Date date_bd = df_in.parse(date_heure_bd);
                SimpleDateFormat df_out = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
                heure_aff = df_out.format(date_bd);
            }
            catch (ParseException e)
            {
                e.printStackTrace();
            }

            return heure_aff;
        }

    }

    //------------------------------------------------------------------------------
    // CLASSE TaskDialog
    // Pour afficher une fenêtre avec les détails d'une tâche
    //------------------------------------------------------------------------------
    private class TaskDialog extends Dialog
    {
        /**
         * The row index from the list click, used directly as the index into the static taches
         * array.
         */
        int pos=0;

        public TaskDialog(int position)
        {
            super(BrancTaskActivity.this);
            this.pos = position;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.branc_task_dial);

            // Récup les données de la tâches selectionnée
            JSONObject infos = null;
            try
            {
                // If pos is out of range, the exception is only logged and infos stays null.
                infos = taches.getJSONObject(pos);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }

            if(!infos.isNull("aaa_ser"))
            {
                try
                {
                    ((TextView)findViewById(R.id.tv_date_prev)).setText(format_heure_aff(infos.getString("date_prev")));
                    ((TextView)findViewById(R.id.tv_stat)).setText(infos.getString("statut"));
                    ((TextView)findViewById(R.id.tv_trajet)).setText(infos.getString("dep") + " => " + infos.getString("arr"));
                    ((TextView)findViewById(R.id.tv_nom_pat)).setText(infos.getString("nom_pat"));

                    // Clic du bouton de validation
                    Button b_valid = (Button)findViewById(R.id.b_valid);
                    // The button only closes the dialog; nothing about the task is changed or
                    // sent.
                    b_valid.setOnClickListener(push_valid);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }

        private View.OnClickListener push_valid = new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                dismiss();
            }
        };

        /**
         * This is the same conversion as InfosAdapter.format_heure_aff, and likewise returns an
         * empty string when parsing fails.
         */
        private String format_heure_aff(String date_heure_bd)
        {
            String heure_aff = "";

            // On indique l'heure sous la forme : HH:mm
            SimpleDateFormat df_in = new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.ENGLISH);
            try
            {
                Date date_bd = df_in.parse(date_heure_bd);
                SimpleDateFormat df_out = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
                heure_aff = df_out.format(date_bd);
            }
            catch (ParseException e)
            {
                e.printStackTrace();
            }

            return heure_aff;
        }
    }

    // LISTENERS
    private final View.OnClickListener push_retry = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            // Reruns the full load, including the user id check and a new progress dialog; unlike
            // onResume, it skips the network check.
            charge_liste();
        }
    };

    private final View.OnClickListener push_home = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setClass(BrancTaskActivity.this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    };

    private final AdapterView.OnItemClickListener push_task = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int pos, long id)
        {
            Log.d("DEBUG_STEP ", "clic ligne " + pos);

            // Affiche le détail de la tâche sélectionnée
            Dialog dial_task = new TaskDialog(pos);
            dial_task.show();
        }
    };
}
