/*
 * Launch screen that either skips straight to MainActivity when credentials are already stored, or
 * collects an identifier and password and checks them against the connexion service. onCreate sets
 * the country constants and, when HTTPS is in use, installs a TLS-only default socket factory
 * before any request is made. The login button starts a LoginTask, which posts the credentials
 * with HTTP Basic authentication. On success, onPostExecute stores the account data in the
 * "prefs_cnx" preferences and opens MainActivity. The progress dialog field is shared by the
 * task's UI-thread callbacks, and whichever path ends the request dismisses it.
 */
package fr.syverio.amicare_s;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.google.firebase.analytics.FirebaseAnalytics;

import info.guardianproject.netcipher.client.TlsOnlySocketFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

import tools.Constants;
import tools.Cust_Dial;
import tools.Cust_Enc;
import tools.Misc;
import tools.Reseau;

public class LaunchActivity extends Activity {

    /**
     * Assigned in onCreate; clicks cannot arrive before onCreate returns, so both listeners and
     * LoginTask find it set.
     */
    private Cust_Dial cust_dial = null;
    /**
     * Set in LoginTask.onPreExecute and dismissed by the error runnables posted from the
     * background thread and again in onPostExecute.
     */
    private Dialog prog_dial = null;
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Forgotten-password button: RecupMdpActivity is started with request code 1 only when
     * Misc.verifie_reseau passes; otherwise the no-network dialog is shown.
     */
    private final View.OnClickListener mdp_oub_listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (Misc.verifie_reseau(LaunchActivity.this)) {
                Intent intent = new Intent(LaunchActivity.this, RecupMdpActivity.class);
                startActivityForResult(intent, 1);
            }
            else cust_dial.aff_dial(LaunchActivity.this, R.string.TR_LAUNCH_6, R.string.TR_LAUNCH_11, R.string.TR_OK);

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        setContentView(R.layout.activity_launch);

        ((Button)findViewById(R.id.btn_connec)).setOnClickListener(btn_connec_listener);
        ((Button)findViewById(R.id.b_mdp_oub)).setOnClickListener(mdp_oub_listener);

        cust_dial = new Cust_Dial();

        Constants.fixe_pays(getApplicationContext());

        // When HTTPS is used, every HttpsURLConnection opened later in the process, LoginTask's
        // included, goes through this wrapped factory; init with null key and trust managers keeps
        // the platform defaults.
        if (Misc.est_https()) {
            try {
                SSLContext ssl_context = SSLContext.getInstance("TLS");
                ssl_context.init(null, null, new SecureRandom());
                HttpsURLConnection.setDefaultSSLSocketFactory(new TlsOnlySocketFactory(ssl_context.getSocketFactory()));

            } catch (NoSuchAlgorithmException | KeyManagementException e) {
                // A failure is only logged, and connections then keep the previous default
                // factory.
                e.printStackTrace();
            }
        }
        Constants.choix_pays(getApplicationContext());


