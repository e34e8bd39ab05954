/*
 * Asks the server for the app's current version, offers the update in a dialog, downloads it, and
 * sends the push token to the server. VerifVersionTask fetches the version on a background thread
 * and hands the body, or null, to a VerifVersionResponse delegate on the main thread.
 * VersionDialog either remembers the user's choice not to be shown again or starts
 * init_download_version, asking for storage permission first when needed. DownloadTask saves the
 * package under the app's external files directory and opens it in the package installer through a
 * FileProvider URI. RegisterTask posts four form fields. Both server tasks read bodies through
 * lit_reponse.
 */
package tools;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import fr.syverio.amicare_s.MainApp;
import fr.syverio.amicare_s.R;

/**
 * Application version and push registration: the version check, the update dialog, the download
 * of the update and the sending of the push token to the server.
 */
public class Version {

    /**
     * Called on the main thread with the server's version body, or with null when the check did
     * not get a 200 or hit an I/O error.
     */
    public interface VerifVersionResponse {
        void finish_verifVersionResponse(String output);
    }

    // envoi du token de notification au serveur (champs de formulaire type_op, regid, type, ref)
    public static class RegisterTask extends AsyncTask<URL, Integer, String> {

        /**
         * These four fields must be set before execute, because doInBackground reads them on the
         * worker thread as the form values; the URL arguments to execute are ignored.
         */
        public String type_op;
        public String regid;
        public String type;
        public int ref;

