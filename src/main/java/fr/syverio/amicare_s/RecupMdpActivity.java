/*
 * Lets a user ask for a password recovery by email. A button checks the network and the address,
 * then starts RecupMdpTask, which POSTs the address and the language on a background thread and
 * turns the reply into one of several dialogs. The c_dial helper is created in onCreate and handed
 * to each task, so onCreate must run before any click. Each task opens its own progress dialog in
 * onPreExecute and dismisses it in onPostExecute.
 */
package fr.syverio.amicare_s;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

import tools.Constants;
import tools.Cust_Dial;
import tools.Misc;

public class RecupMdpActivity extends AppCompatActivity {

    /**
     * Dialog helper shared with every RecupMdpTask; it stays null until onCreate assigns it.
     */
    private Cust_Dial c_dial = null;
    /**
     * Always null here; each task replaces its own copy with the progress dialog it opens in
     * onPreExecute.
     */
    private final Dialog p_dial = null;

    // edition
    private EditText et_recup_email;


    /**
     * Starts one recovery request per tap. No task is created when the network check fails, which
     * shows an info dialog instead, or when verifie_champs rejects the email, which shows its own
     * dialog.
     */
    private final View.OnClickListener b_recup_mdp_listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (Misc.verifie_reseau(RecupMdpActivity.this)) {
                if (verifie_champs()){
                    RecupMdpTask task_recup = new RecupMdpTask();
                    // The task reads these four public fields, so they must be set before
                    // execute(). The email is captured as text now, so later edits to the field
                    // don't change this request.
                    task_recup.cont = RecupMdpActivity.this;
                    task_recup.p_dial = p_dial;
                    task_recup.c_dial = c_dial;
                    task_recup.mail = et_recup_email.getText().toString();
                    task_recup.execute();
                }
            }
            else
            {
                c_dial.aff_dial(RecupMdpActivity.this, R.string.TR_LAUNCH_6, R.string.TR_RECUPMDP_2, R.string.TR_OK);
            }
        }


    };

    private final View.OnClickListener b_close_listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recup_mdp);

        // Add Toolbar
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar()!=null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setTitle(R.string.TR_MDP);

        c_dial = new Cust_Dial();


        Button b_recup_mdp = (Button) findViewById(R.id.b_recup_mdp);
        b_recup_mdp.setOnClickListener(b_recup_mdp_listener);

        Button b_close = (Button) findViewById(R.id.b_close);
        b_close.setOnClickListener(b_close_listener);

        et_recup_email = (EditText) findViewById(R.id.et_recup_mdp);

    }

    @Override
    protected void onResume() {
        super.onResume();

    }




    /**
     * Returns true only for non-empty text that matches Android's email pattern. It stops at the
     * first failed check and shows one dialog, so an empty field never reaches the pattern check.
     */
    private boolean verifie_champs(){
        if (et_recup_email.getText().toString().isEmpty()){
            //msg erreur
            c_dial.aff_dial(this,R.string.TR_LAUNCH_9,R.string.TR_CREACOMPTE_7,R.string.TR_OK);
            return false;
        }
        if (!Patterns.EMAIL_ADDRESS.matcher(et_recup_email.getText().toString()).matches()){
            //msg erreur
            c_dial.aff_dial(this,R.string.TR_LAUNCH_9, R.string.TR_CREACOMPTE_9, R.string.TR_OK);
            return false;
        }
        return true;
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_type_1, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow and the menu's home item behave the same way: they reopen LaunchActivity
        // with CLEAR_TOP, which removes the activities above it, this one included.
        if (id == android.R.id.home) {
            Intent intent = new Intent(this, LaunchActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            return true;
        }
        if(id == R.id.menu_accueil) {
            Intent intent = new Intent(this, LaunchActivity.class);

            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * onPreExecute and onPostExecute run on the UI thread around doInBackground. doInBackground
     * does the network I/O and returns the raw response body, or null after an IOException or a
     * non-200 status.
     */
    public class RecupMdpTask extends AsyncTask<URL,Integer, String> {

        public String mail;
        public Context cont;
        public Cust_Dial c_dial;
        public Dialog p_dial;


        @Override
        protected void onPreExecute() {
            p_dial = c_dial.aff_prog_dial(cont,R.string.TR_CHARGEMENT);
        }

        @Override
        protected String doInBackground(URL... urls) {
            String result = null;
            HttpsURLConnection connection = null;
            try{
                // The execute() arguments are ignored; the endpoint is always built from
                // Constants.HOST.
                URL url = new URL(Constants.HOST+"/patient/post_form/recup_mdp_med.php");

                connection = (HttpsURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.connect();

                result = null;
                // Form fields for the POST body: the address and the language from
                // Misc.recup_lang, encoded by Misc.prep_post_param.
                ContentValues params = new ContentValues();
                params.put("mail", mail);
                params.put("lang", Misc.recup_lang());

                StringBuilder sb_param = Misc.prep_post_param(params);

                try (DataOutputStream out = new DataOutputStream(connection.getOutputStream())) {
                    out.writeBytes(sb_param.toString());
                    out.flush();
                }

                try  {
                    int response_code = connection.getResponseCode();
                    if (response_code == HttpURLConnection.HTTP_OK) {
                        InputStream input = new BufferedInputStream(connection.getInputStream());
                        try (BufferedReader reader = new BufferedReader(new InputStreamReader(input))) {
                            // readLine drops line terminators and the lines are joined with no
                            // separator, so a body split over two lines as "tr" and "ue" becomes
                            // "true".
                            result = "";
                            String line = "";
                            while ((line = reader.readLine()) != null){
                                result+=line;
                            }
                        }

                    }
                    // On a non-200 status result stays null: onPostExecute's null branch shows
                    // the one error dialog.
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Runs on every path, exceptions included, so the connection is released whether
                // or not a body was read.
                if (connection != null) connection.disconnect();
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            // This is the task's own p_dial, assigned in onPreExecute, so it is set by the time
            // this runs.
            p_dial.dismiss();

            // Plain "true" means the mail was sent and plain "false" gets the generic error;
            // anything else is parsed as JSON. Only result "false" with res "mail" gets a specific
            // dialog. Any other valid JSON shows nothing, and text that won't parse or lacks
            // either key shows the generic error.
            if (result != null) {
                if (result.trim().equalsIgnoreCase("true")) {
                    c_dial.aff_dial(RecupMdpActivity.this, R.string.TR_ENVOYE, R.string.TR_RECUPMDP_3, R.string.TR_OK);
                }
                else if (result.trim().equalsIgnoreCase("false")) {
                    c_dial.aff_dial(RecupMdpActivity.this, R.string.TR_ERREUR, R.string.TR_RECUPMDP_4, R.string.TR_OK);
                }
                else {
                    try {
                        JSONObject result_json = new JSONObject(result);
                        String res = result_json.getString("result");
                        String res_details = result_json.getString("res");
                        if (res.trim().equalsIgnoreCase("false")) {
                            if (res_details.trim().equalsIgnoreCase("mail")) {
                                c_dial.aff_dial(RecupMdpActivity.this, R.string.TR_ERREUR, R.string.TR_RECUPMDP_5, R.string.TR_OK);
                            }
                        }
                    }
                    catch (JSONException ex){
                        ex.printStackTrace();
                        c_dial.aff_dial(RecupMdpActivity.this, R.string.TR_ERREUR, R.string.TR_RECUPMDP_4, R.string.TR_OK);
                    }
                }
            }
            else{
                // Also reached after any IOException in doInBackground.
                c_dial.aff_dial(RecupMdpActivity.this,R.string.TR_ERREUR,R.string.TR_RECUPMDP_4,R.string.TR_OK);
                //msg erreur
            }

        }

    }

}