        // finish() takes the launch screen off the back stack, so Back from MainActivity does not
        // return to the login form.
        if (verif_connec()) {
            Intent intent = new Intent(LaunchActivity.this, MainActivity.class);
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * True only when both identifiant and mdp are present; their values are not checked, so an
     * empty stored string still counts as logged in.
     */
    public boolean verif_connec(){

        SharedPreferences prefs = getSharedPreferences("prefs_cnx", MODE_PRIVATE);

        String id_prefs = prefs.getString("identifiant", null);
        String mdp_prefs = prefs.getString("mdp", null);
        if ((id_prefs != null) && (mdp_prefs != null))
            return true;
        else
            return false;

    }

    /**
     * An AsyncTask instance can run only once, so each attempt builds a new task and hands it the
     * credentials through its fields before execute().
     */
    public void verif_login(String id, String mdp){

        LoginTask loginTask = new LoginTask();
        loginTask.id = id;
        loginTask.mdp = mdp;
        loginTask.execute();

    }

    /**
     * The URL parameters are unused. The result is the response body on HTTP 200 and null on any
     * other code or on an IOException, in which case the error dialog has already been posted from
     * the background thread.
     */
    class LoginTask extends AsyncTask<java.net.URL, Integer, String>{
        public String id;
        public String mdp;

        @Override
        protected void onPreExecute(){
            prog_dial = cust_dial.aff_prog_dial(LaunchActivity.this, R.string.TR_LAUNCH_8);
        }

        @Override
        protected String doInBackground(java.net.URL... urls) {

            String result = null;
            HttpsURLConnection cnx = null;

            try {
                URL url = new URL(Constants.HOST +"/services/util/connexion");
                // Example: id "ab" and mdp "cd" give "ab:cd", which encodes to "YWI6Y2Q=", so the
                // header is "Basic YWI6Y2Q="; NO_WRAP keeps a line break out of the header value.
                String user_pass = this.id + ":" + this.mdp;
                String auth = "Basic " + new String(Base64.encode(user_pass.getBytes(), Base64.NO_WRAP));
                cnx = (HttpsURLConnection) url.openConnection();
                cnx.setRequestProperty("Authorization", auth);
                cnx.setRequestMethod("POST");
                cnx.setDoInput(true);
                cnx.setDoOutput(true);
                cnx.connect();
                int response_code = cnx.getResponseCode();
                if (response_code == HttpsURLConnection.HTTP_OK) {
                    result = "";
                    try (BufferedReader reader = new BufferedReader(new InputStreamReader(cnx.getInputStream()))) {
                        String line;
                        while ((line = reader.readLine()) != null) {
                            // Lines are joined without separators, which is enough for a JSON
                            // body.
                            result+=line;
                        }
                    }
                } else if (response_code == HttpsURLConnection.HTTP_UNAUTHORIZED) {
                    // 401 means the credentials were refused; result stays null, so onPostExecute
                    // only dismisses the dialog again.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            prog_dial.dismiss();
                            cust_dial.aff_dial(LaunchActivity.this, R.string.TR_LAUNCH_9, R.string.TR_LAUNCH_10, R.string.TR_OK);
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            prog_dial.dismiss();
                            cust_dial.aff_dial(LaunchActivity.this, R.string.TR_ERREUR, R.string.TR_ERR_MSG, R.string.TR_OK);
                        }
                    });
                }

            } catch (IOException e) {
                e.printStackTrace();
                // No answer: the no-network message, as before a request.
                runOnUiThread(new Runnable() {
                    public void run() {
                        prog_dial.dismiss();
                        cust_dial.aff_dial(LaunchActivity.this, R.string.TR_LAUNCH_6, R.string.TR_LAUNCH_7, R.string.TR_OK);
                    }
                });
            } finally {
                // Runs on every path, success or failure.
                if (cnx != null) cnx.disconnect();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            prog_dial.dismiss();
            if (result != null){
                try {

                    JSONObject json_tchat = new JSONObject(result);
                    int id_cpt = json_tchat.getInt("id_compte");
                    int id_util = json_tchat.getInt("id_util");
                    String type = json_tchat.getString("type");

                    String id_chat = "";
                    if (json_tchat.has("id_tchat")) {
                        id_chat = json_tchat.getString("id_tchat");
                    }
                    SharedPreferences prefs = getSharedPreferences("prefs_cnx", MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    // The default is the current account, so the first login never clears
                    // anything.
                    int id_prec = prefs.getInt("id_compte_prec", id_cpt);
                    // A different account than last time clears all preferences except fcm_token
                    // and serveur, which are read first and written back. Example: id_compte_prec
                    // 12 and a response id_compte 15 clear the store, then id_compte_prec becomes
                    // 15.
                    if (id_prec != id_cpt) {
                        Log.d("DEBUG_onPostExecute ","SharedPreferences effac\u00e9es");
                        //sauvegarde token fcm et serveur avant effacement des shared prefs
                        String fcm_token = prefs.getString("fcm_token", "");
                        int serveur = prefs.getInt("serveur", Constants.CODE_FRA);
                        // clear() takes effect before the puts, so the restored values and the
                        // login data written below survive.
                        editor.clear().apply();
                        editor.putString("fcm_token", fcm_token).apply();
                        editor.putInt("serveur", serveur).apply();
                        id_prec = id_cpt;
                    }
                    editor.putString("identifiant",id);
                    // Only a Cust_Enc.md5 value of the password is stored; verif_connec tests only
                    // that the key is present.
                    editor.putString("mdp",Cust_Enc.md5(mdp));
                    editor.putString("type",type);
                    editor.putInt("id_compte", id_cpt);
                    editor.putInt("id_compte_prec", id_prec);
                    editor.putInt("id_util", id_util);
                    editor.putBoolean("lance_init",true);
                    editor.putString("id_chat",id_chat);
                    editor.apply();

                    Intent intent = new Intent(LaunchActivity.this, MainActivity.class);
                    startActivity(intent);
                    LaunchActivity.this.finish();
                }
                catch (JSONException e) {
                    e.printStackTrace();
                    // A missing id_compte, id_util or type, or a body that is not JSON, fails
                    // before any preference is edited, so the stored data is untouched and the
                    // user stays on this screen.
                    cust_dial.aff_dial(LaunchActivity.this, R.string.TR_ERREUR, R.string.TR_ERR_MSG, R.string.TR_OK);
                }
            }

        }
    }

    /**
     * Both fields must be non-empty, then Reseau.verif_co must pass before verif_login runs; each
     * failure shows its own dialog.
     */
    private View.OnClickListener btn_connec_listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            EditText edTtxt_id = (EditText) findViewById(R.id.et_connec_id);
            EditText edTtxt_mdp = (EditText) findViewById(R.id.et_connec_mdp);

            String identifiant = edTtxt_id.getText().toString();
            String mdp = edTtxt_mdp.getText().toString();

            if ((!identifiant.isEmpty()) && (!mdp.isEmpty())) {
                if (Reseau.verif_co(LaunchActivity.this)) verif_login(identifiant,mdp);
                else cust_dial.aff_dial(LaunchActivity.this, R.string.TR_LAUNCH_6, R.string.TR_LAUNCH_7, R.string.TR_OK);
            }
            else {
                cust_dial.aff_dial(LaunchActivity.this, R.string.TR_LAUNCH_4, R.string.TR_LAUNCH_5, R.string.TR_OK);
            }

        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_launch, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

}
