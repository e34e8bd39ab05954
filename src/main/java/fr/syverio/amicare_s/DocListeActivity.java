/*
 * Shows the documents whose sdp_arch is "N" from DocumentCtl.documents, newest order set by
 * DocumentCtl.DateComparator then reversed. A tap downloads the file into external storage, marks
 * it read on the server and opens it in another app. A long press archives it with an HTTP DELETE.
 * onResume starts Sync.doc_med with this activity as delegate, and syncDocResponse reloads the
 * cache and redraws the list. The archive path ends by running that same sync, so the list
 * refreshes and the progress dialog closes. The tapped document is kept in the doc field so the
 * permission callback can start the same download after the user grants access.
 */
package fr.syverio.amicare_s;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import controller.DocumentCtl;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import models.Document;

import tools.Constants;
import tools.Cust_Dial;
import tools.Misc;
import tools.Sync;

/**
 * Implements Sync.SyncDocResponse so Sync.doc_med and ArchDocTask can call syncDocResponse here
 * when a document sync finishes.
 */
public class DocListeActivity extends AppCompatActivity implements Sync.SyncDocResponse {

    private ListView lv_documents;
    private ProgressDialog pd_dl;
    /**
     * Last document tapped or long-pressed; read later by the confirm button, the permission
     * callback and DlTask's constructor.
     */
    private Document doc;
    /**
     * Set only on the archive path; syncDocResponse dismisses it when non-null, so a sync started
     * from onResume leaves it untouched.
     */
    public Dialog prog_dial;
    public Cust_Dial cust_dial;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doc_liste);
        // Created before the listeners below, which use it to show the archive progress dialog.
        this.cust_dial=new Cust_Dial();

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }

        lv_documents=(ListView)findViewById(R.id.lv_documents);
        this.lv_documents.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                // archiver le document
                doc=(Document) parent.getItemAtPosition(position);
                // Asks for confirmation before archiving; nothing is sent if the user picks the
                // negative button.
                new AlertDialog.Builder(DocListeActivity.this)
                        .setMessage(getResources().getString(R.string.TR_DOCS_5))
                        .setCancelable(true)
                        .setPositiveButton(getResources().getString(R.string.TR_OUI), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                // This dialog stays up until ArchDocTask's onPostExecute resyncs
                                // and syncDocResponse dismisses it.
                                prog_dial=cust_dial.aff_prog_dial(DocListeActivity.this,R.string.TR_DOCS_6);
                                ArchDocTask adt=new ArchDocTask();
                                adt.context=DocListeActivity.this;
                                adt.document=doc;
                                adt.delegate=DocListeActivity.this ;
                                // The URL array is empty because doInBackground builds its own URL
                                // from document.sdp_ser.
                                adt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,new URL[] {});
                            }
                        })
                        .setNegativeButton(getResources().getString(R.string.TR_NON), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        })
                        .show();
                // Returning true consumes the long press, so the same gesture does not also fire
                // the item click listener.
                return true;
            }
        });
        this.lv_documents.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // Stored in the field rather than kept local so onRequestPermissionsResult can
                // download the same document once access is granted.
                doc=(Document) parent.getItemAtPosition(position);
                // Permission d'accès aux données externes
                if (ActivityCompat.checkSelfPermission(DocListeActivity.this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    // Request code 1 is not checked in onRequestPermissionsResult; any grant there
                    // starts a download of the stored doc.
                    String[] perms = { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE };
                    ActivityCompat.requestPermissions(DocListeActivity.this,perms,1);
                }
                else {
                    pd_dl.setTitle(getResources().getString(R.string.TR_DOCS_2));
                    pd_dl.setMessage(getResources().getString(R.string.TR_DOCS_3));
                    pd_dl.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    pd_dl.setIndeterminate(false);
                    // Max of 100 matches DlTask, which publishes progress as a percentage.
                    pd_dl.setMax(100);
                    pd_dl.show();
                    new DlTask(doc,DocListeActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,new String[]{});
                }
            }
        });
        // Created after the listeners are attached, which is enough because they run only on user
        // clicks after onCreate returns.
        this.pd_dl=new ProgressDialog(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the first result is tested, which is READ_EXTERNAL_STORAGE in the request above, so
        // WRITE is checked again explicitly before downloading.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (ContextCompat.checkSelfPermission(DocListeActivity.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                pd_dl.setTitle(getResources().getString(R.string.TR_DOCS_2));
                pd_dl.setMessage(getResources().getString(R.string.TR_DOCS_3));
                pd_dl.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                pd_dl.setIndeterminate(false);
                pd_dl.setMax(100);
                pd_dl.show();
                new DlTask(doc, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{});
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Sync s=new Sync();
        // This activity is both the context and the delegate, so the sync result arrives in
        // syncDocResponse.
        s.doc_med(this,this);
        // Draws the list held now; syncDocResponse redraws it after the sync reloads the cache.
        aff_documents();
    }

    /**
     * Rebuilds the list from the static DocumentCtl.documents cache; a null cache gives an empty
     * list.
     */
    private void aff_documents() {
        List<Document> lstdocs=new ArrayList<Document>();
        if ( DocumentCtl.documents!= null) {
            for (Document d : DocumentCtl.documents) {
                if (d.sdp_arch.equals("N"))
                    lstdocs.add(d);
            }
        }
        // Sorted with DocumentCtl's comparator and then reversed, so the list shows the opposite
        // of that comparator's order.
        Collections.sort(lstdocs, new DocumentCtl.DateComparator());
        Collections.reverse(lstdocs);
        if ( lstdocs.size() > 0) {
            DocumentAdapter doc_a = new DocumentAdapter(this, R.layout.custom_liste_layout_8, lstdocs);
            this.lv_documents.setAdapter(doc_a);
        } else
            this.lv_documents.setAdapter(null);
    }

    /**
     * Downloads one document with a percentage progress bar, then opens it with ACTION_VIEW in
     * onPostExecute.
     */
    private class DlTask extends AsyncTask<String, Integer, String> {
        private Context context;
        private Document doc;

        public DlTask(Document doc,Context context) {
            this.context = context;
            this.doc = doc;
        }
        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            runOnUiThread(new Runnable() {
                public void run() {
                    // progress[0] is the 0–100 percentage computed in doInBackground.
                    pd_dl.setProgress(progress[0]);
                }
            });
        }
        @Override
        protected String doInBackground(String... sUrl) {
            // Starting at null lets the finally block close only what was actually opened.
            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;
            PowerManager.WakeLock wakeLock = null;
            try {
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                // A partial wake lock keeps the CPU running if the screen turns off mid-download;
                // it is released in the finally block.
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
                wakeLock.acquire();
                // The download URL uses sdp_doc_nom, while the saved file and the intent use
                // sdp_doc_src.
                URL url = new URL(Constants.HOST + "/images/doc_pat/" + doc.sdp_doc_nom);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();
                // expect HTTP 200 OK, so we don't mistakenly save error report instead of the file
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    // On a non-200 reply the alert is shown on the UI thread and an "ERROR" string
                    // is returned, so onPostExecute skips opening the file.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            pd_dl.hide();
                            new AlertDialog.Builder(context)
                                    .setMessage(getResources().getString(R.string.TR_DOCS_4))
                                    .setCancelable(true)
                                    .setPositiveButton(getResources().getString(R.string.TR_OK), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                        }
                                    }).show();
                        }
                    });
                    // Returns "ERROR : " plus the code, for example "ERROR : 404"; the finally
                    // block still closes the connection and releases the wake lock.
                    return "ERROR : " + connection.getResponseCode();
                }
                // this will be useful to display download percentage might be -1: server did not report the length
                int fileLength = connection.getContentLength();
                // download the file
                input = connection.getInputStream();
                File sdCard = Environment.getExternalStorageDirectory();
                File dir = new File (sdCard.getAbsolutePath() + "/documents/");
                // The mkdirs result is ignored; if the directory already exists the download goes
                // on, and if it cannot be made, FileOutputStream throws and the catch block shows
                // the alert.
                dir.mkdirs();
                File file = new File(dir, doc.sdp_doc_src);
                // Compares canonical paths so that a name such as "../x" resolves outside the
                // documents directory and is rejected; the IOException reaches the catch block,
                // shows the alert and returns null.
                if (!file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator))
                    throw new IOException("Invalid document name: " + doc.sdp_doc_src);
                output = new FileOutputStream(file);   //dossier external/documents du téléphone
                byte data[] = new byte[4096];
                // Kept as a long so total * 100 does not overflow int for files larger than about
                // 21 MB.
                long total = 0;
                int count;
                // Copies in 4096-byte chunks; with a fileLength of 8192, the first chunk publishes
                // 4096*100/8192 = 50 and the second publishes 100.
                while ((count = input.read(data)) != -1) {
                    // stop if the task was cancelled
                    if (isCancelled()) {
                        // Cancellation returns null; the finally block still closes both streams
                        // and releases the wake lock.
                        input.close();
                        return null;
                    }
                    total += count;
                    // publishing the progress....
                    if (fileLength > 0) // only if total length is known
                        publishProgress((int) (total * 100 / fileLength));
                    output.write(data, 0, count);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception, including the path check above, shows the same failure alert and
                // yields a null result.
                runOnUiThread(new Runnable() {
                    public void run() {
                        pd_dl.hide();
                        new AlertDialog.Builder(context)
                                .setMessage(getResources().getString(R.string.TR_DOCS_4))
                                .setCancelable(true)
                                .setPositiveButton(getResources().getString(R.string.TR_OK), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                }).show();
                    }
                });
                return null;
            } finally {
                try {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                } catch (IOException ignored) {
                }
                if (connection != null)
                    connection.disconnect();
                wakeLock.release();
            }
            // Reached only when the copy loop ends normally.
            return "OK";
        }
        @Override
        protected void onPostExecute(String result) {
            runOnUiThread(new Runnable() {
                public void run() {
                    pd_dl.hide();
                }
            });
            // A null result (exception or cancel) and an "ERROR" result both skip marking the
            // document read and opening it.
            if ( result != null && !result.startsWith("ERROR")) {
                if (doc.sdp_lu.equals("N")) {
                    // The LuDocTask request runs alongside the viewer launch; its response is not
                    // used, and doc.sdp_lu is not changed here.
                    lu(doc);     //marquer le doc comme lu
                }
                // For "report.pdf" lastIndexOf gives 6 and ext becomes "pdf"; with no dot the
                // index is -1 and the whole name is used as the extension.
                int pos_punct = doc.sdp_doc_src.lastIndexOf(".");
                String ext = doc.sdp_doc_src.substring(pos_punct+1);
                MimeTypeMap mime_t = MimeTypeMap.getSingleton();
                Uri uri;
                Intent intent;
                // From API 24 a content URI from FileProvider is used; the authority, package name
                // plus ".provider", has to match a provider declared in the manifest.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ) {  //Android SDK >=24 : FileProvider plutôt qu'une URI de fichier
                    File sdCard = Environment.getExternalStorageDirectory();
                    File dir = new File(sdCard.getAbsolutePath() + "/documents/");
                    File file = new File(dir, doc.sdp_doc_src);
                    uri = FileProvider.getUriForFile(DocListeActivity.this,
                            getApplication().getPackageName() + ".provider",file);
                    Log.w("AMICARE",uri.toString());
                    if ( mime_t.getMimeTypeFromExtension(ext) != null && mime_t.getMimeTypeFromExtension(ext).length() > 0)
                        intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, mime_t.getMimeTypeFromExtension(ext));
                    else
                        intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri,"*/*");
                }
                else { // API < SDK 24 : partage simple de l'URI
                    String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/documents/" + doc.sdp_doc_src;
                    uri = Uri.parse("file://" + path);
                    Log.w("AMICARE",uri.toString());
                    if ( mime_t.getMimeTypeFromExtension(ext) != null && mime_t.getMimeTypeFromExtension(ext).length() > 0)
                        intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, mime_t.getMimeTypeFromExtension(ext));
                    else
                        intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri,"*/*");
                }
                // Grants read and write on the URI to every app that can handle the intent, in
                // addition to the flags set on the intent below.
                List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                for (ResolveInfo resolveInfo : resInfoList) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    DocListeActivity.this.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION| Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                // Adding the URI as ClipData lets the grant flags apply to it when the intent is
                // delivered.
                intent.setClipData(ClipData.newRawUri("", uri));
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION| Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // NEW_TASK is added because the launch goes through the context field rather than
                // the activity's own startActivity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        }
    }

    /**
     * Static, so the caller sets context, document and delegate before executing it; the
     * long-press handler does this.
     */
    public static class ArchDocTask extends AsyncTask<URL, Integer, String> {
        public Context context;
        public Document document;
        public Sync.SyncDocResponse  delegate;

        protected String doInBackground(URL... urls) {
            String result = null;
            HttpURLConnection conn = null;
            try {
                // Builds the path from the document serial, for example serial 42 gives
                // "/services/documents/42".
                URL url = new URL(Constants.HOST + String.format(Locale.getDefault(),"/services/documents/%d", document.sdp_ser));  // envoi avec path param
                conn = (HttpURLConnection) url.openConnection();
                // The Basic auth header is added only when Misc.est_connect returns true, using
                // the credentials from Misc.recup_userpass, Base64-encoded without line wrapping.
                if (Misc.est_connect(context)) {
                    final String basicAuth = "Basic " + new String(Base64.encode(Misc.recup_userpass(context).getBytes(), Base64.NO_WRAP));
                    conn.setRequestProperty("Authorization", basicAuth);
                }
                conn.setRequestMethod("DELETE");
                conn.setDoOutput(true);
                conn.connect();
                int resp_code = conn.getResponseCode();
                // Lines of the body are joined with no separator; the result stays null for any
                // code other than 200 or on IOException, and is "" for an empty 200 body.
                if ( resp_code == HttpURLConnection.HTTP_OK) {
                    result = "";
                    try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                        String inputLine;
                        while ((inputLine = br.readLine()) != null) {
                            result += inputLine;
                        }
                    }
                }
                else if ( resp_code == HttpURLConnection.HTTP_UNAUTHORIZED)
                    Sync.reinit_app(context);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (conn != null) conn.disconnect();
            }
            return result;
        }
        @Override
        protected void onPostExecute(String s) {
            Sync sync=new Sync();
            sync.doc_med(context,delegate);
        }
    }

    /**
     * Starts a LuDocTask for the given document; it is called from DlTask only when sdp_lu is "N".
     */
    public void lu(Document doc) {
        LuDocTask ldt=new LuDocTask();
        ldt.context=DocListeActivity.this;
        ldt.document=doc;
        ldt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,new URL[] {});
    }

    /**
     * Posts to ".../documents/<serial>/lu" with the same auth and 401 handling as ArchDocTask; it
     * has no onPostExecute, so its result is discarded.
     */
    public static class LuDocTask extends AsyncTask<URL, Integer, String> {
        public Context context;
        public Document document;

        protected String doInBackground(URL... urls) {
            String result = null;
            HttpURLConnection conn = null;
            try {
                URL url = new URL(Constants.HOST + String.format(Locale.getDefault(),"/services/documents/%d/lu",document.sdp_ser));
                conn = (HttpURLConnection) url.openConnection();
                if(Misc.est_connect(context)) {
                    final String basicAuth = "Basic " + new String(Base64.encode(Misc.recup_userpass(context).getBytes(), Base64.NO_WRAP));
                    conn.setRequestProperty("Authorization", basicAuth);
                }
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.connect();
                int resp_code = conn.getResponseCode();
                if ( resp_code == HttpURLConnection.HTTP_OK) {
                    result = "";
                    try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                        String inputLine;
                        while ((inputLine = br.readLine()) != null) {
                            result += inputLine;
                        }
                    }
                }
                else if ( resp_code == HttpURLConnection.HTTP_UNAUTHORIZED)
                    Sync.reinit_app(context);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (conn != null) conn.disconnect();
            }
            return result;
        }
    }

    @Override
    public void syncDocResponse(String outputString) {
        // Reloads the cache first so aff_documents filters fresh data, for example without a
        // document that was just archived.
        DocumentCtl.charge_documents(this);  // recharge les documents
        aff_documents();
        // Null when this sync was started by onResume, because prog_dial is only set on the
        // archive path.
        if (prog_dial != null)
            prog_dial.dismiss();
    }

    /**
     * Binds each document to a row: date and file name as the title, bold while unread, with the
     * comment below it.
     */
    private class DocumentAdapter extends ArrayAdapter<Document> {

        final int layoutResourceId;
        final Context context;

        public DocumentAdapter(Context context,int layoutResourceId, List<Document> objects ) {
            super(context, layoutResourceId, objects);
            this.layoutResourceId = layoutResourceId;
            this.context = context;

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Document doc = getItem(position);
            if (convertView == null) {
                // The cast requires an AppCompatActivity context; here it is always this activity.
                LayoutInflater inflater = ((AppCompatActivity) this.context).getLayoutInflater();
                convertView = inflater.inflate(layoutResourceId, parent, false);
            }
            TextView tv_titre = (TextView) convertView.findViewById(R.id.list_title);
            // The formatted sdp_date and sdp_doc_src are shown on two lines in the same TextView.
            tv_titre.setText(Misc.format_date_2(doc.sdp_date) + "\n" + doc.sdp_doc_src);
            // Both branches set the typeface because a recycled row would otherwise keep the bold
            // style of the document it showed before.
            if ( doc.sdp_lu.equals("N")) {
                tv_titre.setTypeface(null,Typeface.BOLD);
            } else{
                tv_titre.setTypeface(null,Typeface.NORMAL);
            }
            TextView tv_contenu = (TextView) convertView.findViewById(R.id.list_content);
            // Empty or null comments clear the text so a recycled row does not show the previous
            // document's comment.
            if ( doc.sdp_comm != null && doc.sdp_comm.length() > 0)
                tv_contenu.setText(doc.sdp_comm);
            else
                tv_contenu.setText("");
            return convertView;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_type_1, menu);
        // Returning true makes the menu appear.
        return true;   // true == menu is displayed
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.menu_accueil) {
            // CLEAR_TOP removes activities above an existing MainActivity in the task, and
            // finish() closes this one as well.
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setClass(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        else if ( id == android.R.id.home ) {
            // The Up button only closes this activity and returns to whatever is below it in the
            // stack.
            finish();
            return true;
        }
        else
            return super.onOptionsItemSelected(item);
    }
}
