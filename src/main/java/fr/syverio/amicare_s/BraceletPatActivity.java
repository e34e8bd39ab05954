/*
 * Shows the details read from a patient wristband: on each resume it checks the user, ambulatory
 * and site ids and the network, then sends an HTTP POST carrying those ids, while the reply itself
 * arrives through a Sync WAMP listener. When no WAMP client exists, Sync.connect_wamp runs first
 * and WampConnected registers the listener and starts the task; otherwise both happen at once.
 * aff_info_patient parses the reply, and its code_rep chooses between a list of label/value rows
 * and an error with a retry button. The shared ret_ok flag marks a handled reply, which stops a
 * late connection from sending again and silences the 30-second timeout. In demo mode a fixed
 * reply is displayed without contacting the server.
 */
package fr.syverio.amicare_s;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tools.Constants;
import tools.Sync;

public class BraceletPatActivity extends AppCompatActivity implements Sync.WampConnected, Sync.WampEcouteRetBraceletPat {

    protected static final String TAG = "DEBUG_BRACELET_PAT";
    /**
     * Milliseconds to wait after a successful POST for the WAMP reply: 30000 ms is 30 s before
     * TR_BRACELET_PAT_9 is shown.
     */
    private static final long DELAY_RET_AMICARE = 30000;

    protected ProgressDialog prog_dial;
    private ImageView iv_icone;
    private TextView tv_msg_err;
    private ListView lv_infos;
    private Button b_retry;
    private Button b_home;

    /**
     * Fixed reply used when Constants.DEMO is set: code_rep 200 and nine label/value entries, so
     * the list shows nine rows such as "Age : 22 ans".
     */
    private final String msg_demo = "{\"body\":{\"code_rep\":200,\"mess_err\":\"\",\"infos\":[{\"lib\":\"Identité\",\"val\":\"TEST Amicare\"},{\"lib\":\"Age\",\"val\":\"22 ans\"},{\"lib\":\"N° séjour\",\"val\":\"123456789\"},{\"lib\":\"Service\",\"val\":\"Ambulatoire\"},{\"lib\":\"Lit\",\"val\":\"Ambulat 4001 L\"},{\"lib\":\"Doc resp.\",\"val\":\"Paul DURAND\"},{\"lib\":\"Salle op.\",\"val\":\"Salle ortho 20\"},{\"lib\":\"Geste op.\",\"val\":\"Glaucome oeil droit\"},{\"lib\":\"GIR\",\"val\":\"GIRAMBU 2\"}]}}";

    private JSONObject json_demo;
    /**
     * Reset to false at the start of each lance_process and set true once aff_info_patient has
     * read a reply, whatever its code_rep; WampConnected and the timeout both check it.
     */
    boolean ret_ok = false;

