package fr.syverio.amicare_s;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import controller.BoutonCust;
import controller.DocumentCtl;
import controller.MessageCtl;
import controller.SpecialiteCtl;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import me.leolin.shortcutbadger.ShortcutBadger;

import models.Message;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tools.Constants;
import tools.Data;
import tools.Misc;
import tools.Preferences;
import tools.Sync;
import tools.Version;

/**
 * Home screen. It builds the configurable button grid, shows unread markers for documents,
 * messages and chat, and handles the Sync and WAMP callbacks while in front.
 */
public class MainActivity extends Activity implements Sync.WampConnected,
        Sync.SyncDonneesGenResponse,
        Sync.SyncDocResponse,
        Sync.SyncMsgResponse, Sync.SyncUtilResponse, Sync.WampRecupListConv,
        Sync.WampRecupDerMsg, Sync.WampEcouteMsg, Sync.WampEcouteNouvDem,
        Sync.WampEcouteRepDem, Sync.WampEcouteFermCnx {

    private String type;
    /**
     * Marker views currently attached to the chat, document and message cells, or null when none
     * is shown.
     */
    private ImageView mark_notif, mark_doc, mark_msg;
    private RelativeLayout rl_chat, rl_doc, rl_msg;
    /**
     * Language last applied. verif_lang compares it with the default locale to detect a change.
     */
    private Locale locale = null;
    private ProgressDialog d_sync;
    private ProgressDialog prog_dial = null;
    private BroadcastReceiver br_gcm_rec;
    private Sync sync = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run before super.onCreate and setContentView so that the layout is inflated with
        // the chosen language. The default is "fr"; an empty stored value leaves the system locale
        // untouched and locale stays null.
        fixe_langue();
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);
        TextView tv_accueil_1 = (TextView) findViewById(R.id.tv_accueil_1);
        tv_accueil_1.setOnClickListener(tv_nom_app_listener);

        // on assigne les events des boutons && zones cliquables
        Button bouton_config = (Button) findViewById(R.id.bt_config);
        bouton_config.setOnClickListener(btn_param_listener);

        verif_version();
        checkin();

        // recup des preferences de connexion
        SharedPreferences settings_cnx = getSharedPreferences("prefs_cnx", MODE_PRIVATE);

        type = settings_cnx.getString("type", "");
        Log.i("TESTYPE", type);

        // on charge les prefs en fonction du type "M", "B" ou autre
        int ress_pref;
        // Any type other than "M" or "B", including an empty one, loads the generic button set.
        switch (type){
            case "M":
                ress_pref = R.raw.prefs_btns_med;
                break;
            case "B":
                ress_pref = R.raw.prefs_btns_branc;
                break;
            default:
                ress_pref = R.raw.prefs_btns_utils;
                break;
        }
        Preferences.recup_instance().prep_btn_pref(Preferences.ouvre_pref(ress_pref, getApplicationContext()), type);

        sync = new Sync();
        sync.infos_util(this, this);
        if (type.equals("M")) {
            sync.hosp_med(this);
            sync.annuaire_med(this);
            if (Misc.est_chine(this)){
                sync.infos_alertes(this);
            }
        }
        // au premier lancement on n'a rien dans le cache : on charge tout
        String der_date = "";
        String nom_fich = "";
        // Missing key counts as a first launch, so empty der_date and nom_fich are sent.
        Boolean premier_lancement = settings_cnx.getBoolean("prem_lancement", true);
        if (!premier_lancement) {
            SharedPreferences settings_last_date  = getSharedPreferences("pref_data", MODE_PRIVATE);
            der_date = settings_last_date.getString("der_date_data", "");
            nom_fich = settings_last_date.getString("nom_fich", "");
        }

        String android_id = Settings.Secure.getString(this.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        // Uses a separate Sync instance. When the previous date and file name are present, they
        // are sent from pref_data; syncDonneesGenResponse then reloads the in-memory data.
        new Sync().donnees_gen(this, this, der_date, android_id, 0, nom_fich);
        charge_mem_donnees();
    }

    private void charge_mem_donnees(){
        // Loading runs off the UI thread. The marker updates it triggers post their view work back
        // through runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
               DocumentCtl.charge_documents(MainActivity.this);
                MessageCtl.charge_messages(MainActivity.this);
                SpecialiteCtl.charge_specialites(MainActivity.this);
                verif_nvx_msg();
                verif_nvx_docs();
            }
        }).start();
    }

    public void fixe_langue(){
        SharedPreferences pref_notif = PreferenceManager.getDefaultSharedPreferences(this);
        String lang_t = pref_notif.getString("pref_langue", "fr");
        if (!lang_t.equals(""))
            {
                locale = new Locale(lang_t);
                Locale.setDefault(locale);
                Configuration config = new Configuration();
                config.locale = locale;
                getBaseContext().getResources().updateConfiguration(config, null);
            }
    }

    private void verif_version(){
        // verification si mise a jour application
        VersionTask appli_version_task = new VersionTask();
        appli_version_task.app = Constants.APP;
        appli_version_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    class VersionTask extends AsyncTask<URL, Integer, String> {
        public String app;

        protected String doInBackground(URL... urls) {
            String result = "";
            try {
                URL url = new URL(Constants.HOST + String.format("/services/app/%s/version", "AmiCareS"));
                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                con.setRequestMethod("GET");
                con.setDoInput(true);
                con.connect();
                final int status = con.getResponseCode();
                if (status == 200) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()));
                    String s;
                    while ((s = br.readLine()) != null) {
                        result += s;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Stays empty on a non-200 status or an IOException. JSONObject then throws in
            // onPostExecute, so no dialog is shown.
            return result;
        }

        @Override
        protected void onPostExecute(String result) {

            try {
                JSONObject json = new JSONObject(result);
                String version = json.getString("svm_version");
                PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                String pack_ver = packageInfo.versionName;

                // Any difference from the installed versionName, not only a newer one, offers the
                // update.
                if (!version.equals(pack_ver)){
                    SharedPreferences prefs_ver = getSharedPreferences("prefs_ver", MODE_PRIVATE);
                    boolean deja_notif = prefs_ver.getBoolean("deja_notif", false);

                    // Set by the "ok" button when the checkbox is ticked. Once set, the dialog is
                    // never shown again.
                    if (!deja_notif){
                        // The task can finish after the activity is closing. Showing a dialog on a
                        // finishing activity fails.
                        if (!isFinishing()){
                            // on affiche la dialog
                            Version_Dial dial = new Version_Dial(MainActivity.this);
                            dial.setTitle(R.string.TR_VERSION_4);
                            dial.show();
                        }

                    }

                }

            } catch (JSONException | PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

        }
    }

    // dialog d'info version

    public class Version_Dial extends Dialog implements android.view.View.OnClickListener {

        Context con;

        public Version_Dial(Context context) {
            super(context);
            con = context;
        }

        @Override
        protected void onCreate(Bundle saveInstanceState) {
            super.onCreate(saveInstanceState);

            // Sets the theme on the activity, not on the dialog.
            MainActivity.this.setTheme(R.style.AppTheme);

            View v = View.inflate(con, R.layout.version_dial, null);
            setContentView(v);

            // listeners
            Button button_download = (Button) findViewById(R.id.bt_download);
            button_download.setOnClickListener(this);

            Button button_ok = (Button) findViewById(R.id.bt_ok);
            button_ok.setOnClickListener(this);

        }

        @Override
        public void onClick(View v) {
            switch (v.getId()){

                case R.id.bt_download:
                    // on ferme la dialog on lance la MAJ
                    dismiss();
                    // Request code 1. The download starts either here or from
                    // onRequestPermissionsResult once WRITE_EXTERNAL_STORAGE is granted.
                    if (ActivityCompat.checkSelfPermission(MainActivity.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                        // We don't have permission so prompt the user
                        ActivityCompat.requestPermissions(
                                MainActivity.this,
                                new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                1
                        );
                        // on relance
                        ActivityCompat.requestPermissions(
                                MainActivity.this,
                                new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                1
                        );
                    } else
                    {
                        Version.init_download_version(MainActivity.this);
                    }


                    break;

                case R.id.bt_ok:
                    // on memorise le choix pour ne pas l'afficher la prochaine fois
                    CheckBox cb = (CheckBox) findViewById(R.id.cb_notshow);
                    if (cb.isChecked()){
                        // MODE_PRIVATE is 0, so this is the same "prefs_ver" file read in
                        // onPostExecute.
                        SharedPreferences.Editor settings = getSharedPreferences("prefs_ver", MODE_PRIVATE).edit();
                        settings.putBoolean("deja_notif", true);
                        settings.apply();
                    }

                    dismiss();

                    break;
            }
        }
    }

    public void verif_token(){
        SharedPreferences settings_cnx = getSharedPreferences("prefs_cnx", MODE_PRIVATE);
        Log.i(Constants.APP, "verif_token");
        if (settings_cnx.contains("fcm_token")){
            Log.i(Constants.APP, "fcm_token present");
            Log.i(Constants.APP, String.valueOf(settings_cnx.getInt("id_compte", 0)));
            Version.RegisterTask reg_task = new Version.RegisterTask();
            reg_task.type_op = "A";
            reg_task.regid = settings_cnx.getString("fcm_token", "");
            reg_task.type = "M";
            reg_task.ref = settings_cnx.getInt("id_compte", 0);
            reg_task.execute();
            // The flag is set as soon as the task starts, not when it completes. Registration is
            // resent on every resume while fcm_token is stored.
            SharedPreferences.Editor ed = settings_cnx.edit();
            ed.putBoolean("fcm_token_env", true);
            ed.apply();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        ShortcutBadger.removeCount(this);

        // Registering BroadcastReceiver
        LocalBroadcastManager.getInstance(this).registerReceiver(br_gcm_rec, new IntentFilter("registrationComplete"));
        // Order matters: verif_lang may restart the activity, and prepare_boutons must rebuild the
        // cells before verif_nvx_tchat and the sync callbacks attach markers to them.
        Constants.fixe_pays(this);
        choix_fond();
        verif_lang();

        aff_bienv();
        prepare_boutons();

        // Account type "M" resyncs appointments, events, documents and messages on every resume.
        // The documents and messages callbacks refresh their markers.
        if (type.equals("M")){
            sync.rdv_med(this);
            sync.event_med(this);
            sync.doc_med(this, this);
            sync.msg_med(this, this);
            if (Misc.est_chine(this)){
                sync.form_med(this);
                sync.form_type(this);
            }
        }

        // Connection a Wamp
        Sync.connect_wamp(this, this);

        // on arrete le chat service
        MainApp.getInstance().stopChatService();

        verif_nvx_tchat();
        verif_token();

    }

    @Override
    public void syncDocResponse(String result) {
        DocumentCtl.charge_documents(this);
        verif_nvx_docs();
    }

    @Override
    public void syncMsgResponse(String result) {
        MessageCtl.charge_messages(this);
        verif_nvx_msg();
    }

    @Override
    public void syncDonneesGenResponse(String result) {
        charge_mem_donnees();
    }

    /*
     *
     * Verification et affichage des documents et messages non lus
     *
     * */

    private void verif_nvx_docs(){
        // Can run on the background loader thread or from a Sync callback. The marker methods
        // handle the switch to the UI thread.
        if (DocumentCtl.recup_nonlu(this).size() > 0){
            aff_marqueur(rl_doc, "D");
        }
        else
            suppr_marqueur(rl_doc, "D");
    }

    private void verif_nvx_msg(){
        List<Message> lst_msg = MessageCtl.recup_nonlu(this);
        if (lst_msg.size() > 0){
            aff_marqueur(rl_msg, "M");
            // The launcher badge shows the unread message count. onResume clears it.
            ShortcutBadger.applyCount(getApplicationContext(), lst_msg.size());
        }
        else
            suppr_marqueur(rl_msg, "M");

    }


    private void aff_marqueur(final RelativeLayout rl, String type){
        Log.i("aff", "aff_marqueur");
        if (rl != null){
            Log.i("tt", "cond");
            if (type.equals("M")){
                // An earlier marker goes first, so that only one is shown.
                suppr_marqueur(rl, "M");
                mark_msg = new ImageView(this);
                // aff_marqueur is reached from the background thread in charge_mem_donnees, so
                // view changes are posted to the UI thread.
                runOnUiThread(new Runnable() {
                     public void run() {
                         // The null checks below exist because suppr_marqueur can set the field to
                         // null before this Runnable runs on the UI thread. The marker is only
                         // shown when Misc.est_connect is true.
                         if (Misc.est_connect(MainActivity.this)){
                             LinearLayout.LayoutParams lp_mark = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                             if (mark_msg != null){
                                 mark_msg.setImageResource(R.drawable.mask_notif);
                                 if (mark_msg != null)
                                     mark_msg.setAdjustViewBounds(true);
                             }
                             if (mark_msg != null)
                                 rl.removeView(mark_msg);
                             if (mark_msg != null && mark_msg.getParent() == null)
                                 rl.addView(mark_msg, lp_mark);
                         }
                     }
                 });
            }
            else if (type.equals("D")){
                suppr_marqueur(rl, "D");
                mark_doc = new ImageView(this);
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (Misc.est_connect(MainActivity.this)){
                            LinearLayout.LayoutParams lp_mark = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            if (mark_doc != null){
                                mark_doc.setImageResource(R.drawable.mask_notif);
                                if (mark_doc != null)
                                    mark_doc.setAdjustViewBounds(true);
                            }
                            if (mark_doc != null)
                                rl.removeView(mark_doc);
                            if (mark_doc != null && mark_doc.getParent() == null)
                                rl.addView(mark_doc, lp_mark);
                        }
                    }
                 });


            }
        }

    }

    private void suppr_marqueur(final RelativeLayout rl, String type){
        if (type.equals("M")){
                if (mark_msg != null){
                    if (rl != null){
                        // The marker itself: the field is null by the time this runs.
                        final ImageView mark = mark_msg;
                        runOnUiThread(new Runnable() {
                             public void run() {
                                 rl.removeView(mark);
                             }
                         });
                        mark_msg = null;
                    }
                }
            }
            else if (type.equals("D")){
                if (mark_doc != null){
                    if (rl != null){
                        final ImageView mark = mark_doc;
                        runOnUiThread(new Runnable() {
                            public void run() {
                                rl.removeView(mark);
                            }
                         });
                        mark_doc = null;
                    }
                }

            }

    }


    private void verif_lang(){
        // On verifie si la langue a change. Du coup on refait un dessin pour que la langue soit prise en compte
        if (locale != null){
            // Restarts when the default language changed while the activity was in the background,
            // for example after the settings screen. The first call with a null locale only
            // records the current language.
            if (!locale.getLanguage().equals(Locale.getDefault().getLanguage())){

                Configuration config1 = new Configuration();
                locale = new Locale(Locale.getDefault().getLanguage());
                Locale.setDefault(locale);
                config1.locale = locale;
                getBaseContext().getResources().updateConfiguration(config1, null);
                restartActivity();
            }

        }
        else
            locale = new Locale(Locale.getDefault().getLanguage());

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unegistering BroadcastReceiver
        LocalBroadcastManager.getInstance(this).unregisterReceiver(br_gcm_rec);

        // Mirrors onResume: subscriptions and markers are dropped, and the chat service takes over
        // WAMP events.
        Sync.wamp_unsub();
        suppr_marqueur(rl_doc, "D");
        suppr_marqueur(rl_msg, "M");

        // on relance le chat service
        MainApp.getInstance().startChatService();

    }

    @Override
    public void WampConnected() {
        // Drops earlier subscriptions first, because connect_wamp runs on every onResume and
        // subscriptions would otherwise pile up.
        Sync.wamp_unsub();
        Sync.wamp_recup_list_conv(this, this);
        Sync.wamp_ecoute_msg(this, this, this);
        Sync.wamp_recup_list_cnx(this, null);
        Sync.wamp_ecoute_nouv_dem(this, this, this);
        Sync.wamp_ecoute_rep_dem(this, this, this);
        Sync.wamp_ecoute_ferm_cnx(this, this, this);
    }

    @Override
    public void WampRecupListConv() {
        // Chained so that the last messages are fetched only after the conversation list has
        // arrived.
        Sync.wamp_recup_der_msg(this, this);
    }

    @Override
    public void WampRecupDerMsg() {
        // on the UI thread, where ajoute_mark_notif adds the marker at once
        runOnUiThread(new Runnable() {
            public void run() {
                verif_nvx_tchat();
            }
        });
    }

    private void verif_nvx_tchat(){
        // tchat traitement des dialogues non lus

        if (Data.existe("chat_dial.json", this)){
            try {
                JSONArray a_dial = new JSONArray(Data.lire("chat_dial.json", this));
                JSONObject o_dial = null;
                JSONArray a_msg;

                boolean aff_ico = false;

                if (a_dial.length() > 0){
                    SharedPreferences prefs = getSharedPreferences("prefs_cnx", MODE_PRIVATE);
                    int id_utilisateur = prefs.getInt("id_compte", 0);

                    loop_dial:
                    // (dialogues)
                    for (int i = 0; i < a_dial.length(); i++){
                        // dial recup
                        o_dial = a_dial.getJSONObject(i);
                        // on recup le dial
                        if (Data.existe(String.format("chat_dial_%d.json", o_dial.getInt("suc_ser")), this)){
                            a_msg = new JSONArray(Data.lire(String.format("chat_dial_%d.json", o_dial.getInt("suc_ser")), this));
                            // on recup le dernier message
                            JSONObject o_msg = a_msg.getJSONObject(a_msg.length() - 1);
                            int util_exp = o_msg.getInt("sda_util_exp");
                            String statut = o_msg.getString("sda_lu");
                            // si le message n'a pas ete lu
                            if (statut.equals("N")){
                                // si il a ete envoye par l'autre
                                if (util_exp != id_utilisateur){
                                    aff_ico = true;
                                    break loop_dial;
                                }
                            }
                        }
                    }
                    if (aff_ico)
                        ajoute_mark_notif();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // tchat de contact
        if (Data.existe("chat_cnx.json", this)){
            try {
                JSONArray a_demno = new JSONArray(Data.lire("chat_cnx.json", this));
                if (a_demno.length() > 0){
                    for (int i = 0; i < a_demno.length(); i++){
                        // org.json returns the text "null" for a JSON null, so this matches a
                        // contact request that has not been answered yet. The first one found adds
                        // the marker.
                        if (a_demno.getJSONObject(i).getString("suc_ddem_rep").equals("null")){
                            ajoute_mark_notif();
                            break;
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Needs rl_chat, so it is a no-op until prepare_boutons has built a chat cell.
     */
    protected void ajoute_mark_notif(){
        if (rl_chat != null){
            // The button's RelativeLayout holds two children, the icon and the label. A third
            // child means a marker is already present, so at most one chat marker is added.
            if (rl_chat.getChildCount() <= 2){
                mark_notif = new ImageView(MainActivity.this);
                runOnUiThread(new Runnable() {
                    public void run() {
                        LinearLayout.LayoutParams lp_mark = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        mark_notif.setImageResource(R.drawable.mask_notif);
                        mark_notif.setAdjustViewBounds(true);
                        rl_chat.addView(mark_notif, lp_mark);
                    }
                });
            }
        }
    }

    @Override
    public void syncUtilResponse(String data) {
        aff_bienv();
    }

    public void aff_bienv(){
        if (Data.existe("util_infos.json", MainActivity.this)) {
            try {
                JSONObject obj = new JSONObject(Data.lire("util_infos.json", MainActivity.this));
                JSONObject o_compte = obj.getJSONObject("compte");
                // Built from the "compte" object in util_infos.json. A missing file leaves the
                // existing text. A missing field throws, and the exception is caught.
                String message = getResources().getString(R.string.TR_BIENVENUE) + " " + o_compte.getString("cnu_pnom") + " " + o_compte.getString("cnu_nom");
                TextView tv_bienv_1 = (TextView) findViewById(R.id.tv_accueil_message);
                tv_bienv_1.setText(message);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void prepare_boutons(){
        // recup des boutons qu'on veut utiliser
        List<BoutonCust> btn_liste = new ArrayList<>();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        for (int i=0; i<Preferences.recup_instance().getBtnCust().size(); i++){
            BoutonCust btn_cust = Preferences.recup_instance().getBtnCust().get(i);
            if (prefs.getBoolean(btn_cust.nom_pref, btn_cust.val_def))
                btn_liste.add(btn_cust);
        }
        //  creation des LinearLayout de 3 boutons
        LinearLayout ll_line_temp = null;

        // Clears and sets margins for the three rows, used or not, so that no row keeps the
        // buttons or fillers of an earlier, longer grid.
        for (int i=0; i < 3; i++){ // boucle sur le nombre de lignes

            if (i == 0)
                ll_line_temp = (LinearLayout) findViewById(R.id.ll_line_1);
            else if (i == 1)
                ll_line_temp = (LinearLayout) findViewById(R.id.ll_line_2);
            else
                ll_line_temp = (LinearLayout) findViewById(R.id.ll_line_3);

            ll_line_temp.removeAllViews();
            RelativeLayout.LayoutParams params_line = (RelativeLayout.LayoutParams) ll_line_temp.getLayoutParams();

            if (i == 0)
                params_line.setMargins(0, 20, 0, 20);
            else if (i == 1)
                params_line.setMargins(0, 0, 0, 20);
            else
                params_line.setMargins(0, 0, 0, 0);

            ll_line_temp.setPadding(25, 0, 20, 0); // on met les limites en padding


        }

        // generation des relativelayout
        for (int i=0; i<btn_liste.size(); i++){

                RelativeLayout rl = new RelativeLayout(MainActivity.this);

                // Width 0 with weight 1 gives each cell an equal share of the row.
                // TableLayout.LayoutParams extends LinearLayout.LayoutParams, so it is accepted by
                // the LinearLayout rows.
                TableLayout.LayoutParams lp_rl = new TableLayout.LayoutParams(0, TableLayout.LayoutParams.WRAP_CONTENT, 1);
                lp_rl.setMargins(0, 0, 10, 0);
                // The row RelativeLayout takes id i and its icon takes id i + 190. The label's
                // ALIGN rules point at the icon id so that the text is drawn over the image.
                rl.setId(i);

                // on determine la ligne
                LinearLayout ll_test;
                if (i < 3)
                    ll_test = (LinearLayout) findViewById(R.id.ll_line_1);
                else if (i < 6)
                    ll_test = (LinearLayout) findViewById(R.id.ll_line_2);
                else
                    ll_test = (LinearLayout) findViewById(R.id.ll_line_3);

                ll_test.addView(rl,lp_rl);

                // 1er enfant icone
                ImageView img_temp = new ImageView(MainActivity.this);
                LinearLayout.LayoutParams lp_img_temp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                img_temp.setId(i + 190);
                // 2e enfant texte
                TextView tv_temp = new TextView(MainActivity.this);
                RelativeLayout.LayoutParams lp_tv_temp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp_tv_temp.addRule(RelativeLayout.ALIGN_BOTTOM, img_temp.getId());
                lp_tv_temp.addRule(RelativeLayout.ALIGN_TOP, img_temp.getId());
                lp_tv_temp.addRule(RelativeLayout.ALIGN_RIGHT, img_temp.getId());
                lp_tv_temp.addRule(RelativeLayout.ALIGN_LEFT, img_temp.getId());
                lp_tv_temp.setMargins(1, 1, 1, 1);
                tv_temp.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
                tv_temp.setTextColor(ContextCompat.getColor(this, R.color.blanc));
                tv_temp.setTextSize(15);
                // 3e element
                // Creation du bouton

                BoutonCust btn_cust = btn_liste.get(i);

                // Even positions use image_1 and odd positions use image_2.
                if (i % 2 == 0)
                    img_temp.setImageResource(getResources().getIdentifier(btn_cust.image_1, "drawable", getPackageName()));
                else
                    img_temp.setImageResource(getResources().getIdentifier(btn_cust.image_2, "drawable", getPackageName()));


                // btn_cust.texte and the image names must match existing resources. getIdentifier
                // returns 0 when none matches.
                tv_temp.setText(getResources().getIdentifier(btn_cust.texte, "string", getPackageName()));
                img_temp.setOnClickListener(new BtnClickListener(btn_cust.nom));

                img_temp.setAdjustViewBounds(true);
                rl.addView(img_temp, lp_img_temp);
                rl.addView(tv_temp, lp_tv_temp);

                // rl_chat, rl_doc and rl_msg are reassigned on every rebuild, so markers always
                // attach to the current views. They stay null when the matching button is
                // disabled, and the marker methods then do nothing.
                if (btn_cust.nom.contentEquals("chat"))
                    rl_chat = rl;


                if (btn_cust.nom.contentEquals("mes documents"))
                    rl_doc = rl;
                // The messages cell is matched against the localized TR_MESSAGES text, ignoring
                // case, not against a fixed name.
                if (btn_cust.nom.toUpperCase().contentEquals(getResources().getString(R.string.TR_MESSAGES).toUpperCase()))
                    rl_msg = rl;

        }

        // on rajoute les rl manquants si necessaire
        if ((btn_liste.size() % 3) != 0){
            if (btn_liste.size() <= 1){
                ajout_bouton_vide(R.id.ll_line_1);
            }
            if (btn_liste.size() <= 2){
                ajout_bouton_vide(R.id.ll_line_1);
            }
            if (btn_liste.size() <= 4){
                ajout_bouton_vide(R.id.ll_line_2);
            }
            if (btn_liste.size() <= 5){
                ajout_bouton_vide(R.id.ll_line_2);
            }
            if (btn_liste.size() <= 7){
                ajout_bouton_vide(R.id.ll_line_3);
            }
            if (btn_liste.size() <= 8){
                ajout_bouton_vide(R.id.ll_line_3);
            }

        }
    }

    private void ajout_bouton_vide(int lin_id){

        RelativeLayout rl2 = new RelativeLayout(MainActivity.this);

        TableLayout.LayoutParams lp_rl2 = new TableLayout.LayoutParams(0, TableLayout.LayoutParams.WRAP_CONTENT, 1);
        lp_rl2.setMargins(0, 0, 10, 0);
        // INVISIBLE, not GONE, so that the filler still takes its weighted share of the row.
        rl2.setVisibility(View.INVISIBLE);
        // premier element (image)
        ImageView img_temp2 = new ImageView(MainActivity.this);
        LinearLayout.LayoutParams lp_img_temp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        LinearLayout ll = ((LinearLayout) findViewById(lin_id));
        ll.addView(rl2, lp_rl2);
        rl2.addView(img_temp2,lp_img_temp2);
    }


    private void choix_fond(){
        SharedPreferences prefs_cnx = getSharedPreferences("prefs_cnx", MODE_PRIVATE);
        int serv_cnx = prefs_cnx.getInt("serveur", Constants.CODE_CHINA);
        // on regarde si on est en chine
        if (serv_cnx == Constants.CODE_CHINA){
            RelativeLayout rl = (RelativeLayout) findViewById(R.id.rl_accueil);
            rl.setBackgroundResource(R.drawable.fond_base_chine);
        }
    }


    /*
     *
     * 	Listeners de l'activity
     *
     * */

    private View.OnClickListener tv_nom_app_listener = new View.OnClickListener() {
        private int nb_click = 0;

        @Override
        public void onClick(View v) {
            nb_click++;
            // Five taps toggle Constants.DEMO and reset the counter. The counter lives as long as
            // this listener, not across restarts.
            if (nb_click == 5) {
                if (Constants.DEMO){
                    Toast.makeText(MainActivity.this, R.string.TR_MAIN_2, Toast.LENGTH_LONG).show();
                    Constants.DEMO = false;
                    nb_click = 0;
                }
                else {
                    Toast.makeText(MainActivity.this, R.string.TR_MAIN_1, Toast.LENGTH_LONG).show();
                    Constants.DEMO = true;
                    nb_click = 0;
                }
            }
        }
    };

    private View.OnClickListener btn_param_listener = new View.OnClickListener(){

        @Override
        public void onClick(View v) {
            Intent i_param = new Intent(MainActivity.this, ParamActivity.class);
            startActivity(i_param);
        }

    };

    // listener des boutons de l'activite

    public class BtnClickListener implements Button.OnClickListener {

        String type = null;

        public BtnClickListener(String t){
            super();
            this.type = t;
        }

        @Override
        public void onClick(View v) {
            if (type.contentEquals("qrcode")){
                Intent i_qrcode = new Intent(MainActivity.this, QRCodeReaderActivity.class);
                startActivity(i_qrcode);
            }
            else if (type.contentEquals("rdv")){
                Intent i_rdv = new Intent(MainActivity.this, AgendaActivity.class);
                startActivity(i_rdv);
            }
            else if (type.contentEquals("chat")){
                // Opening the chat clears its marker. Names with no matching branch do nothing.
                if (mark_notif != null){
                    rl_chat.removeView(mark_notif);
                    mark_notif = null;
                }
                Intent i_chat = new Intent(MainActivity.this, ChatActivity.class);
                startActivity(i_chat);
            }
            else if (type.contentEquals("annuaire")){
                Intent i_annuaire = new Intent(MainActivity.this, AnnuaireActivity.class);
                startActivity(i_annuaire);
            }
            else if (type.contentEquals("mes documents")){
                Intent i_mesdoc = new Intent(MainActivity.this, DocListeActivity.class);
                startActivity(i_mesdoc);
            }
            else if (type.contentEquals("messages")){
                Intent i_messages = new Intent(MainActivity.this, MsgListeActivity.class);
                startActivity(i_messages);
            }
            else if (type.contentEquals("profil")){
                Intent i_profil = new Intent(MainActivity.this, ProfilActivity.class);
                startActivity(i_profil);
            }
            else if (type.equals("beacons")){
                Intent i_beacons = new Intent(MainActivity.this, BeaconFinderActivity.class);
                startActivity(i_beacons);
            }
            else if (type.equals("photoid")){
                Intent i_photo_id = new Intent(MainActivity.this, PhotoIDActivity.class);
                startActivity(i_photo_id);
            }
            else if (type.equals("videos")){
                Intent i_videos = new Intent(MainActivity.this, VideosActivity.class);
                startActivity(i_videos);
            }
            else if (type.equals("formulaires")){
                Intent i_quest = new Intent(MainActivity.this, ListeFormActivity.class);
                startActivity(i_quest);

            }
            else if (type.equals("photodp")){
                Intent i_photo_dp = new Intent(MainActivity.this, PhotoDPActivity.class);
                startActivity(i_photo_dp);
            }
            else if (type.contentEquals("branc_task")){
                Intent i_branc_task = new Intent(MainActivity.this, BrancTaskActivity.class);
                startActivity(i_branc_task);
            }
            else if (type.contentEquals("branc_pool")){
                Intent i_branc_pool = new Intent(MainActivity.this, BrancPoolActivity.class);
                startActivity(i_branc_pool);
            }
            else if (type.equals("alertes")){
                Intent i_alertes = new Intent(MainActivity.this, AlertesActivity.class);
                startActivity(i_alertes);
            }

        }
    }



    /*
     *
     * 	Tchat
     *
     * */

    @Override
    public void WampEcouteNouvDem(JSONObject args) {

        Log.i("AMICARE", "demande recue main");
        try {
            JSONObject o_msg = args;
            boolean exist_dial = false;
            if (Data.existe("chat_dial.json", this)){
                try {
                    JSONArray a_dial = new JSONArray(Data.lire("chat_dial.json", this));
                    if (a_dial.length() > 0){
                        for (int i = 0; i < a_dial.length(); i++){
                            JSONObject o_dial = a_dial.getJSONObject(i);
                            // A dialog matches in either direction between the two users. When it
                            // also has a suc_ddem_rep longer than one character, no notification
                            // is raised.
                            if (((o_dial.getInt("suc_ref") == o_msg.getInt("id_util") && o_dial.getInt("suc_ref_autre") == o_msg.getInt("id_util_inv")) || (o_dial.getInt("suc_ref") == o_msg.getInt("id_util_inv") && o_dial.getInt("suc_ref_autre") == o_msg.getInt("id_util")))){
                                if (o_dial.getString("suc_ddem_rep").length() > 1){ // dial existe
                                    exist_dial = true;
                                }
                            }
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            else { // c'est donc le premier
                exist_dial = false;
            }

            if (!exist_dial){ // aucun dialogue existant avec cette personne

                    // NOTIFICATION
                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(MainActivity.this)
                            .setAutoCancel(true)
                            .setSmallIcon(R.drawable.ic_launcher_notif)
                            .setContentTitle(getResources().getString(R.string.TR_LISTE_CHAT_12));

                // Creates an explicit intent for an Activity in your app
                Intent resultIntent = new Intent(this, ChatActivity.class);
                resultIntent.putExtra("contact", true);
                PendingIntent resultPendingIntent =
                        PendingIntent.getActivity(
                                this,
                                0,
                                resultIntent,
                                PendingIntent.FLAG_UPDATE_CURRENT
                        );
                mBuilder.setContentIntent(resultPendingIntent);
                // The same notification id replaces the earlier notification for that user instead
                // of stacking a new one.
                int mNotificationId = o_msg.getInt("id_util") + 11;
                // Gets an instance of the NotificationManager service
                NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

                // cree un chanel pour la nouvelle version d'android
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    String channelId = "notify_001";
                    NotificationChannel channel = new NotificationChannel(channelId,
                            "AmiCare",
                            NotificationManager.IMPORTANCE_DEFAULT);
                    mNotifyMgr.createNotificationChannel(channel);
                }

                mBuilder.setChannelId("notify_001");

                // Builds the notification and issues it.
                mNotifyMgr.notify(mNotificationId, mBuilder.build());

                ajoute_mark_notif();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // fonction de fermeture de conversation
    @Override
    public void WampEcouteFermCnx(JSONObject args) {
        // silencieux ici

        Log.i("AMICARE", "fermeture de conversation. Silencieuse ici donc.");
    }

    @Override
    public void WampEcouteRepDem(JSONObject args) {
        Log.i("AMICARE", "reponse recue main");
        try {
            JSONObject o_dial = args;

            // NOTIFICATION
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                    .setAutoCancel(true)
                    .setSmallIcon(R.drawable.ic_launcher_notif)
                    .setContentTitle(getResources().getString(R.string.TR_LISTE_CHAT_6));

            // Creates an explicit intent for an Activity in your app
            Intent resultIntent = new Intent(this, ChatActivity.class);
            PendingIntent resultPendingIntent =
                    PendingIntent.getActivity(
                            this,
                            0,
                            resultIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT
                    );
            mBuilder.setContentIntent(resultPendingIntent);
            // Keyed on id_conv, so a later reply for the same conversation replaces the earlier
            // notification.
            int mNotificationId = o_dial.getInt("id_conv") + 11;

            // Gets an instance of the NotificationManager service
            NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            // cree un chanel pour la nouvelle version d'android
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String channelId = "notify_001";
                NotificationChannel channel = new NotificationChannel(channelId,
                        "AmiCare",
                        NotificationManager.IMPORTANCE_DEFAULT);
                mNotifyMgr.createNotificationChannel(channel);
            }

            mBuilder.setChannelId("notify_001");

            // Builds the notification and issues it.
            mNotifyMgr.notify(mNotificationId, mBuilder.build());

            ajoute_mark_notif();


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /*
     * Fonction qui affiche la notification
     *
     * */

    public void aff_tchat(JSONObject args_msg){
        // on recherche le dialogue auquel appartient le message
        try{
            JSONArray a_dial = new JSONArray(Data.lire("chat_dial.json", this));
            JSONObject o_dial = null;
            // If several dialogs share the same suc_ser, the last one wins. No notification is
            // raised when none matches, but the chat marker is still added.
            for (int i = 0; i < a_dial.length(); i++){
                    if (a_dial.getJSONObject(i).getInt("suc_ser") == args_msg.getInt("sda_suc"))
                        o_dial = a_dial.getJSONObject(i);
            }
            if (o_dial != null){
                // NOTIFICATION
                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                        .setAutoCancel(true)
                        .setSmallIcon(R.drawable.ic_launcher_notif)
                        .setContentTitle(args_msg.getString("sda_pseudo"))
                        .setContentText(args_msg.getString("sda_mess"));


                // Creates an explicit intent for an Activity in your app
                Intent resultIntent = new Intent(this, DetailsChatActivity.class);
                resultIntent.putExtra("dialogue", o_dial.toString());
                PendingIntent resultPendingIntent =
                        PendingIntent.getActivity(
                                this,
                                0,
                                resultIntent,
                                PendingIntent.FLAG_UPDATE_CURRENT
                        );

                mBuilder.setContentIntent(resultPendingIntent);
                // Keyed on the dialog serial, so each new message replaces the previous
                // notification of the same dialog.
                int mNotificationId = args_msg.getInt("sda_suc");

                // Gets an instance of the NotificationManager service
                NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

                // cree un chanel pour la nouvelle version d'android
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    String channelId = "notify_001";
                    NotificationChannel channel = new NotificationChannel(channelId,
                            "AmiCare",
                            NotificationManager.IMPORTANCE_DEFAULT);
                    mNotifyMgr.createNotificationChannel(channel);
                }

                mBuilder.setChannelId("notify_001");

                // Builds the notification and issues it.
                mNotifyMgr.notify(mNotificationId, mBuilder.build());
            }
            ajoute_mark_notif();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void WampEcouteMsg(JSONObject args_msg) {

        aff_tchat(args_msg);

    }


    // Restart the activity
    private void restartActivity() {
        // Reuses the launching intent, so any extras survive the restart.
        Intent mIntent = getIntent();
        startActivity(mIntent);
        finish();
    }

    // permissions
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            @NonNull String[] permissions,
            @NonNull int[] grantResults) {
        // Only the first result and the write permission are checked. The request code is not
        // checked.
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                            Version.init_download_version(this);
        }
    }


    // checkin sur le serveur
    private void checkin()
    {
        // checkin
        if (Misc.verifie_reseau(this))
        {
            // No check-in without network or without a connected account.
            if (!Misc.est_connect(this)){
                return;
            }
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.FRANCE);

            // today's date
            Date date = new Date();
            String last_checkin = prefs.getString("last_checkin", null);
            if (last_checkin == null){ // jamais fait de checkin
                send_checkin(sdf.format(date));
            }
            else {
                // At most one check-in per calendar day. The yyyyMMdd string is compared as text,
                // with Locale.FRANCE keeping the digits fixed.
                if (!last_checkin.equals(sdf.format(date))){ // on ne fait qu'un seul checkin par jour
                    send_checkin(sdf.format(date));
                }
            }

        }
    }

    private void send_checkin(String date)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor ed = prefs.edit();
        // The date is stored before the request is sent, so a failed check-in is not retried the
        // same day.
        ed.putString("last_checkin", date);
        ed.apply();

        CheckInTask checkin_task = new CheckInTask();
        checkin_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public class CheckInTask extends AsyncTask<URL, Integer, String> {
        protected String doInBackground(URL... urls) {
            String result = null;

            try {
                URL url = new URL(Constants.HOST + "/services/medecin/checkin");
                HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
                String auth = Misc.recup_userpass(MainActivity.this);
                // NO_WRAP keeps the Base64 value on one line, as a header value requires. The
                // credentials are encoded with the default charset.
                con.setRequestProperty("Authorization", "Basic " + new String(Base64.encode(auth.getBytes(), Base64.NO_WRAP)));
                con.setRequestMethod("POST");
                con.setDoInput(true);
                con.setDoOutput(true);
                con.connect();
                try {
                    final int status = con.getResponseCode();
                    if (status == 200) {
                        BufferedInputStream in = new BufferedInputStream(con.getInputStream());
                        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                        result = "";
                        String s;
                        while ((s = reader.readLine()) != null) {
                            result += s;
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

                con.disconnect();

            } catch (IOException e) {
                e.printStackTrace();
            }

            // null unless the server answered 200.
            return result;
        }
    }


}
