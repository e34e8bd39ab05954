/*
 * Shows one appointment, passed as a JSON string in the "rdv" extra, and lets the user cancel it
 * or, once it is cancelled, archive it. Whether the record holds "rvc_date_ann" decides the state:
 * it picks the status text and the button in modif_interf, the extra date line in affiche_rdv, and
 * the server call in choix_dial. Each button first checks connectivity, then asks a yes/no
 * question whose answer goes to choix_dial. The chosen task shows a progress dialog and sends an
 * authorised POST for the appointment's "rvc_ser". It closes the screen when a 200 reply body
 * contains "true", and a 401 reply leads to Sync.reinit_app.
 */
package fr.syverio.amicare_s;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

import tools.Constants;
import tools.Cust_Dial;
import tools.Format;
import tools.Reseau;
import tools.Sync;

public class DetailsRDVActivity extends AppCompatActivity {
    /**
     * Parsed once in onCreate. If parsing throws, it stays null and modif_interf is never reached,
     * so no button gets a listener that would read it.
     */
    public JSONObject rdv;
    public Format format;
    public Cust_Dial cust_dial;
    /**
     * Shared between a task's callbacks: onPreExecute creates it, the error branches of
     * doInBackground dismiss it through runOnUiThread, and onPostExecute dismisses it again.
     */
    public Dialog prog_dial;