    /**
     * Zero means unknown; lance_process refuses to send while any of the three is zero or
     * negative.
     */
    int id_util = 0, id_ambu = 0, id_site = 0;
    String type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bracelet_pat);

        Intent intent = getIntent();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The user id and type come from the stored login preferences; a missing id stays 0 and
        // blocks the request later.
        SharedPreferences prefs_cnx = getSharedPreferences("prefs_cnx", Context.MODE_PRIVATE);
        id_util = prefs_cnx.getInt("id_util", 0);
        type = prefs_cnx.getString("type", "");

        // The ambulatory and site ids are only taken when the launching intent carries them,
        // otherwise they keep 0.
        if (intent.hasExtra("id_ambu")) id_ambu = intent.getIntExtra("id_ambu", 0);
        if (intent.hasExtra("id_site")) id_site = intent.getIntExtra("id_site", 0);

        iv_icone = (ImageView) findViewById(R.id.iv_icone);
        tv_msg_err = (TextView) findViewById(R.id.tv_msg_err);
        lv_infos = (ListView) findViewById(R.id.lv_taches);
        b_retry = (Button) findViewById(R.id.b_retry);
        b_retry.setOnClickListener(push_retry);
        b_home = (Button) findViewById(R.id.b_home);
        b_home.setOnClickListener(push_home);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_bracelet_pat, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The home entry returns to MainActivity, clearing activities stacked above it, and closes
        // this one; the toolbar's up arrow only closes this screen.
        if (id == R.id.menu_accueil) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setClass(this, MainActivity.class);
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
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Running the whole process here rather than in onCreate resends the request each time the
        // screen comes back to the foreground.
        lance_process();
    }

    private void lance_process() {
    	Log.d("DEBUG_STEP 01", "lance_process");
        /*
         * Vérifications avant la demande
         */
        aff_progress(getString(R.string.TR_BRACELET_PAT_1));

        // The progress dialog is opened before the checks, so each failure path goes through
        // aff_retry, which closes it. Any id still at its default 0, e.g. an intent without
        // id_site, stops here.
        if (id_util <= 0 || id_ambu <= 0 || id_site <= 0) {
            aff_retry(getString(R.string.TR_BRACELET_PAT_5));
            return;
        }

        ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = conMgr.getActiveNetworkInfo();

        // Only the absence of any active network is caught here; a network that cannot reach the
        // server shows up as a failure in the task.
        if (netInfo == null) {
            aff_retry(getString(R.string.TR_BRACELET_PAT_4));
            return;
        }

        /*
         * On lance la connexion WAMP
         */
        try {
            // Cleared so that WampConnected may start the request and the later timeout may report
            // for this run.
            ret_ok = false;

            if (!Constants.DEMO) {
                // With a client already open, the listener is registered before the POST is sent;
                // without one, both wait for the WampConnected callback.
                if (Sync.wampclient != null) {
                	Log.d("DEBUG_STEP 01.5", "### WAMP deja connecté ###");
                    Sync.wamp_ecoute_ret_braceletPat(this, this, getApplicationContext());
                    lance_task_bracelet_pat();
                } else {
                	Log.d("DEBUG_STEP 01.5", "### connect_wamp ###");
                    Sync.connect_wamp(this, this);
                }
            } else {
                // Called from onResume on the UI thread, so this runs at once and closes the
                // dialog before the fixed reply is shown.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        prog_dial.dismiss();
                        b_retry.setVisibility(View.GONE);
                    }
                });
                json_demo = new JSONObject(msg_demo);
                aff_info_patient(json_demo);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void aff_progress(String msg) {
        // A new dialog is built on every call, replacing the reference to the previous one, which
        // is closed first.
        if (prog_dial != null) prog_dial.dismiss();
        prog_dial = new ProgressDialog(this);
        prog_dial.setMessage(msg);
        prog_dial.setCancelable(true);
        prog_dial.show();
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    /*
     * #############
     * #### WAMP ###
     * #############
     */

    @Override
    public void WampConnected() {
    	Log.d("DEBUG_STEP 02", "WampConnected");
        // A connection that completes after a reply was already handled does not send a second
        // request.
        if (!ret_ok) {
            Sync.wamp_ecoute_ret_braceletPat(this, this, getApplicationContext());
            lance_task_bracelet_pat();
        }
    }

    private void lance_task_bracelet_pat() {
    	Log.d("DEBUG_STEP 03", "lance_task_bracelet_pat");
        // The ids are copied into the task because doInBackground runs on a pool thread;
        // executeOnExecutor runs it in parallel instead of on AsyncTask's default serial queue.
        BraceletPatTask task = new BraceletPatTask();
        task.id_util = id_util;
        task.id_ambu = id_ambu;
        task.id_site = id_site;
        task.type = type;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void WampEcouteRetBraceletPat(JSONObject json) {
        // View changes are posted to the UI thread because Sync invokes this callback on a thread
        // this class does not choose.
        runOnUiThread(new Runnable() {
            public void run() {
                prog_dial.dismiss();
                b_retry.setVisibility(View.GONE);
            }
        });
        Log.d("DEBUG_STEP 05", "WampEcouteRetBraceletPat");
        aff_info_patient(json);
    }

    public void aff_info_patient(JSONObject json) {
        Log.d("DEBUG_STEP 06", "JSON = " + json.toString());

        try {
            // A missing body, code_rep or mess_err throws JSONException, which is only logged:
            // ret_ok stays false and the timeout message appears later.
            JSONObject j_body = json.getJSONObject("body");

            final int code_rep = j_body.getInt("code_rep");
            String mess_err = j_body.getString("mess_err");

            // When infos is absent or null, no array is kept from an earlier reply: the list is
            // empty.
            infos = j_body.isNull("infos") ? null : j_body.getJSONArray("infos");

            // Set before the code is examined, so error replies also count as answered and keep
            // the timeout from showing its message.
            ret_ok = true;

            // code_rep 200 fills the list; 400 and 404 have their own messages; any other code,
            // e.g. 500, is logged with mess_err and its number is formatted into
            // TR_BRACELET_PAT_8.
            if (code_rep == 200) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The static infos array is read when this runnable runs, after the
                        // assignment above.
                        List<JSONObject> liste_entrees = parse_liste(infos);
                        InfosAdapter adapter = new InfosAdapter(BraceletPatActivity.this, R.layout.cust_liste_layout_6, liste_entrees);
                        lv_infos.setAdapter(adapter);
                    }
                });
            } else if (code_rep == 400) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        aff_retry(getString(R.string.TR_BRACELET_PAT_6));
                    }
                });
            } else if (code_rep == 404) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        aff_retry(getString(R.string.TR_BRACELET_PAT_7));
                    }
                });
            } else {
                Log.w(TAG, String.format("code_rep = %d | mess_err = %s", code_rep, mess_err));
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        aff_retry(String.format(getString(R.string.TR_BRACELET_PAT_8), code_rep));
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reveals the error icon, message and retry button and closes the progress dialog; callers
     * reach it on the UI thread, and prog_dial already exists because lance_process opens it
     * first.
     */
    private void aff_retry(String msg) {
        iv_icone.setVisibility(View.VISIBLE);
        tv_msg_err.setVisibility(View.VISIBLE);
        tv_msg_err.setText(msg);
        b_retry.setVisibility(View.VISIBLE);
        prog_dial.dismiss();
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    private static JSONArray infos;

    /**
     * Copies each element of the array into a list for the adapter. A null array or a non-object
     * element raises an exception that is only logged, keeping the entries read before it: with
     * elements 0 to 2 objects and 3 a string, three rows are returned.
     */
    public List<JSONObject> parse_liste(JSONArray j_array) {
        List<JSONObject> ret_liste = new ArrayList<>();
        try {
            for (int cpt_array = 0; cpt_array < j_array.length(); cpt_array++) {
                JSONObject j_ligne = j_array.getJSONObject(cpt_array);
                ret_liste.add(j_ligne);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret_liste;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    /*
     * ADAPTERS
     */

    private class InfosAdapter extends ArrayAdapter<JSONObject> {
        Context context;
        int id_layout;

        InfosAdapter(Context context, int id_layout, List<JSONObject> objects) {
            super(context, id_layout, objects);
            this.context = context;
            this.id_layout = id_layout;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            JSONObject j_ligne = getItem(position);

            // Rows are reused; a new one is inflated from id_layout only when the list has none to
            // recycle, using the context's activity inflater.
            View row = convertView;
            if (convertView == null) {
                LayoutInflater inflater = ((AppCompatActivity) context).getLayoutInflater();
                row = inflater.inflate(id_layout, parent, false);
            }

            // Entries whose val is null or absent show an empty row, whatever a recycled row held.
            if (!j_ligne.isNull("val")) {
                try {
                    TextView tv_l1 = (TextView) row.findViewById(R.id.tv_l1_contenu);
                    // Each row reads "lib : val", e.g. "Age : 22 ans".
                    tv_l1.setText(j_ligne.getString("lib") + " : " + j_ligne.getString("val"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else ((TextView) row.findViewById(R.id.tv_l1_contenu)).setText("");

            return row;
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    /*
     * Listeners
     */

    private final View.OnClickListener push_retry = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Retry does not resend: it opens the QR code reader and closes this screen.
            Intent intent = new Intent(BraceletPatActivity.this, QRCodeReaderActivity.class);
            startActivity(intent);
            finish();
        }
    };

    private final View.OnClickListener push_home = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Same as the home menu entry: back to MainActivity with the activities above it
            // cleared.
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setClass(BraceletPatActivity.this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    };

    /**
     * Sends the ids as JSON by POST; the HTTP status only signals whether the request was
     * accepted, the patient data arriving through the WAMP listener.
     */
    class BraceletPatTask extends AsyncTask<URL, Integer, String> {
        static final String TAG = "DEBUG_BRACELET_TASK";

        int id_util = 0;
        int id_ambu = 0;
        int id_site = 0;
        String type;

        @Override
        protected String doInBackground(URL... params) {
            // ret stays null for status 200 and when an IOException or JSONException is caught;
            // any other status comes back as its decimal text, e.g. "500".
            String ret = null, s_url = Constants.HOST + "/services/patient/bracelet";

            try {
                URL url = new URL(s_url);
                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                // Headers and the method are set before connect and getOutputStream, after which
                // HttpURLConnection no longer accepts them.
                con.setRequestProperty("Authorization", Sync.creer_auth(BraceletPatActivity.this));
                con.setRequestMethod("POST");
                con.setDoInput(true);
                con.setDoOutput(true);
                con.setRequestProperty("Content-Type", "application/json; charset=UTF-8");

                /*
                 * Construction de la requête
                 */
                JSONObject jo = new JSONObject();
                // With ids 5, 12 and 3 the body is an object holding id_util 5, id_ambu 12,
                // id_site 3 and type, written as UTF-8 to match the Content-Type header.
                jo.put("id_util", id_util);
                jo.put("id_ambu", id_ambu);
                jo.put("id_site", id_site);
                jo.put("type", type);

                con.connect();

                OutputStream os = con.getOutputStream();
                os.write(jo.toString().getBytes("UTF-8"));
                os.close();

                // getResponseCode completes the exchange; the response body is never read.
                int status = con.getResponseCode();

                // A 401 also calls Sync.reinit_app, then returns "401" like any other failing
                // status so the screen shows the code.
                if (status == 401) {
                    Sync.reinit_app(BraceletPatActivity.this);
                    ret = String.valueOf(status);
                } else if (status != 200) {
                    ret = String.valueOf(status);
                }
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }

            return ret;
        }

        @Override
        protected void onPostExecute(String res) {
            Log.d("DEBUG_STEP 04", "onPostExecute");
            if (res != null) Log.i(TAG, res);

            // onPostExecute runs on the UI thread, so this runnable executes at once.
            if (res != null) {
                Log.w(TAG, String.format("Erreur lors de l'envoi au serveur AmiCare : %s", res));
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        b_retry.setVisibility(View.VISIBLE);
                        b_home.setVisibility(View.VISIBLE);
                        // The status is shown as a reply's other codes are, and the wait ends.
                        aff_retry(String.format(getString(R.string.TR_BRACELET_PAT_8), Integer.parseInt(res)));
                    }
                });
            } else {
                // On force le timeout au cas où
                Handler handler = new Handler();
                // Built in onPostExecute, the Handler is bound to the main looper, so the check
                // runs on the UI thread after 30 s; a reply handled meanwhile has set ret_ok and
                // nothing is shown.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!ret_ok) {
                            aff_retry(getString(R.string.TR_BRACELET_PAT_9));
                        }
                    }
                }, DELAY_RET_AMICARE);
            }
        }
    }
}
