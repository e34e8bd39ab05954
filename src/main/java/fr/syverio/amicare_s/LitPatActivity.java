/*
 * Shows the patient and stay details tied to a hospital bed, with the request and the answer on
 * two channels: a request goes out by HTTP (LitPatTask) or through BeaconDetecteTask, and the
 * answer comes back as a JSON message on the Sync WAMP link. With a bed id and a site id in the
 * launch intent it posts those ids to the server. Without them it scans BLE iBeacons for
 * DELAY_SCAN_BEACON and then hands the set it found to BeaconDetecteTask. Each onResume restarts
 * the cycle through lance_process, which resets ret_ok; a reply parsed in aff_info_lit sets it,
 * and the 30 s timers show a retry message only while it is still false. Demo mode skips the
 * network and renders a built-in reply.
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
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.kontakt.sdk.android.ble.configuration.ActivityCheckConfiguration;
import com.kontakt.sdk.android.ble.configuration.ScanPeriod;
import com.kontakt.sdk.android.ble.configuration.scan.ScanMode;
import com.kontakt.sdk.android.ble.connection.OnServiceReadyListener;
import com.kontakt.sdk.android.ble.manager.ProximityManager;
import com.kontakt.sdk.android.ble.manager.ProximityManagerContract;
import com.kontakt.sdk.android.ble.manager.listeners.IBeaconListener;
import com.kontakt.sdk.android.ble.manager.listeners.ScanStatusListener;
import com.kontakt.sdk.android.ble.manager.listeners.simple.SimpleIBeaconListener;
import com.kontakt.sdk.android.ble.manager.listeners.simple.SimpleScanStatusListener;
import com.kontakt.sdk.android.common.KontaktSDK;
import com.kontakt.sdk.android.common.log.LogLevel;
import com.kontakt.sdk.android.common.profile.IBeaconDevice;
import com.kontakt.sdk.android.common.profile.IBeaconRegion;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import models.MyBeacon;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import task.BeaconDetecteTask;

import tools.Constants;
import tools.Sync;

/**
 * Registers itself as the WAMP connect callback, the WAMP bed-reply listener and the
 * BeaconDetecteTask delegate, so all three results land in methods of this one instance.
 */
