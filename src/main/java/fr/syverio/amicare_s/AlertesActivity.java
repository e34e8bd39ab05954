package fr.syverio.amicare_s;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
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
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import models.Alerte;

import org.json.JSONException;
import org.json.JSONObject;

import tools.Constants;
import tools.Cust_Dial;
import tools.Data;
import tools.Misc;
import tools.Sync;
import tools.VideAdapter;

/**
 * Liste les types d'alerte de alertes_infos.json (un tableau d'Alerte, trié par nom) ; un appui
 * sur l'un d'eux, confirmé, l'envoie par POST WS_ALERTE.
 */
public class AlertesActivity extends AppCompatActivity {

    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alertes);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.TR_ALERTES_0);
        }

        listView = findViewById(R.id.list_alertes);
        aff_alertes();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fixe le pays suivant les préférences utilisateurs
        Constants.fixe_pays(this);
    }

    //affichage des types d'alerte
    private void aff_alertes() {
        List<Alerte> liste_alertes = new ArrayList<>();

        if (Data.existe(Constants.FILE_ALT_INFOS, this)) {
            try {
                ObjectMapper mapper = new ObjectMapper();
                liste_alertes = new ArrayList<>(Arrays.asList(mapper.readValue(Data.lire(Constants.FILE_ALT_INFOS, this), Alerte[].class)));
                Collections.sort(liste_alertes, new Alerte.AlphaComparator());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (liste_alertes.size() > 0) {
            listView.setAdapter(new AlerteAdapter(this, R.layout.cust_liste_layout_1, liste_alertes));
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                    confirme_alerte((Alerte) a.getItemAtPosition(position));
                }
            });
        } else {
            ArrayList<String> al = new ArrayList<String>();
            al.add(getResources().getString(R.string.TR_ALERTES_1));
            listView.setAdapter(new VideAdapter(this, R.layout.cust_liste_layout_vide, al));
            listView.setOnItemClickListener(null);
        }
    }

    //demande de confirmation avant l'envoi
    private void confirme_alerte(final Alerte alerte) {
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.TR_ALERTES_2, alerte.sly_nom))
                .setPositiveButton(R.string.TR_OUI, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (Misc.verifie_reseau(AlertesActivity.this)) {
                            EnvAlerteTask envAlerteTask = new EnvAlerteTask();
                            envAlerteTask.alerte = alerte;
                            envAlerteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            new Cust_Dial().aff_dial(AlertesActivity.this, R.string.TR_LAUNCH_6, R.string.TR_LAUNCH_7, R.string.TR_OK);
                        }
                    }
                })
                .setNegativeButton(R.string.TR_NON, null)
                .show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_alertes, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.menu_accueil) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setClass(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return true;
        }

        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private class AlerteAdapter extends ArrayAdapter<Alerte> {
        Context context;
        int id_layout;

        public AlerteAdapter(Context context, int layoutResourceId, List<Alerte> listeAlert) {
            super(context, layoutResourceId, listeAlert);
            this.context = context;
            this.id_layout = layoutResourceId;
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            Alerte alerte = getItem(position);
            View row = convertView;

            if (row == null) {
                LayoutInflater inflater = ((AppCompatActivity) context).getLayoutInflater();
                row = inflater.inflate(id_layout, parent, false);
            }

            ((TextView) row.findViewById(R.id.tv_l1_titre)).setText(alerte.sly_nom);
            ((TextView) row.findViewById(R.id.tv_l1_contenu)).setText(alerte.sly_comm != null ? alerte.sly_comm : "");

            return row;
        }
    }

    /**
     * Envoie l'alerte choisie par l'API "alertes" : {id_util, type, sly_ser, sly_hosp}. Rend le
     * code HTTP (0 après une erreur d'E/S) ; un 401 relance l'application.
     */
    class EnvAlerteTask extends AsyncTask<URL, Integer, Integer> {
        private Alerte alerte;
        private Dialog p_dial;

        @Override
        protected void onPreExecute() {
            p_dial = new Cust_Dial().aff_prog_dial(AlertesActivity.this, R.string.TR_CHARGEMENT);
        }

        protected Integer doInBackground(URL... urls) {
            int code = 0;

            try {
                URL url = new URL(Constants.HOST + Constants.WS_ALERTE);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestProperty("Authorization", Sync.creer_auth(AlertesActivity.this));
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                urlConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");

                SharedPreferences prefs = getSharedPreferences("prefs_cnx", Context.MODE_PRIVATE);
                JSONObject jsonObj = new JSONObject();
                jsonObj.put("id_util", Misc.recup_id_med(AlertesActivity.this));
                jsonObj.put("type", prefs.getString("type", ""));
                jsonObj.put("sly_ser", alerte.sly_ser);
                jsonObj.put("sly_hosp", alerte.sly_hosp);
                Log.i("ALERTE", jsonObj.toString());

                OutputStream os = urlConnection.getOutputStream();
                os.write(jsonObj.toString().getBytes("UTF-8"));
                os.close();

                code = urlConnection.getResponseCode();
                if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    Sync.reinit_app(AlertesActivity.this);
                }
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }

            return code;
        }

        protected void onPostExecute(Integer code) {
            p_dial.dismiss();

            if (code == HttpURLConnection.HTTP_OK) {
                new Cust_Dial().aff_dial(AlertesActivity.this, R.string.TR_ENVOYE, R.string.TR_ALERTES_3, R.string.TR_OK);
            } else {
                new Cust_Dial().aff_dial(AlertesActivity.this, R.string.TR_ERREUR, R.string.TR_ERR_MSG, R.string.TR_OK);
            }
        }
    }
}