        @Override
        protected String doInBackground(URL... params) {
            String ret = null;
            try {
                URL url = new URL(Constants.HOST + Constants.WS_REGISTER_GCM);

                HttpURLConnection client = (HttpURLConnection) url.openConnection();

                // Request properties and the method are set before connect, since
                // HttpURLConnection rejects them once the connection is made.
                client.setRequestProperty("Authorization", Sync.creer_auth(MainApp.getInstance()));
                client.setRequestMethod("POST");
                client.setDoInput(true);
                client.setDoOutput(true);

                client.connect();

                ContentValues params2 = new ContentValues();
                params2.put("type_op", type_op);
                params2.put("regid", regid);
                params2.put("type", type);
                params2.put("ref", ref);

                // Misc.prep_post_param turns the four values into the POST body that is written
                // below.
                StringBuilder parametre = Misc.prep_post_param(params2);

                DataOutputStream output = new DataOutputStream(client.getOutputStream());
                output.writeBytes(parametre.toString());
                output.flush();
                // Closing the output stream ends the request body; the response code is read only
                // after it.
                output.close();

                try {
                    // getResponseCode can throw on its own, so it has an inner catch; that lets
                    // disconnect still run after a failed read.
                    int code = client.getResponseCode();
                    if (code == 200) {
                        // Only a 200 reads the body; any other code is logged and ret stays null.
                        ret = lit_reponse(client.getInputStream());
                    } else {
                        Log.w(Constants.APP, "RegisterTask : " + code);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

                client.disconnect();

            } catch (IOException e) {
                e.printStackTrace();
            }

            // Null when the status was not 200 or any I/O step failed; the class defines no
            // onPostExecute, so this value goes nowhere.
            return ret;
        }
    }

    // demande au serveur la version courante de l'application
    public static class VerifVersionTask extends AsyncTask<URL, Integer, String> {

        /**
         * Must be set before execute, because onPostExecute calls it without a check.
         */
        public VerifVersionResponse delegate = null;
        public Context cont;

        @Override
        protected String doInBackground(URL... params) {
            String ret = null;
            try {
                // String.format puts the app name into the endpoint pattern to build the version
                // URL.
                URL url = new URL(Constants.HOST + String.format(Constants.WS_APP_VERSION, Constants.NOM_APP));

                HttpURLConnection client = (HttpURLConnection) url.openConnection();
                client.setRequestMethod("GET");
                client.setDoInput(true);
                client.connect();

                try {
                    if (client.getResponseCode() == 200) {
                        ret = lit_reponse(client.getInputStream());
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

                client.disconnect();

            } catch (IOException e) {
                e.printStackTrace();
            }

            // null on any status other than 200 or on an I/O failure
            return ret;
        }

        @Override
        protected void onPostExecute(String reponse) {
            // Runs on the main thread after doInBackground and passes on its value unchanged,
            // including null.
            delegate.finish_verifVersionResponse(reponse);
        }
    }

    // dialog d'info version
    public static class VersionDialog extends Dialog implements View.OnClickListener {

        /**
         * The constructor's context is reused to inflate the layout, to open the preferences and,
         * on download, is cast to Activity.
         */
        Context con;

        public VersionDialog(Context context, String reponse) {
            super(context);
            this.con = context;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // The views are looked up only after setContentView, because findViewById searches the
            // content that was just set.
            View v = View.inflate(con, R.layout.version_dial, null);
            setContentView(v);

            Button button_download = (Button) findViewById(R.id.bt_download);
            button_download.setOnClickListener(this);

            Button button_ok = (Button) findViewById(R.id.bt_ok);
            button_ok.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.bt_download) {
                // on ferme la dialog on lance la MAJ
                dismiss();
                // The cast needs the dialog to have been built with an Activity context, or it
                // throws ClassCastException.
                Activity activity = (Activity) con;
                // Without the storage permission it is asked for (request code 1), and the
                // activity's onRequestPermissionsResult starts the download once it is granted.
                if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    // Both read and write are requested, though only write is checked above.
                    ActivityCompat.requestPermissions(
                            activity,
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            1
                    );
                } else {
                    // The permission is already held, so the download starts right away.
                    init_download_version(activity);
                }
            } else if (id == R.id.bt_ok) {
                // on memorise le choix pour ne pas l'afficher la prochaine fois
                CheckBox cb = (CheckBox) findViewById(R.id.cb_notshow);
                // "deja_notif" is stored only when the box is ticked, and apply writes it
                // asynchronously; the dialog closes either way.
                if (cb.isChecked()) {
                    SharedPreferences.Editor settings = con.getSharedPreferences(Constants.PREFS_VER, Context.MODE_PRIVATE).edit();
                    settings.putBoolean("deja_notif", true);
                    settings.apply();
                }
                dismiss();
            }
        }
    }

    // télécharge la nouvelle version puis la confie à l'installeur de paquets
    public static void init_download_version(Activity activity) {
        // A new task is made on each call, because an AsyncTask instance can run only once.
        DownloadTask task = new DownloadTask();
        task.activity = activity;
        // THREAD_POOL_EXECUTOR lets the download run alongside other AsyncTasks instead of waiting
        // behind them on the serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private static class DownloadTask extends AsyncTask<URL, Integer, File> {

        Activity activity;

        @Override
        protected File doInBackground(URL... params) {
            // The target has a fixed name, and FileOutputStream truncates it, so each download
            // overwrites the last one.
            File fichier = new File(activity.getExternalFilesDir(null), Constants.NOM_BIN);
            try {
                URL url = new URL(Constants.HOST + "/" + Constants.NOM_BIN);
                HttpURLConnection client = (HttpURLConnection) url.openConnection();
                client.connect();
                // A status other than 200 returns null, and onPostExecute then shows nothing.
                if (client.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    Log.w(Constants.APP, "init_download_version : " + client.getResponseCode());
                    client.disconnect();
                    return null;
                }
                InputStream input = client.getInputStream();
                OutputStream output = new FileOutputStream(fichier);
                // Bytes are copied through a 4096-byte buffer, writing only the count that each
                // read returned; for example, a 10000-byte body could arrive as 4096, 4096 and
                // 1808.
                byte[] data = new byte[4096];
                int count;
                while ((count = input.read(data)) != -1) {
                    output.write(data, 0, count);
                }
                output.close();
                input.close();
                client.disconnect();
            } catch (IOException e) {
                e.printStackTrace();
                // Any I/O error also yields null, so the installer is not opened.
                return null;
            }
            return fichier;
        }

        @Override
        protected void onPostExecute(File fichier) {
            if (fichier == null) return;
            // The authority is the package name plus ".provider"; it must match a FileProvider
            // declared in the manifest whose paths cover the external files directory.
            Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", fichier);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The APK MIME type routes the intent to the package installer.
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            // The read grant lets the installer open the content URI; NEW_TASK starts it in a task
            // of its own.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        }
    }

    // lit le corps d'une réponse sur une ligne
    private static String lit_reponse(InputStream is) throws IOException {
        // InputStreamReader decodes with the platform's default charset.
        BufferedReader reader = new BufferedReader(new InputStreamReader(new BufferedInputStream(is)));
        StringBuilder result = new StringBuilder();
        String line;
        // readLine drops the line terminators and nothing is added between lines, so a body "a\nb"
        // comes back as "ab".
        while ((line = reader.readLine()) != null) {
            result.append(line);
        }
        return result.toString();
    }
}