public class LitPatActivity extends AppCompatActivity
    implements Sync.WampConnected, Sync.WampEcouteRetLitPat,
    BeaconDetecteTask.BeaconDetecteResponse {

    protected static final String TAG = "DEBUG_LIT_PAT";

    // Durée de scan des Beacons
    private static final long DELAY_SCAN_BEACON = 2500;
    // Délai d'attente de la réponse d'Amicare
    private static final long DELAY_RET_AMICARE = 30000;

    // Test
    private final String msg_demo = "{" +
        "\"body\":{\"code_rep\":200," +
        "\"mess_err\":\"\"," +
        "\"infos\":[" +
        "{\"lib\":\"Identité\",\"val\":\"TEST Amicare\"}," +
        "{\"lib\":\"Age\",\"val\":\"22 ans\"}," +
        "{\"lib\":\"N° séjour\",\"val\":\"123456789\"}," +
        "{\"lib\":\"Service\",\"val\":\"Ambulatoire\"}," +
        "{\"lib\":\"Lit\",\"val\":\"Ambulat 4001 L\"}," +
        "{\"lib\":\"Doc resp.\",\"val\":\"Jean MARTIN\"}," +
        "{\"lib\":\"Salle op.\",\"val\":\"Salle ortho 20\"}," +
        "{\"lib\":\"Geste op.\",\"val\":\"Glaucome oeil droit\"}," +
        "{\"lib\":\"GIR\",\"val\":\"GIRAMBU 2\"}" +
        "]}}";
    /**
     * Parsed form of msg_demo, which has the same body/code_rep/mess_err/infos shape that
     * aff_info_lit reads from a real reply, each info being a lib/val pair.
     */
    private JSONObject json_demo;

    // Composants graphiques
    private ImageView iv_icone;
    private TextView tv_msg_err;
    private ListView lv_infos;
    private Button b_retry;
    private Button b_home;

    // Attributs
    String type;
    /**
     * Replaced by a new dialog at each aff_progress call and null until the first one, which is
     * why aff_retry and the demo path test it before dismissing.
     */
    protected ProgressDialog prog_dial;
    /**
     * Beacons seen during the current scan window; it is cleared before each scan, and the same
     * set object is handed to BeaconDetecteTask.
     */
    protected HashSet<MyBeacon> l_beacons = new HashSet<>();
    private ProximityManagerContract proximityManager;
    /**
     * Static, so it is shared by every instance of the activity; each parsed reply overwrites it,
     * and the UI-thread runnable in aff_info_lit reads it later.
     */
    private static JSONArray infos;

    /**
     * True unless the intent supplies both id_lit and id_site above zero; it selects beacon
     * scanning or a direct bed request, and it decides what the retry button does.
     */
    boolean mode_beacon = true;
    /**
     * Reset to false when lance_process starts and set to true once aff_info_lit has read a
     * reply's body fields; WampConnected and both 30 s timers consult it.
     */
    boolean ret_ok = false;
    /**
     * Zero means no logged-in user, and lance_process then only shows the TR_LIT_PAT_5 retry
     * message.
     */
    int id_util = 0;
    int id_lit = 0;
    int id_site = 0;

    //region Override
    @Override
    @SuppressWarnings("ConstantConditions")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lit_pat);

        // Activation de la Toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Récupération de paramètres de connectivité
        SharedPreferences settings = getSharedPreferences("prefs_cnx", Context.MODE_PRIVATE);
        // Read from the prefs_cnx store; missing keys give 0 and an empty type.
        id_util = settings.getInt("id_util", 0);
        type = settings.getString("type", "");

        // Récupération des paramètres
        Intent it = getIntent();
        if (it.hasExtra("id_lit")) id_lit = it.getIntExtra("id_lit", 0);
        if (it.hasExtra("id_site")) id_site = it.getIntExtra("id_site", 0);
        // Both ids must be positive: for example id_lit 12 with id_site 0 still leaves beacon mode
        // on.
        if (id_lit > 0 && id_site > 0) mode_beacon = false;

        // Création et compréhension des composants
        iv_icone = findViewById(R.id.iv_icone);
        tv_msg_err = findViewById(R.id.tv_msg_err);
        lv_infos = findViewById(R.id.lv_taches);

        b_retry = findViewById(R.id.b_retry);
        b_retry.setOnClickListener(push_retry);
        b_home = findViewById(R.id.b_home);
        b_home.setOnClickListener(push_home);

        // Activation du SDK KP et activation logger
        KontaktSDK
            .initialize("YOUR_KONTAKT_API_KEY")
            .setDebugLoggingEnabled(false)
            .setLogLevelEnabled(LogLevel.DEBUG, true);

        // Initialisation du manager pour la recherche de beacons
        proximityManager = new ProximityManager(this);
        // The manager is configured and given its listeners once here; onResume only starts and
        // stops scans on it.
        configureProximityManager();
        configureListeners();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_lit_pat, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.menu_accueil) {
            // FLAG_ACTIVITY_CLEAR_TOP brings back an existing MainActivity and drops the
            // activities above it, and this one finishes as well.
            Intent it_main = new Intent(Intent.ACTION_MAIN);
            it_main.setClass(this, MainActivity.class);
            it_main.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(it_main);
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
        // Runs on every resume, including a return from another screen, so the scan or request and
        // its timers start again each time.
        lance_process();
    }
    //endregion

    //region Méthodes Recherche Beacons
    private void startScanning() {
        // Starting is deferred until the SDK service is bound: connect calls back onServiceReady,
        // and only then does the scan start.
        proximityManager.connect(new OnServiceReadyListener() {
            @Override
            public void onServiceReady() {
                proximityManager.startScanning();
            }
        });
    }

    private void stopScanning() {
        // Stopping uses the same deferral through onServiceReady.
        proximityManager.connect(new OnServiceReadyListener() {
            @Override
            public void onServiceReady() {
                proximityManager.stopScanning();
            }
        });
    }

    private void configureProximityManager() {
        // LOW_LATENCY favours quick detection; whatever the period set here, lance_process stops
        // each scan after DELAY_SCAN_BEACON.
        proximityManager.configuration()
            .scanMode(ScanMode.LOW_LATENCY)

            // On scanne pendant 10s toutes les 20s
            .scanPeriod(ScanPeriod.create(
                TimeUnit.SECONDS.toMillis(10),
                TimeUnit.SECONDS.toMillis(20)))

            .activityCheckConfiguration(ActivityCheckConfiguration.DEFAULT);
    }

    private void configureListeners() {
        proximityManager.setIBeaconListener(createIBeaconListener());
        proximityManager.setScanStatusListener(createScanStatusListener());
    }

    private IBeaconListener createIBeaconListener() {
        return new SimpleIBeaconListener() {
            @Override
            public void onIBeaconDiscovered(IBeaconDevice iBeacon, IBeaconRegion region) {

                String id = iBeacon.getUniqueId();
                String name = iBeacon.getName();
                Double distance = iBeacon.getDistance();

                // Any exception while building the beacon is logged, and that beacon is skipped.
                try {
                    MyBeacon b = new MyBeacon(id, name, distance);
                    // HashSet.add returns false when an equal MyBeacon, by MyBeacon's own equals
                    // and hashCode, is already present, so a beacon reported twice is kept and
                    // logged once.
                    if (l_beacons.add(b)) {
                        String msg = "IBeacon découvert : " + id + " | " + name + " | " + distance;
                        Log.d(TAG, msg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    private ScanStatusListener createScanStatusListener() {
        // Both scan-state callbacks are empty; scan timing is driven by the Handler in
        // lance_process instead.
        return new SimpleScanStatusListener() {
            @Override
            public void onScanStart() {
            }

            @Override
            public void onScanStop() {
            }
        };
    }
    //endregion

    //region Méthodes de la classe
    private void lance_process() {
        Log.d("DEBUG_STEP 01", "lance_process");
        // Checks run in order, user id first and then an active network, and each failure ends in
        // its own retry message.
        if (id_util > 0) {
            // On teste la connectivité du terminal avant de continuer
            ConnectivityManager connMgr = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            if (networkInfo != null) {
                try {
                    // Reset so that WampConnected proceeds and the new cycle's timers wait for a
                    // fresh reply.
                    ret_ok = false;
                    if (! Constants.DEMO) {
                        if (mode_beacon) {
                            aff_progress(getString(R.string.TR_LIT_PAT_10));
                            // Cleared first so that the count and the set sent to the server hold
                            // only this scan's beacons.
                            l_beacons.clear();
                            startScanning();
                            // Posted on the current thread after DELAY_SCAN_BEACON = 2500 ms: the
                            // scan stops, the number of distinct beacons is toasted (for example
                            // 3), and Sync.connect_wamp is called; WampConnected then starts
                            // BeaconDetecteTask with the set.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    int nb_b = l_beacons.size();
                                    stopScanning();
                                    showToast(String.format(getString(R.string.TR_LIT_PAT_11), nb_b));
                                    prog_dial.dismiss();
                                    Sync.connect_wamp(LitPatActivity.this, LitPatActivity.this);
                                }
                            }, DELAY_SCAN_BEACON);
                        } else {
                            aff_progress(getString(R.string.TR_LIT_PAT_1));
                            // With a WAMP client already up, the connect step is skipped and the
                            // two steps WampConnected would run are done here directly, the
                            // listener first.
                            if (Sync.wampclient != null) {
                                Log.d("DEBUG_STEP 01.5", "### WAMP deja connecté ###");
                                Sync.wamp_ecoute_ret_litPat(this, this, getApplicationContext());
                                lance_task_lit_pat();
                            } else {
                                Log.d("DEBUG_STEP 01.5", "### connect_wamp ###");
                                Sync.connect_wamp(this, this);
                            }
                        }
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override public void run() {
                                // Demo mode shows no progress dialog: there is none on the first
                                // resume.
                                if (prog_dial != null) prog_dial.dismiss();
                                b_retry.setVisibility(View.GONE);
                            }
                        });
                        // Demo data goes through the same aff_info_lit path as a real reply, so it
                        // sets ret_ok and fills the list.
                        json_demo = new JSONObject(msg_demo);
                        aff_info_lit(json_demo);
                    }
                } catch (Exception e) {
                    // Any exception in this block, including a malformed demo JSON, is only
                    // logged, and no retry message is shown.
                    e.printStackTrace();
                }
            } else {
                aff_retry(getString(R.string.TR_LIT_PAT_4));
            }
        } else {
            aff_retry(getString(R.string.TR_LIT_PAT_5));
        }
    }

    private void aff_progress(String msg) {
        prog_dial = new ProgressDialog(this);
        prog_dial.setMessage(msg);
        // Cancelable, so the user can dismiss the dialog with back; nothing is attached to cancel,
        // so the scan or request keeps going.
        prog_dial.setCancelable(true);
        prog_dial.show();
    }

    @Override
    public void WampConnected() {
        Log.d("DEBUG_STEP 02", "WampConnected");
        // Skipped once a reply has been parsed, so a later connect callback does not send the
        // request again.
        if (! ret_ok) {
            // The reply listener is registered before the request task is started.
            Sync.wamp_ecoute_ret_litPat(this, this, getApplicationContext());
            if (mode_beacon)
                lance_task_beacon_detecte();
            else
                lance_task_lit_pat();
        }
    }

    private void lance_task_beacon_detecte() {
        Log.d("DEBUG_STEP 03", "lance_task_beacon");
        // The task reports back through finish_beaconDetecteResponse because its delegate is this
        // activity.
        BeaconDetecteTask task = new BeaconDetecteTask();
        task.id_util = id_util;
        task.type = type;
        task.liste_beacons = l_beacons;
        task.delegate = this;
        task.context = this;
        // THREAD_POOL_EXECUTOR lets the task run alongside other AsyncTasks instead of waiting in
        // the default serial queue.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new URL[0]);
    }

    private void lance_task_lit_pat() {
        Log.d("DEBUG_STEP 03", "lance_task_lit_pat");
        // LitPatTask has no delegate: as an inner class it acts on this activity directly in
        // onPostExecute.
        LitPatTask task = new LitPatTask();
        task.id_util = id_util;
        task.type = type;
        task.id_lit = id_lit;
        task.id_site = id_site;

        // The empty URL array is never read by LitPatTask, which builds its own URL.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new URL[0]);
    }

    //endregion

    //region Override
    @Override
    public void finish_beaconDetecteResponse(String err) {
        Log.d("DEBUG_STEP 04", "finish_beaconDetecteResponse");
        if (err != null) Log.w(TAG, String.format("Erreur lors de l'envoi de beacons au serveur AmiCare : %s", err));
        else {
            // On fixe un temps max à l'attente de la réponse d'Amicare
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Checked when the 30000 ms delay ends; a reply parsed in the meantime has set
                    // ret_ok and suppresses the TR_LIT_PAT_0 message.
                    if (! ret_ok)
                        aff_retry(getString(R.string.TR_LIT_PAT_0));
                }
            }, DELAY_RET_AMICARE);
        }
    }

    @Override
    public void WampEcouteRetLitPat(final JSONObject json) {
        // The listener's calling thread is not assumed to be the UI thread, so the view changes
        // are posted; aff_info_lit posts its own UI work.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                prog_dial.dismiss();
                iv_icone.setVisibility(View.GONE);
                tv_msg_err.setVisibility(View.GONE);
                b_retry.setVisibility(View.GONE);
            }
        });
        Log.d("DEBUG_STEP 05", "WampEcouteRetLitPat");
        aff_info_lit(json);
    }

    public void aff_info_lit(JSONObject json) {
        Log.d("DEBUG_STEP 06", "JSON = " + json.toString());
        try {
            // A missing body, code_rep or mess_err throws a JSONException that is only logged, so
            // ret_ok stays false and any pending 30 s timer later shows its retry message.
            JSONObject json_body = json.getJSONObject("body");
            final int code_rep = json_body.getInt("code_rep");
            final String mess_err = json_body.getString("mess_err");

            // A null or missing "infos" keeps no array from the previous reply: the list is empty.
            infos = json_body.isNull("infos") ? null : json_body.getJSONArray("infos");
            // Set for every parsed code, not only 200, so a 400 or 404 message is not replaced
            // later by the timeout message.
            ret_ok = true;

            if (code_rep == 200) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Runs later on the UI thread and reads the static infos, so it sees
                        // whatever the latest reply stored.
                        List<JSONObject> l_infos = parse_liste(infos);
                        InfosAdapter ta = new InfosAdapter(
                            LitPatActivity.this,
                            R.layout.cust_liste_layout_6,
                            l_infos);
                        lv_infos.setAdapter(ta);
                    }
                });
            } else if (code_rep == 400) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        aff_retry(getString(R.string.TR_LIT_PAT_6));
                    }
                });
            } else if (code_rep == 404) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        aff_retry(getString(R.string.TR_LIT_PAT_7));
                    }
                });
            } else { // Problème retour non idendtifié
                // Any other code, for example 500, is logged with mess_err and shown through
                // TR_LIT_PAT_8, which is formatted with the number.
                Log.w(TAG, String.format("code_rep = %d | mess_err = %s", code_rep, mess_err));
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        aff_retry(String.format(getString(R.string.TR_LIT_PAT_8), code_rep));
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void aff_retry(String msg) {
        // Touches views directly, so callers that are not on the UI thread wrap it in
        // runOnUiThread; the info list is left as it is.
        iv_icone.setVisibility(View.VISIBLE);
        tv_msg_err.setVisibility(View.VISIBLE);
        tv_msg_err.setText(msg);
        b_retry.setVisibility(View.VISIBLE);
        // Le dialogue n'existe pas encore si aucune recherche n'a été lancée
        if (prog_dial != null) prog_dial.dismiss();
    }
    //endregion

    //region Listeners
    private final View.OnClickListener push_retry = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // In beacon mode a retry reruns the whole scan and request; in bed mode it opens
            // QRCodeReaderActivity and finishes this screen.
            if (mode_beacon)
                lance_process();
            else {
                Intent it_qrcode = new Intent(LitPatActivity.this, QRCodeReaderActivity.class);
                startActivity(it_qrcode);
                finish();
            }
        }
    };

    private final View.OnClickListener push_home = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Same return to MainActivity as the toolbar's home menu item.
            Intent i_accueil = new Intent(Intent.ACTION_MAIN);
            i_accueil.setClass(LitPatActivity.this, MainActivity.class);
            i_accueil.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i_accueil);
            finish();
        }
    };

    /**
     * Sends the bed request over HTTP; the patient data is not read from this response but arrives
     * later through the WAMP listener, so a null result only means that the request went out
     * without an error status.
     */
    class LitPatTask extends AsyncTask<URL, Integer, String> {

        static final String TAG = "DEBUG_LIT_TASK";
        int id_util, id_lit, id_site;
        String type;

        @Override
        protected String doInBackground(URL... params) {
            // Stays null on success and also when an IOException or JSONException is caught, so
            // onPostExecute then starts the reply timer just as it does after a 200.
            String err = null;
            try {
                URL url = new URL(Constants.HOST + "/services/patient/lit");
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

                urlConnection.setRequestProperty("Authorization", Sync.creer_auth(LitPatActivity.this));
                urlConnection.setRequestMethod("POST");

                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);

                urlConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");

                // The body looks like {"id_util":5,"id_lit":12,"id_site":1,"type":…} with the
                // stored type string.
                JSONObject json = new JSONObject();
                json.put("id_util", id_util);
                json.put("id_lit", id_lit);
                json.put("id_site", id_site);
                json.put("type", type);

                urlConnection.connect();

                OutputStream os = urlConnection.getOutputStream();
                os.write(json.toString().getBytes("UTF-8"));
                os.close();

                // getResponseCode completes the exchange; the response body is never read.
                int code = urlConnection.getResponseCode();

                // A 401 resets app state through Sync.reinit_app before being reported; any other
                // code but 200, for example 500, becomes the err string "500".
                if (code == 401) {
                    Sync.reinit_app(LitPatActivity.this);
                    err = String.valueOf(code);
                } else if (code != 200) {
                    err = String.valueOf(code);
                }
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
            return err;
        }

        @Override
        protected void onPostExecute(String err) {
            // onPostExecute runs on the UI thread, so the runOnUiThread call below runs its
            // runnable at once.
            Log.d("DEBUG_STEP 04", "onPostExecute");
            if (err != null) Log.i(TAG, err);
            // err only ever holds String.valueOf of a status code, so Integer.parseInt below gets
            // a number.
            if (err != null) {
                Log.w(TAG, String.format("Erreur lors de l'envoi au serveur AmiCare : %s", err));
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        b_retry.setVisibility(View.VISIBLE);
                        b_home.setVisibility(View.VISIBLE);
                        // The status is shown as a reply's other codes are, and the wait ends.
                        aff_retry(String.format(getString(R.string.TR_LIT_PAT_8), Integer.parseInt(err)));
                    }
                });
            }
            else {
                // On fixe un temps max à l'attente de la réponse d'Amicare
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Same 30000 ms limit as the beacon path, but ending in the TR_LIT_PAT_9
                        // message.
                        if (! ret_ok)
                            aff_retry(getString(R.string.TR_LIT_PAT_9));
                    }
                }, DELAY_RET_AMICARE);
            }
        }
    }
    //endregion

    //region Fonctions utiles
    private void showToast(final String msg) {
        // Posting to the UI thread lets this be called from any thread, such as the scan Handler's
        // runnable.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(LitPatActivity.this, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * On a null array, length() throws a NullPointerException that is caught, so the result is an
     * empty list; an element that is not an object stops the loop, and the items read before it
     * are kept.
     */
    public List<JSONObject> parse_liste(JSONArray jsonArray) {
        List<JSONObject> l_infos = new ArrayList<>();
        try {
            JSONObject json;
            for (int i = 0; i < jsonArray.length(); i++) {
                json = jsonArray.getJSONObject(i);
                l_infos.add(json);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return l_infos;
    }

    /**
     * Renders each info object as one row, "lib : val", in tv_l1_contenu; for example "Age : 22
     * ans".
     */
    private class InfosAdapter extends ArrayAdapter<JSONObject> {

        Context context;
        int id_layout;

        InfosAdapter(Context context, int id_layout, List<JSONObject> l_infos) {
            super(context, id_layout, l_infos);
            this.context = context;
            this.id_layout = id_layout;
        }

        @NonNull
        @Override
        public View getView(int position, View rowView, @NonNull ViewGroup parent) {

            JSONObject json = getItem(position);

            if (null == rowView) {
                // The adapter's context must be an AppCompatActivity, or this cast throws; a
                // recycled rowView skips inflation and is reused.
                LayoutInflater layoutInflater = ((AppCompatActivity) this.context).getLayoutInflater();
                rowView = layoutInflater.inflate(id_layout, parent, false);
            }

            // A missing or null "val" shows an empty row, whatever a recycled row held. A missing
            // "lib" throws, and the exception is only logged.
            if (! json.isNull("val")) {
                try {
                    TextView tv_l1_contenu = rowView.findViewById(R.id.tv_l1_contenu);
                    tv_l1_contenu.setText(json.getString("lib") + " : " + json.getString("val"));
                } catch (Exception e) { e.printStackTrace(); } }
            else ((TextView) rowView.findViewById(R.id.tv_l1_contenu)).setText("");

            return rowView;
        }
    }
    //endregion
}