    /**
     * Attached only to the archive button of a cancelled appointment. When offline it shows an
     * information dialog instead of the confirmation, so no request is attempted.
     */
    private View.OnClickListener bt_archive_listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (Reseau.verif_co(DetailsRDVActivity.this)) {
                new AlertDialog.Builder(DetailsRDVActivity.this).setMessage(getResources().getString(R.string.TR_DET_RDV_8)).setNegativeButton(R.string.TR_NON, choix_dial).setPositiveButton(R.string.TR_OUI, choix_dial).show();
            } else {
                cust_dial.aff_dial(DetailsRDVActivity.this, R.string.TR_LAUNCH_6, R.string.TR_DET_RDV_12, R.string.TR_OK);
            }
        }
    };

    private View.OnClickListener bt_annule_listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (Reseau.verif_co(DetailsRDVActivity.this)) {
                new AlertDialog.Builder(DetailsRDVActivity.this).setMessage(getResources().getString(R.string.TR_DET_RDV_7)).setNegativeButton(R.string.TR_NON, choix_dial).setPositiveButton(R.string.TR_OUI, choix_dial).show();
            } else {
                cust_dial.aff_dial(DetailsRDVActivity.this, R.string.TR_LAUNCH_6, R.string.TR_DET_RDV_11, R.string.TR_OK);
            }
        }
    };

    /**
     * Both confirmations share this listener. It cannot tell which button opened it, so it tests
     * "rvc_date_ann" again; this matches because modif_interf wires only the button for the
     * current state.
     */
    private DialogInterface.OnClickListener choix_dial = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    try {
                        if (rdv.has("rvc_date_ann")){
                            ArchiveTask archiveTask=new ArchiveTask();
                            archiveTask.id_rdv=rdv.getInt("rvc_ser");
                            archiveTask.execute();
                        } else {
                            // The cancel branch swaps in a fresh Cust_Dial before
                            // AnnuleTask.onPreExecute uses it; the archive branch keeps the
                            // instance from onCreate.
                            cust_dial = new Cust_Dial();

                            AnnuleTask annuleTask=new AnnuleTask();

                            annuleTask.id_rdv=rdv.getInt("rvc_ser");
                            annuleTask.execute();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    dialog.dismiss();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_details_rdv);
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        format=new Format();
        cust_dial=new Cust_Dial();
        Intent intent = getIntent();
        try {
            // modif_interf must run before affiche_rdv so the cancellation date view is visible
            // before it is filled. A JSONException skips both, leaving the layout's default texts.
            rdv=new JSONObject(intent.getStringExtra("rdv"));
            modif_interf();
            affiche_rdv();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void modif_interf() {
        Button bt_annule=(Button)findViewById(R.id.bt_annule);
        TextView tv_rdv_status=(TextView)findViewById(R.id.tv_rdv_status);
        // Cancelled case: INVISIBLE still keeps the cancel button's space in the layout while the
        // archive button and date line are shown. In the other case those two keep whatever
        // visibility the layout gives them.
        if (rdv.has("rvc_date_ann")){
            bt_annule.setVisibility(View.INVISIBLE);
            Button bt_archive=(Button)findViewById(R.id.bt_archive);
            bt_archive.setVisibility(View.VISIBLE);
            bt_archive.setOnClickListener(bt_archive_listener);
            TextView tv_date_annule=(TextView)findViewById(R.id.tv_date_annule);
            tv_date_annule.setVisibility(View.VISIBLE);
            tv_rdv_status.setText(R.string.TR_DET_RDV_4);
        } else {
            tv_rdv_status.setText(R.string.TR_DET_RDV_3);
            bt_annule.setOnClickListener(bt_annule_listener);

        }
    }

    public void affiche_rdv() {
        // Each getString throws JSONException on a missing key, which ends the method. For
        // example, without "pai_nom" the patient and comment views keep their layout text, while
        // the dates set before it stay filled.
        try {
            if (rdv.has("rvc_date_ann")){
                TextView tv_date_annule=(TextView)findViewById(R.id.tv_date_annule);
                tv_date_annule.setText(getResources().getString(R.string.TR_LISTE_RDV_ANN_3)+" "+format.format_isodatetime(rdv.getString("rvc_date_ann")));
            }
            TextView tv_date_conf=(TextView)findViewById(R.id.tv_date_confirme);
            tv_date_conf.setText(format.format_isodatetime(rdv.getString("rvc_date_deb")));
            TextView tv_prise_rdv=(TextView)findViewById(R.id.tv_date_prise);
            tv_prise_rdv.setText(getResources().getString(R.string.TR_DET_RDV_5)+" "+format.format_isodatetime(rdv.getString("rvc_date")));
            TextView tv_patient=(TextView)findViewById(R.id.tv_patient);
            tv_patient.setText(rdv.getString("pai_nom")+" "+rdv.getString("pai_pnom"));
            TextView tv_comm=(TextView)findViewById(R.id.tv_commentaire);
            // An empty comment is replaced by the placeholder text TR_DET_RDV_6.
            if (rdv.getString("rvc_comm").length()>0){
                tv_comm.setText(rdv.getString("rvc_comm"));
            } else {
                tv_comm.setText(R.string.TR_DET_RDV_6);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_details_rdv, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        if (id== R.id.menu_accueil){
            Intent MyIntent = new Intent(Intent.ACTION_MAIN);
            MyIntent.setClass(this,MainActivity.class);
            // With CLEAR_TOP, a MainActivity already in the back stack has the activities above it
            // removed; this screen also finishes itself.
            MyIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(MyIntent);

            finish();
            return true;
        }

        // The toolbar arrow only finishes, which returns to whichever screen opened this one.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * id_rdv must be set before execute(). The button stays disabled for the whole request so a
     * second tap cannot send a duplicate, and onPostExecute enables it again.
     */
    class AnnuleTask extends AsyncTask<URL, Integer, String> {
        public int id_rdv;

        @Override
        protected void onPreExecute() {
            prog_dial=cust_dial.aff_prog_dial(DetailsRDVActivity.this,R.string.TR_DET_RDV_9);
            Button bt_annule=(Button)findViewById(R.id.bt_annule);
            bt_annule.setEnabled(false);
        }
        protected String doInBackground(URL... urls) {
            String param=null;
            HttpsURLConnection connection = null;
            try {
                // For example, id_rdv 42 gives Constants.HOST + "/services/rdv/42/medecin/annule".
                URL url = new URL(Constants.HOST+String.format("/services/rdv/%d/medecin/annule",id_rdv));
                connection = (HttpsURLConnection) url.openConnection();
                String auth=Sync.creer_auth(DetailsRDVActivity.this);
                connection.setRequestProperty("Authorization", auth);
                connection.setRequestMethod("POST");
                connection.setDoInput(true);
                connection.setDoOutput(true);
                // The POST carries no body; the appointment is named by the path alone.
                connection.connect();

                int responseCode=connection.getResponseCode();
                // Only a 200 reply fills param; any other code or an IOException before reading
                // leaves it null, which onPostExecute treats as failure and keeps the screen open.
                if (responseCode  == 200) {
                    try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
                        String inputLine;
                        param = "";
                        // Lines are joined with no separator, which is enough for the substring
                        // test in onPostExecute.
                        while ((inputLine = in.readLine()) != null)
                            param += inputLine;
                    }

                } else if (responseCode==401){
                    // Dialogs and app reset must happen on the UI thread, hence runOnUiThread;
                    // onPostExecute still runs afterwards with a null response and dismisses the
                    // dialog again.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            prog_dial.dismiss();
                            Sync.reinit_app(DetailsRDVActivity.this);
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            prog_dial.dismiss();
                        }
                    });
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (connection != null) connection.disconnect();
            }
            return param;
        }

        @Override
        protected void onPostExecute(String response) {
            prog_dial.dismiss();
            Button bt_annule=(Button)findViewById(R.id.bt_annule);
            bt_annule.setEnabled(true);
            if (response!=null) {
                // Any body containing the text "true" counts as success, for example {"ok":true};
                // anything else leaves the screen open with the button enabled again.
                if (response.contains("true")) {
                    finish();
                }
            }
        }
    }

    /**
     * Same flow as AnnuleTask, with the archive path, progress text TR_DET_RDV_10, and the archive
     * button disabled during the request.
     */
    class ArchiveTask extends AsyncTask<URL, Integer, String> {
        public int id_rdv;

        @Override
        protected void onPreExecute() {
            prog_dial=cust_dial.aff_prog_dial(DetailsRDVActivity.this,R.string.TR_DET_RDV_10);
            Button bt_archive=(Button)findViewById(R.id.bt_archive);
            bt_archive.setEnabled(false);
        }
        protected String doInBackground(URL... urls) {
            String param=null;
            HttpsURLConnection connection = null;
            try {
                // For example, id_rdv 42 gives Constants.HOST +
                // "/services/rdv/42/medecin/archive".
                URL url = new URL(Constants.HOST+String.format("/services/rdv/%d/medecin/archive",id_rdv));
                connection = (HttpsURLConnection) url.openConnection();
                String auth=Sync.creer_auth(DetailsRDVActivity.this);
                connection.setRequestProperty("Authorization", auth);
                connection.setRequestMethod("POST");
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.connect();

                int responseCode=connection.getResponseCode();
                if (responseCode  == 200) {
                    try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
                        String inputLine;
                        param = "";
                        while ((inputLine = in.readLine()) != null)
                            param += inputLine;
                    }

                } else if (responseCode==401){
                    // As in AnnuleTask, the 401 reset runs on the UI thread and onPostExecute then
                    // gets null.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            prog_dial.dismiss();
                            Sync.reinit_app(DetailsRDVActivity.this);
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            prog_dial.dismiss();
                        }
                    });
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (connection != null) connection.disconnect();
            }
            return param;
        }

        @Override
        protected void onPostExecute(String response) {
            prog_dial.dismiss();
            Button bt_archive=(Button)findViewById(R.id.bt_archive);
            bt_archive.setEnabled(true);
            if (response!=null) {
                // Success closes the screen in the same way, through the same "true" substring
                // test.
                if (response.contains("true")) {
                    finish();
                }
            }
        }
    }
}
