package fr.syverio.amicare_s;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tools.Constants;
import tools.Data;
import tools.Misc;

/**
 * L'activité WebView s'occupant d'afficher puis d'envoyer les infos du formulaire biométrie
 */
public class FormulairesActivity extends AppCompatActivity {

    WebView webView;


    private final String FORM_URL = "/form/%d/biom.php";
    private final String FORM_FILE = "biom_form_en.php";
    private final String FORM_FILE_ZH = "biom_form_zh.php";
    private ProgressDialog charge_dial;
    private String param_type;
    private int id_hosp;

    /**
     * Le callback appelé par la dialog de confirmation de retour. "Oui" redirige vers la liste des formulaires, "Non" ferme la dialog.
     */
    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which){
                case DialogInterface.BUTTON_POSITIVE:
                    //Oui, on retourne a la liste des form
                    Intent i = new Intent(Intent.ACTION_MAIN);
                    i.setClass(FormulairesActivity.this, ListeFormActivity.class);
                    // CLEAR_TOP returns to the existing list screen and drops the activities above
                    // it. finish() also closes this form.
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                    FormulairesActivity.this.finish();
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    dialog.dismiss();
                    break;
            }
        }
    };

    /**
     * Appelé à la création de l'activité, détermine avec l'intent passé en param les actions à faire.
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_formulaires);

        //On reçoit l'intent
        Intent intent = getIntent();

        //On set la webview
        webView = findViewById(R.id.wv_form);
        webView.setWebChromeClient(new WebChromeClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setSupportMultipleWindows(true);

        id_hosp = recup_hosp_med();

        // transmis stays true unless the caller opens an existing form and passes transmis=false.
        // That form is then always loaded from the local file, even with network.
        boolean transmis = true;

        //Gestion du param
        if(intent.hasExtra("form")){
            //On veut charger, on verifie si on est en ligne ou pas avant
            transmis = intent.getBooleanExtra("transmis", true);
        }

        param_type = "";
        if(intent.hasExtra("formtype")){
            // When formtype is given, it is forwarded to the page as form_type=N. Otherwise the
            // parameter is empty.
            param_type = "form_type=" + intent.getIntExtra("formtype", 0);
        }

        // The server version is used only when there is network and the form is not pending local
        // transmission.
        if(Misc.verifie_reseau(this) && transmis){
            charge_dial = ProgressDialog.show(this, "", getResources().getString(R.string.TR_FORMS_23));
            //En ligne : on charge un formulaire existant ou on en crée un
            if(intent.hasExtra("form")){
                 // Example: HOST + "/form/3/biom.php?id_form=12&form_type=2". Without formtype,
                 // the URL ends with "&".
                 webView.loadUrl(Constants.HOST + String.format(FORM_URL, id_hosp) + "?id_form="  + intent.getIntExtra("form", 0) + "&" + param_type);
            }else{
                //On veut créer un form on doit donc d'abord appeler le webservice pour l'initialiser
                int compte_em = getSharedPreferences("prefs_cnx", MODE_PRIVATE).getInt("id_compte", 0); /**Récupération de l'id du user connecté**/
                String app = intent.getStringExtra("pat");
                CreerFormTask aff_form = new CreerFormTask();
                aff_form.emet = compte_em;
                aff_form.pat = app;
                aff_form.form_type = intent.getIntExtra("formtype", 0);
                aff_form.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

            // The client is set after loadUrl but before the page can finish, so the dialog is
            // dismissed when loading ends.
            webView.setWebViewClient(new WebViewClient(){
                @Override
                public void onPageFinished(WebView view, String url) {
                    charge_dial.dismiss();
                }
            });
            // The page reaches submit, back, change_lang and getFileContents as window.app.
            webView.addJavascriptInterface(new WebViewJavaScriptInterface(this), "app");
            // Each online opening refreshes both offline copies, so the local form files follow
            // the server version.
            recup_form(); //On recupere les fichiers de formulaire

        }else{
            //On charge depuis notre fichier
            if(intent.hasExtra("form")){
                // 2 selects the English file.
                charge_off_form(intent.getIntExtra("form", -1), Constants.LANG_EN);
            }else{
                charge_off_form(-1, Constants.LANG_EN);
            }
        }


    }

    /**
     * Permets de définir l'hopital courant du médecin, en regardant dans un fichier json.
     * @return Un int représentant un id d'hopitial.
     */
    public int recup_hosp_med(){
        //On cherche dans med_hosp.json

        JSONArray fer;
        try {
            // Only the first entry's smh_hosp is used. The method returns 0 if the file content is
            // not a JSON array with that field.
            fer = new JSONArray(Data.lire("med_hosp.json", this));
            JSONObject fa = fer.getJSONObject(0);
            return fa.getInt("smh_hosp");
        }catch (JSONException je){
            je.printStackTrace();
        }

        return 0;
    }

    /**
     * On charge une fiche formulaire hors ligne, depuis nos fichiers, en esperant que ca marche
     * @param form_serial
     * @param langue 3 pour le chinois, sinon l'anglais
     */
    private void charge_off_form(int form_serial, int langue){
        String app = "";
        BufferedReader app2 = null;
        FileInputStream istream;

        JSONObject form_a_repr = null;

        try {
            Log.i("form to load", String.valueOf(form_serial));
            // -1 means a new form, so no saved entry is searched for.
            if(form_serial != -1){
                if(Data.existe("form_nt.json", this)){
                    JSONArray fer = new JSONArray(Data.lire("form_nt.json", this));
                    if(fer.length() > 0){
                        for(int i = 0; i < fer.length(); i++){
                            JSONObject fa = fer.getJSONObject(i);
                            if(fa.getInt("sfh_ser") == form_serial){
                                form_a_repr = fa;
                            }
                        }
                    }
                }
            }

            //On ouvre le formulaire en fonction de la langue
            if(langue == Constants.LANG_ZH){
                istream = new FileInputStream(getFilesDir() + "/" + FORM_FILE_ZH);
                app2 = new BufferedReader(new InputStreamReader(istream, "utf8"), 8192);
            }else{
                istream = new FileInputStream(getFilesDir() + "/" + FORM_FILE);
                app2 = new BufferedReader(new InputStreamReader(istream, "utf8"), 8192);
            }

            String line;
            // readLine drops line breaks, so the lines are joined without separators.
            while ( (line = app2.readLine()) != null) {app += line;}
            app2.close();

            // A new dialog is shown on each reload and replaces the previous reference.
            charge_dial = ProgressDialog.show(this, "", getResources().getString(R.string.TR_FORMS_23));
            webView.loadData(app, "text/html; charset=UTF-8", null);

            final JSONObject form_a_repr2 = form_a_repr;

            webView.setWebViewClient(new WebViewClient(){
                @Override
                public void onPageFinished(WebView view, String url) {
                    charge_dial.dismiss();
                    // This runs in onPageFinished because the page's functions exist only once it
                    // has loaded. Offline mode is set before any data is pushed in.
                    webView.loadUrl("javascript:set_horsligne(1)");

                    if(form_a_repr2 != null){
                        try {
                            // sfh_content is the JSON that submit stored, so the page receives
                            // exactly what it sent.
                            webView.loadUrl("javascript:charge_donnees(" + jsString(form_a_repr2.getJSONObject("sfh_content").toString()) + ")");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    //On remplit l'émetteur et le patient
                    int compte_em = getSharedPreferences("prefs_cnx", MODE_PRIVATE).getInt("id_compte", 0); /**Récupération de l'id du user connecté**/
                    // compte_em is an int, so it needs no escaping inside the quotes. It is 0 when
                    // no account id is stored.
                    webView.loadUrl("javascript:aj_emet(\'" + compte_em + "\')");

                    if(FormulairesActivity.this.getIntent().hasExtra("pat")){
                        String internal_id = FormulairesActivity.this.getIntent().getStringExtra("pat");
                        webView.loadUrl("javascript:aj_pat(" + jsString(internal_id) + ");");
                    }
                }
            });
            webView.addJavascriptInterface(new WebViewJavaScriptInterface(this), "app");

        }catch (JSONException jse){jse.printStackTrace();} catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Transforme une chaine en litteral de chaine javascript, utilisable dans une url javascript:.
     * @param value La chaine a transformer.
     * @return Le litteral javascript entre guillemets.
     */
    private static String jsString(String value) {
        return JSONObject.quote(value).replace("%", "\\u0025");
    }

    /**
     * Gère l'appuie sur le bouton physique Back.
     */
    @Override
    public void onBackPressed() {
        aff_warning_ret();
    }

    /**
     * Gère l'appuie sur le bouton physique Back.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The repeat count of 0 means holding Back opens a single dialog. Returning true consumes
        // the key, so onBackPressed is not also triggered by it.
        if (Integer.parseInt(android.os.Build.VERSION.SDK) > 5
                && keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            aff_warning_ret();
            return true;
            //On veut affichier un !!! On sort du formulaire sans enregistrer !!!
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Affiche une pop up de confirmation de retour à la liste des formulaires.
     */
    public void aff_warning_ret(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.TR_FORMS_24).setPositiveButton(R.string.TR_OUI, dialogClickListener)
                .setNegativeButton(R.string.TR_NON, dialogClickListener).show();
    }

    /**
     * Appelle le AsyncTask SyncFormTask pour actualiser les fichiers de formulaire en english et en chinois.
     */
    private void recup_form(){
        SyncFormTask aff_form = new SyncFormTask();
        aff_form.langue = Constants.LANG_EN;
        aff_form.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        SyncFormTask aff_form2 = new SyncFormTask();
        aff_form2.langue = Constants.LANG_ZH;
        aff_form2.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Récupère en GET le code source html du formulaire et l'enregistre dans un fichier.
     */
    class SyncFormTask extends AsyncTask<URL, Integer, String> {
        /**
         * 2 for English, 3 for Chinese, matching langue in charge_off_form.
         */
        public int langue = Constants.LANG_EN; //2 : anglais, 3 : chinois

        protected String doInBackground(URL... params) {
            String page = null;
            HttpsURLConnection co = null;
            try {
                // langue 2 asks for English and 3 for Chinese, matching the file chosen in
                // onPostExecute.
                URL url = new URL(Constants.HOST + String.format(FORM_URL, id_hosp) + "?lang=" + langue + "&" + param_type);
                co = (HttpsURLConnection) url.openConnection();
                co.setRequestMethod("GET");
                co.setDoInput(true);
                co.connect();

                // Only a 200 response is kept. Otherwise page stays null and the saved copy is
                // left untouched.
                if(co.getResponseCode() == 200){
                    page = "";
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(co.getInputStream(), "UTF-8"));
                    String line;
                    while ((line = bufferedReader.readLine()) != null) { page += line; }
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
            return page;
        }

        protected void onPostExecute(String result){
            //Rien à sauver si la page n'a pas pu être récupérée
            if(result == null){
                return;
            }

            //On sauve la page dans un fichier
            try {
                // The two tasks started by recup_form write different files, so they do not
                // overwrite each other.
                if(langue == Constants.LANG_ZH){
                    FileOutputStream outputStream = openFileOutput(FORM_FILE_ZH, MODE_PRIVATE);
                    Writer app = new OutputStreamWriter(outputStream, "UTF-8");
                    app.write(result);
                    app.close();
                }else{
                    FileOutputStream outputStream = openFileOutput(FORM_FILE, MODE_PRIVATE);
                    Writer app = new OutputStreamWriter(outputStream, "UTF-8");
                    app.write(result);
                    app.close();
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Appelle le webservice pour créer un nouveau formulaire, puis affiche ce dernier avec l'id renvoyé.
     */
    class CreerFormTask extends AsyncTask<URL, Integer, String> {
        public int emet;
        public String pat;
        public int form_type;

        protected String doInBackground(URL... params) {
            String page = null;
            HttpsURLConnection co = null;
            try {
                //On envoie l'émetteur et le patient
                URL url = new URL(Constants.HOST + String.format("/services/formulaires/%d", form_type));
                co = (HttpsURLConnection) url.openConnection();
                co.setRequestMethod("POST");
                co.setDoInput(true);
                co.setDoOutput(true);
                co.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                co.connect();

                JSONObject obj = new JSONObject();
                obj.put("emetteur", emet);
                obj.put("patient", pat);

                Log.i("test", obj.toString());

                OutputStream os = co.getOutputStream();
                os.write(obj.toString().getBytes("UTF-8"));
                os.close();

                if(co.getResponseCode() == 200){
                    page = "";
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(co.getInputStream(), "UTF-8"));
                    String line;
                    while ((line = bufferedReader.readLine()) != null) { page += line; }
                }

            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
            return page;
        }

        protected void onPostExecute(String result){
            // The response body is used as-is as the new form id. Without one (an error status or
            // no network) the offline copy is filled instead, as without network.
            if (result != null) {
                webView.loadUrl(Constants.HOST + String.format(FORM_URL, id_hosp) + "?id_form=" + result + "&" + param_type);
            } else {
                charge_dial.dismiss();
                charge_off_form(-1, Constants.LANG_EN);
            }
        }
    }

    /**
     * Cette classe met en place un lien entre la webview et le javascript de la page HTML. A chaque fois qu'une fonction javascript dans la webview appelle une méthode marquée avec @JavascriptInterface, cette dernière est appelée.
     */
    public class WebViewJavaScriptInterface{

        private Context context;

        /**
         * Definit le context sur min activité.
         * @param context Le contexte de l'activité appelante.
         */
        public WebViewJavaScriptInterface(Context context){
            this.context = context;
        }

        @JavascriptInterface
        public void change_lang(final int id, final String form){
            // JavascriptInterface methods run on a WebView background thread. The reload is
            // therefore posted to the UI thread that owns the WebView.
            webView.post(new Runnable() {
                @Override
                public void run() {
                    Log.i("form to change lang", form);
                    // The id picks the language (3 for Chinese, anything else English). The form
                    // is reloaded from the local copy even when online.
                    charge_off_form(Integer.valueOf(form), id);
                }
            });
        }

        @JavascriptInterface
        public void back(){
            Intent i = new Intent(Intent.ACTION_MAIN);
            i.setClass(FormulairesActivity.this, ListeFormActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            FormulairesActivity.this.finish();
        }

        /**
         * Renvoie le contenu d'un fichier des assets.
         * @param filename Le nom du fichier a récupérer.
         * @return
         */
        @JavascriptInterface
        public String getFileContents(String filename){
            // Only files from the app's assets are read. A missing file gives an empty string.
            return readAsset(filename);
        }

        @JavascriptInterface
        public void submit(String jso){
            Log.i("submited form json", jso);

            try {
                JSONObject json = new JSONObject(jso);

                /**
                 * Chaque nouveau formulaire devra avoir un numéro de série. Celui du dernier de la liste + 1 (s'il y a une liste de forms).
                 */
                int new_serial = 0;
                JSONArray fer = new JSONArray();

                int insert_pos = -1;

                if(Data.existe("form_nt.json", FormulairesActivity.this)){
                    fer = new JSONArray(Data.lire("form_nt.json", FormulairesActivity.this));
                    if(fer.length() > 0){
                        //Nouveau formulaire : numéro de série suivant, sinon on cherche sa position dans la liste
                        if(!json.has("id_form") || (json.has("id_form") && json.getString("id_form").length() <= 0) || json.getJSONObject("id_form").getInt("valeur") == -1){
                            // The next serial is the last entry's sfh_ser + 1, which relies on new
                            // entries always being appended at the end. Example: the last entry
                            // has 7, so the new form gets 8. With no file or an empty list,
                            // new_serial stays 0.
                            new_serial = fer.getJSONObject(fer.length() - 1).getInt("sfh_ser") + 1;
                        }else{
                            // If several entries share the serial, the last match wins.
                            for(int i = 0; i < fer.length(); i++){
                                if(fer.getJSONObject(i).getInt("sfh_ser") == Integer.parseInt(json.getJSONObject("id_form").getString("valeur"))){
                                    insert_pos = i;
                                }
                            }
                            // A serial that no saved form has (a form opened online, with the
                            // server's id) is saved as a new form.
                            if(insert_pos == -1){
                                new_serial = fer.getJSONObject(fer.length() - 1).getInt("sfh_ser") + 1;
                            }
                        }

                    }
                }

                //Et on insère notre formulair
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.FRENCH);
                String time_s = sdf.format(new Date());

                // Only a form found in the list above is updated; any other is saved as a new one.
                // An update replaces only sfh_content and sfh_date. sfh_ser, sfh_transmis and
                // sfh_pat are kept.
                if(insert_pos != -1){
                    //On met a jour un champ
                    fer.getJSONObject(insert_pos).put("sfh_content", json);
                    fer.getJSONObject(insert_pos).put("sfh_date", time_s);
                }else{
                    // The serial is written back into the form's own id_form. When the form is
                    // reopened through charge_donnees and submitted again, it then takes the
                    // update branch instead of creating a duplicate.
                    JSONObject iso = new JSONObject();
                    iso.put("valeur", new_serial);
                    iso.put("occur", 0);
                    json.put("id_form", iso);

                    JSONObject obj = new JSONObject();
                    obj.put("sfh_ser", new_serial);
                    obj.put("sfh_date", time_s);
                    obj.put("sfh_transmis", false);
                    // The page must send id_pat as an object with an integer valeur. Otherwise a
                    // JSONException skips the write and back().
                    obj.put("sfh_pat", json.getJSONObject("id_pat").getInt("valeur")); //On sauve aussi le numéro du patient entré
                    obj.put("sfh_content", json);

                    fer.put(obj);
                }

                // The whole list is rewritten; MODE_PRIVATE replaces the previous file.
                FileOutputStream outputStream = openFileOutput("form_nt.json", MODE_PRIVATE);
                Writer app = new OutputStreamWriter(outputStream, "UTF-8");
                app.write(fer.toString());
                app.close();

                //On retourne a la liste
                back();

            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * On lit le contenu d'un fichier de l'application
     *
     * @param Filename nom du fichier a lire
     * @return le contenu du fichier dans une chaine
     */
    private String readAsset(String Filename) {
        String contents = "";
        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(getAssets().open(Filename), "UTF-8"));
            String line;
            // Line breaks are dropped, as in the other readers.
            while ((line = br.readLine()) != null) {contents = contents.concat(line);}
        } catch (IOException e) {e.printStackTrace();}
        finally {
            if(br!=null){
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return contents;
    }
}
