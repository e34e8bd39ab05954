/*
 * Shows a list of forms built from two local files: forms synced from the server in form_med.json
 * and, ahead of them, locally saved pending forms from form_nt.json. Each time the screen resumes
 * with a network connection it runs Sync.form_med, and syncFormResponse rebuilds the list when
 * that sync completes. The synchro menu item is visible only when pending forms exist. It uploads
 * every pending form in parallel TransmTasks, and each success removes the matching form from
 * envoi_encours. When the last task finishes, the remaining forms are written back to form_nt.json
 * and a new sync runs, and its callback closes the progress dialog. Tapping a row opens
 * FormulairesActivity for that form.
 */
package fr.syverio.amicare_s;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tools.Constants;
import tools.Data;
import tools.Format;
import tools.Misc;
import tools.Reseau;
import tools.Sync;

public class ListeFormActivity extends AppCompatActivity implements Sync.SyncFormResponse {

    private ListView listView;
    private Dialog prog_dial;
    private Sync sync;
    /**
     * Number of TransmTasks not yet finished; it is incremented before each execute and
     * decremented in onPostExecute, both on the UI thread.
     */
    int nb_envoi_encours = 0;
    /**
     * Pending forms being uploaded; it shrinks as successes return and is saved to form_nt.json
     * once the counter reaches zero.
     */
    JSONArray envoi_encours;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_liste_form);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Created here because onResume, which always follows onCreate, uses it.
        sync = new Sync();

        listView = findViewById(R.id.list_form);

        affiche_form();

    }

    @Override
    protected void onResume() {
        super.onResume();

        // The list first shows the cached files from onCreate and is refreshed when the sync calls
        // syncFormResponse.
        Constants.fixe_pays(ListeFormActivity.this);
        if (Reseau.verif_co(this)) {
            sync.form_med(ListeFormActivity.this, ListeFormActivity.this);
        }
    }

    @Override
    public void syncFormResponse(String result) {

        listView.setAdapter(null);
        affiche_form();

        // prog_dial is null unless a synchro was started; the sync that follows the uploads ends
        // here and closes it.
        if (prog_dial != null) prog_dial.dismiss();

    }

    public void affiche_form() {

        try {

            ArrayList<JSONObject> l_form_obj = new ArrayList<>();

            // form_med.json is read without an existence check; a parse failure jumps to the catch
            // and leaves no adapter set.
            JSONArray form_med = new JSONArray(Data.lire("form_med.json", ListeFormActivity.this));
            if (form_med.length() > 0){
                for (int i = 0; i < form_med.length();i++){
                    l_form_obj.add(form_med.getJSONObject(i));
                }
            }

            if (Data.existe("form_nt.json", ListeFormActivity.this)) {
                JSONArray form_nt = new JSONArray(Data.lire("form_nt.json", ListeFormActivity.this));
                if (form_nt.length() > 0){
                    for (int i = 0; i < form_nt.length();i++){
                        // Inserting each pending form at index 0 reverses their order. Example:
                        // form_nt [A, B] and form_med [M] give the list [B, A, M].
                        l_form_obj.add(0,form_nt.getJSONObject(i));
                    }
                }
            }

            FormAdapter adapter = new FormAdapter(ListeFormActivity.this, R.layout.cust_liste_layout_1,
                    l_form_obj);
            listView.setAdapter(adapter);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {

                    Intent intent;

                    try {
                        // The listener reads the same list the adapter was given, so pos maps
                        // directly to the tapped row.
                        JSONObject job = l_form_obj.get(pos);
                        Log.i("test_form",job.toString());
                        if (job != null) {
                            // Forms without the sfh_transmis key, or with it true, count as
                            // transmitted and need network to open; only a form whose sfh_transmis
                            // is false opens offline.
                            boolean form_transmis = true;

                            if ((job.has("sfh_transmis")) && (!job.getBoolean("sfh_transmis")))
                                form_transmis = false;

                            if ((!Misc.verifie_reseau(ListeFormActivity.this)) && (form_transmis)) {

                                AlertDialog.Builder builder = new AlertDialog.Builder(ListeFormActivity.this);
                                builder.setMessage(getResources().getString(R.string.TR_FORMS_8))
                                        .setCancelable(true)
                                        .setPositiveButton(getResources().getString(R.string.TR_OK), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.dismiss();
                                            }
                                        });
                                builder.create().show();

                            } else {
                                intent = new Intent(ListeFormActivity.this, FormulairesActivity.class);
                                // A missing sfh_ser throws JSONException, caught below, and
                                // nothing opens; optInt gives 0 for a missing sfh_sfo_p.
                                intent.putExtra("form", job.getInt("sfh_ser"));
                                intent.putExtra("formtype", job.optInt("sfh_sfo_p"));
                                // The extra depends only on the key being present: a form carrying
                                // sfh_transmis, whatever its value, gets transmis false.
                                if (job.has("sfh_transmis")) intent.putExtra("transmis", false);
                                else intent.putExtra("transmis", true);
                                startActivity(intent);
                            }
                        }
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            });

        }
        catch (JSONException e){
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_liste_form, menu);

        // The synchro item is hidden when form_nt.json is missing or holds an empty array; if the
        // file does not parse, the item stays visible.
        try {
            if (Data.existe("form_nt.json", ListeFormActivity.this)) {
                JSONArray form_nt = new JSONArray(Data.lire("form_nt.json", ListeFormActivity.this));
                if (!(form_nt.length() > 0)) {
                    menu.findItem(R.id.menu_synchro).setVisible(false);
                }
            }
            else {
                menu.findItem(R.id.menu_synchro).setVisible(false);
            }
        }
        catch (JSONException e){
            e.printStackTrace();
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        if (id == R.id.menu_accueil) {
            // CLEAR_TOP returns to the MainActivity already in the stack, removing the screens
            // above it.
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setClass(ListeFormActivity.this,MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        else if (id == R.id.menu_ajout) {
            startActivity(new Intent(ListeFormActivity.this,ListeFormTypeActivity.class));
            return true;
        }
        else if (id == R.id.menu_synchro) {

            // After confirmation, the progress dialog is shown before envoi_form_nt, which relies
            // on prog_dial being set.
            if (Misc.verifie_reseau(ListeFormActivity.this)) {

                AlertDialog.Builder builder = new AlertDialog.Builder(ListeFormActivity.this);
                builder.setMessage(getResources().getString(R.string.TR_FORMS_11))
                        .setCancelable(true)
                        .setPositiveButton(getResources().getString(R.string.TR_OUI), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                prog_dial = ProgressDialog.show(ListeFormActivity.this,getResources().getString(R.string.TR_FORMS_12),
                                        getResources().getString(R.string.TR_FORMS_13));
                                envoi_form_nt();
                            }
                        })
                        .setNegativeButton(getResources().getString(R.string.TR_NON), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                builder.create().show();

            } else {

                AlertDialog.Builder builder = new AlertDialog.Builder(ListeFormActivity.this);
                builder.setMessage(getResources().getString(R.string.TR_FORMS_10))
                        .setCancelable(true)
                        .setPositiveButton(getResources().getString(R.string.TR_OK), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                builder.create().show();

            }

            return true;
        }
        else if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * prog_dial is dismissed here only when there is nothing to send or the file does not parse;
     * otherwise a failed upload or syncFormResponse closes it.
     */
    private void envoi_form_nt(){

        try {
            if (Data.existe("form_nt.json", ListeFormActivity.this)) {
                JSONArray form_nt = new JSONArray(Data.lire("form_nt.json", ListeFormActivity.this));
                envoi_encours = form_nt;
                if (form_nt.length() > 0) {

                    for (int i = 0; i < form_nt.length(); i++) {

                        nb_envoi_encours++;
                        TransmTask transmTask = new TransmTask();
                        transmTask.context = ListeFormActivity.this;
                        transmTask.form = form_nt.getJSONObject(i);

                        // The thread pool executor runs the uploads in parallel rather than one
                        // after another on the default serial executor.
                        transmTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                    }

                }
                else prog_dial.dismiss();
            }
            else prog_dial.dismiss();
        }
        catch (JSONException e){
            e.printStackTrace();
            prog_dial.dismiss();
        }

    }

    /**
     * Posts one pending form as a JSON body, with authorization from Sync.creer_auth. The result
     * is the response body on HTTP 200, or null on any other code or an IOException.
     */
    class TransmTask extends AsyncTask<java.net.URL, Integer, String> {

        public Context context;
        public JSONObject form;

        @Override
        protected String doInBackground(java.net.URL... urls) {

            String result = null;
            HttpsURLConnection cnx = null;

            try {

                URL url = new URL(Constants.HOST + "/services/formulaires/transmission");
                cnx = (HttpsURLConnection) url.openConnection();

                cnx.setRequestProperty("Authorization", Sync.creer_auth(context));

                cnx.setRequestMethod("POST");
                cnx.setRequestProperty("Content-Type", "application/json");
                cnx.setDoInput(true);
                cnx.setDoOutput(true);
                // getOutputStream opens the connection itself, so the body is written before the
                // connect() call below, which then has no further effect.
                try (DataOutputStream dataOutputStream = new DataOutputStream(cnx.getOutputStream())) {
                    // The JSON text is sent as UTF-8, accented letters included.
                    dataOutputStream.write(form.toString().getBytes("UTF-8"));
                    dataOutputStream.flush();
                }
                cnx.connect();

                int response_code = cnx.getResponseCode();

                if (response_code == HttpsURLConnection.HTTP_OK) {
                    result = "";
                    try (BufferedReader reader = new BufferedReader(new InputStreamReader(cnx.getInputStream(), "UTF-8"))) {
                        String line;
                        while ((line = reader.readLine()) != null) {
                            result += line;
                        }
                    }
                } else {
                    // A non-200 code closes the progress dialog and shows TR_FORMS_14; the other
                    // tasks keep running, and this form stays pending.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            prog_dial.dismiss();
                            AlertDialog.Builder builder = new AlertDialog.Builder(ListeFormActivity.this);
                            builder.setMessage(getResources().getString(R.string.TR_FORMS_14))
                                    .setCancelable(true)
                                    .setPositiveButton(getResources().getString(R.string.TR_OK), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                        }
                                    });
                            builder.create().show();
                        }
                    });
                }
            } catch (IOException e) {
                // An IOException is only logged; result stays null, so the form stays pending.
                e.printStackTrace();
            } finally {
                if (cnx != null) cnx.disconnect();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            Log.i("retour", String.valueOf(result));
            nb_envoi_encours--;
            // a failed transmission keeps its form in the pending list
            if (result != null) {
                try {
                    JSONArray nv_env_encours = new JSONArray();
                    for (int i = 0; i < envoi_encours.length(); i++) {
                        JSONObject form = envoi_encours.getJSONObject(i);
                        // The response body is taken as the sfh_ser of the form that was accepted.
                        // Example: pending sfh_ser [5, 7] and result "5" leave [7].
                        if (form.getInt("sfh_ser") != Integer.valueOf(result)) {
                            nv_env_encours.put(form);
                        }
                    }
                    envoi_encours = nv_env_encours;
                }
                catch (JSONException e){
                    e.printStackTrace();
                }
            }
            // Only the last task to finish saves the list, so the file keeps just the forms that
            // were not accepted. Example: with 3 pending and 2 accepted, form_nt.json then holds 1
            // form and the sync refreshes the screen.
            if (nb_envoi_encours == 0) {
                try {
                    FileOutputStream fos = ListeFormActivity.this.openFileOutput("form_nt.json", MODE_PRIVATE);
                    Writer writer = new OutputStreamWriter(fos, "UTF-8");
                    writer.write(envoi_encours.toString());
                    writer.close();
                }
                catch (IOException e){
                    e.printStackTrace();
                }
                sync.form_med(context, ListeFormActivity.this);
            }

        }

    }

    /**
     * Fills one title line per form. Rows whose sfh_ser is null or absent are left as inflated or
     * as recycled from another row.
     */
    private class FormAdapter extends ArrayAdapter<JSONObject> {

        Context context;
        int id_layout;

        public FormAdapter(Context context, int id_layout, List<JSONObject> objects) {
            super(context, id_layout, objects);
            this.context = context;
            this.id_layout = id_layout;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            JSONObject job = getItem(position);

            if (convertView == null) {

                convertView = ((AppCompatActivity) context).getLayoutInflater().inflate(id_layout, parent, false);

            }

            if (!job.isNull("sfh_ser")) {

                try {
                    Format format = new Format();

                    // Example: the formatted sfh_date, three spaces and sfh_pat; the TR_FORMS_7
                    // suffix with sfh_pat as ID is added when the sfh_transmis key exists, and
                    // TR_FORMS_25 when sfh_complet is "N".
                    String result = format.format_isodatetime(job.getString("sfh_date")).concat("   "+ job.getString("sfh_pat"));
                    String result_complet = result;

                    if (job.has("sfh_transmis")) {
                        result_complet = result_complet.concat("  ( "+ListeFormActivity.this.getResources().getString(R.string.TR_FORMS_7)+" ID " + job.getString("sfh_pat") + " )");
                    }

                    if (job.has("sfh_complet")) {

                        if (job.getString("sfh_complet").contentEquals("N")) {
                            result_complet = result_complet.concat("  ( "+ListeFormActivity.this.getResources().getString(R.string.TR_FORMS_25)+" )");
                        }

                    }
                    TextView tv_l1_titre = (TextView) convertView.findViewById(R.id.tv_l1_titre);

                    tv_l1_titre.setText(result_complet);

                }
                catch (Exception e) {
                    // A missing sfh_date or sfh_pat is logged, and the row keeps its previous
                    // text.
                    e.printStackTrace();
                }

            }

            return convertView;

        }
    }
}
