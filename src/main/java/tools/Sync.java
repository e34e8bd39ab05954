/*
 * Keeps the app's local JSON files in step with a server over two channels. Per-feature AsyncTasks
 * post the current cached file, or an empty string, over HTTP. Back on the UI thread they either
 * store the reply as the new cache or apply it as a JSON Patch to the existing file, and may hand
 * the raw reply to a delegate. A single static WAMP client built by connect_wamp carries chat:
 * subscriptions on topics named after id_util append incoming messages to files, and RPC calls and
 * publishes fetch lists or send replies. connect_wamp must have set wampclient and id_util before
 * any other wamp_ method runs, because those methods dereference the static client directly.
 */
package tools;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.flipkart.zjsonpatch.JsonPatch;
import com.flipkart.zjsonpatch.JsonPatchApplicationException;

import fr.syverio.amicare_s.LaunchActivity;
import fr.syverio.amicare_s.R;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Subscription;
import rx.functions.Action1;

import ws.wamp.jawampa.WampClient;
import ws.wamp.jawampa.WampClientBuilder;
import ws.wamp.jawampa.transport.netty.NettyWampClientConnectorProvider;

/**
 * The HTTP tasks are inner classes, so starting one needs a Sync instance, and several tasks reach
 * that instance again to restart themselves. Everything from the subscription fields down is
 * static and shared by the whole process.
 */
public class Sync
{
    /**
     * Called by connect_wamp when the client reports ConnectedState, or at once when a client
     * object already exists. Every listener also receives one so that its error handler can
     * reconnect with it.
     */
    static public interface WampConnected
    {
        public void WampConnected();
    }

    /**
     * Signalled after wamp_recup_list_conv has written the reply to chat_dial.json. It carries no
     * data, so the listener must read the file itself.
     */
    static public interface WampRecupListConv
    {
        public void WampRecupListConv();
    }

    /**
     * Signalled after wamp_recup_list_cnx has written the reply to chat_cnx.json. Like
     * WampRecupListConv, it passes nothing and the listener reads the file.
     */
    static public interface WampRecupListCnx
    {
        public void WampRecupListCnx();
    }

    /**
     * Signalled once wamp_recup_der_msg has merged every returned message list into its
     * chat_dial_<id>.json file.
     */
    static public interface WampRecupDerMsg
    {
        public void WampRecupDerMsg();
    }

    /**
     * Receives the sda_* record built from an incoming message after it has been appended to its
     * conversation file, with sda_pseudo added on top.
     */
    static public interface WampEcouteMsg
    {
        public void WampEcouteMsg(JSONObject new_mess);
    }

    /**
     * Receives the raw event payload as a JSONObject. The conversation list refresh started just
     * before it may not have finished yet.
     */
    static public interface WampEcouteRepDem
    {
        public void WampEcouteRepDem(JSONObject rep);
    }

    /**
     * Receives the raw payload of a new-request event. The chat_cnx.json refresh started before it
     * runs asynchronously.
     */
    static public interface WampEcouteNouvDem
    {
        public void WampEcouteNouvDem(JSONObject new_dem);
    }

    /**
     * Receives the raw payload of a closing event after a chat_cnx.json refresh has been started.
     */
    static public interface WampEcouteFermCnx
    {
        public void WampEcouteFermCnx(JSONObject ferm_cnx);
    }

    /**
     * Receives the event payload unchanged, converted to a JSONObject. No file is written for this
     * event.
     */
    static public interface WampEcouteRetBraceletPat
    {
        public void WampEcouteRetBraceletPat(JSONObject data);
    }

    /**
     * Same pass-through contract as WampEcouteRetBraceletPat, for its own topic.
     */
    static public interface WampEcouteRetLitPat
    {
        public void WampEcouteRetLitPat(JSONObject data);
    }

    /**
     * Receives the RPC result string with surrounding whitespace trimmed.
     */
    static public interface WampEnvDem
    {
        public void WampEnvDem(String ret);
    }

    /**
     * Receives the resp value the caller sent, not the server's reply, and only after the call
     * succeeded.
     */
    static public interface WampEnvRepDem
    {
        public void WampEnvRepDem(String rep);
    }

    /**
     * Called once the publish is acknowledged. wamp_env_ferm_cnx calls it without a null check.
     */
    static public interface WampFermCnx
    {
        public void WampFermCnx();
    }

    /**
     * Called after wamp_env_mess's publish is acknowledged. The implementation must not be null,
     * because no check guards the call.
     */
    static public interface WampEnvMsg
    {
        public void WampEnvMsg();
    }


    /**
     * Gets the raw response body. onPostExecute passes null, "" and "null" through unchanged, and
     * also passes a body that was stored successfully.
     */
    static public interface SyncDonneesGenResponse
    {
        public void syncDonneesGenResponse(String data);
    }

    /**
     * Called for every outcome of SyncMsgTask, including null when the request failed and a body
     * whose patch did not apply.
     */
    static public interface SyncMsgResponse
    {
        public void syncMsgResponse(String data);
    }

    /**
     * Called for every outcome of SyncDocTask, with the raw body or null.
     */
    static public interface SyncDocResponse
    {
        public void syncDocResponse(String data);
    }

    /**
     * Called for every outcome of SyncUtilTask, whether the body was stored, rejected or absent.
     */
    static public interface SyncUtilResponse
    {
        public void syncUtilResponse(String data);
    }

    /**
     * Called only when SyncFormMedTask has written form_med.json. Failures produce no callback at
     * all.
     */
    static public interface SyncFormResponse
    {
        public void syncFormResponse(String data);
    }

    /**
     * Called only after rdv_med.json was written. A null or empty reply, or a patch error,
     * produces no callback.
     */
    static public interface SyncRDVResponse
    {
        public void syncRDVResponse(String data);
    }

    /**
     * Fetches util_infos.json: it sends the cached copy and stores or patches whatever the server
     * returns.
     */
    public void infos_util(Context cont, SyncUtilResponse delegate)
    {
        // A new task object is created per call because an AsyncTask can execute only once. Its
        // fields must be filled before executeOnExecutor hands it to a worker.
        SyncUtilTask sutil = new SyncUtilTask();
        sutil.context = cont;
        sutil.delegate = delegate;
        // THREAD_POOL_EXECUTOR lets this task run alongside the other sync tasks instead of
        // queuing behind them on the serial default executor. No URL argument is passed because
        // doInBackground builds its own.
        sutil.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Replaces med_hosp.json with the server's GET reply. This task never patches or calls back.
     */
    public void hosp_med(Context cont)
    {
        SyncHospTask shosp = new SyncHospTask();
        shosp.context = cont;
        shosp.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Syncs med_annuaire.json. SyncAnnuaireTask calls this method again itself when a patch fails
     * to apply.
     */
    public void annuaire_med(Context cont)
    {
        SyncAnnuaireTask sannu = new SyncAnnuaireTask();
        sannu.context = cont;
        sannu.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Syncs alertes_infos.json without a delegate, so the caller is not told when it ends.
     */
    public void infos_alertes(Context cont)
    {
        SyncAlertesTask salert = new SyncAlertesTask();
        salert.context = cont;
        salert.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Leaves delegate null, so the task writes rdv_med.json silently.
     */
    public void rdv_med(Context cont)
    {
        SyncRDVMedTask srdvm = new SyncRDVMedTask();
        srdvm.context = cont;
        srdvm.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void event_med(Context cont)
    {
        SyncEventMedTask seventm = new SyncEventMedTask();
        seventm.context = cont;
        seventm.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Same request as the one-argument overload, but delegate hears of each successful write.
     */
    public void rdv_med(Context cont, SyncRDVResponse delegate)
    {
        SyncRDVMedTask srdvm = new SyncRDVMedTask();
        srdvm.context = cont;
        srdvm.delegate = delegate;
        srdvm.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Syncs form_type.json with no callback.
     */
    public void form_type(Context cont)
    {
        SyncFormTypeTask sformt = new SyncFormTypeTask();
        sformt.context = cont;
        sformt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Runs SyncFormMedTask with no delegate.
     */
    public void form_med(Context cont)
    {
        SyncFormMedTask sformm = new SyncFormMedTask();
        sformm.context = cont;
        sformm.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Runs SyncFormMedTask and reports only a successful write to delegate.
     */
    public void form_med(Context cont, SyncFormResponse delegate)
    {
        SyncFormMedTask sformm = new SyncFormMedTask();
        sformm.context = cont;
        sformm.delegate = delegate;
        sformm.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Syncs med_documents.json. delegate also hears of failures, as null or as the unapplied body.
     */
    public void doc_med(Context cont, SyncDocResponse delegate)
    {
        SyncDocTask sdocm = new SyncDocTask();
        sdocm.context = cont;
        sdocm.delegate = delegate;
        sdocm.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Syncs pat_messages.json and always notifies delegate, even with null.
     */
    public void msg_med(Context cont, SyncMsgResponse delegate)
    {
        SyncMsgTask smsgm = new SyncMsgTask();
        smsgm.context = cont;
        smsgm.delegate = delegate;
        smsgm.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * der_date and nom_fich go into the request body. Passing "" for both is exactly what the task
     * does itself when it throws the cache away and asks for everything again.
     */
    public void donnees_gen(Context cont, SyncDonneesGenResponse delegate, String der_date, String android_id, int num_appli, String nom_fich)
    {
        SyncDonneesTask sdonnees = new SyncDonneesTask();
        sdonnees.context = cont;
        sdonnees.delegate = delegate;
        sdonnees.der_date = der_date;
        sdonnees.android_id = android_id;
        sdonnees.num_appli = num_appli;
        sdonnees.nom_fich = nom_fich;
        sdonnees.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Builds a Basic Authorization header value from the identifiant and mdp entries of prefs_cnx.
     */
    static public String creer_auth(Context cont)
    {
        String auth = null;
        String userpass = null;

        SharedPreferences sp_identifiant = cont.getSharedPreferences("prefs_cnx", Context.MODE_PRIVATE);
        // A missing entry becomes "", so a header is still produced without stored credentials.
        userpass = sp_identifiant.getString("identifiant", "") + ":" + sp_identifiant.getString("mdp", "");
        // trim strips whitespace from both ends of the joined text, that is, before identifiant
        // and after mdp. NO_WRAP keeps the encoding on one header line. For example, "ab:cd"
        // becomes "Basic YWI6Y2Q=".
        auth = "Basic " + new String(Base64.encode(userpass.trim().getBytes(), Base64.NO_WRAP));

        return auth;
    }


    /**
     * Sends the user back to LaunchActivity. Several tasks call this from their background thread
     * when the server answers 401.
     */
    static public void reinit_app(Context cont)
    {
        Intent i = new Intent(cont, LaunchActivity.class);
        // FLAG_ACTIVITY_CLEAR_TOP finishes any activities stacked above an existing LaunchActivity
        // instead of adding a second one on top.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        cont.startActivity(i);
    }

    /**
     * Full-or-delta sync of donnees_amicare.json. The server returns either a whole "data" object
     * or a "patch" string, plus der_date and nom_fich, which are kept in pref_data for the next
     * request.
     */
    class SyncDonneesTask extends AsyncTask<URL, Integer, String>
    {
        public Context                 context = null;
        public SyncDonneesGenResponse delegate = null;
        /**
         * These four values are copied into the request body. The recovery paths in onPostExecute
         * reuse android_id and num_appli when they start a fresh task.
         */
        public String                  der_date = null;
        public String                  android_id = null;
        public int                     num_appli = 0;
        public String               nom_fich = null;

        /**
         * params is ignored. The method returns null on an exception before the body is read or on
         * a non-200 status, and otherwise returns the body with its line breaks removed by
         * readLine.
         */
        protected String doInBackground(URL... params)
        {
            String donnees = null;

            try
            {
                // openConnection does not touch the network yet, so headers can still be set until
                // connect.
                URL url = new URL(Constants.HOST + "/services/sync");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();

                // The Authorization header is added only when Misc.est_connect returns true.
                // Otherwise the request goes out without credentials.
                if(Misc.est_connect(context))
                {
                    String auth = null;
                    String userpass = null;

                    userpass = Misc.recup_userpass(context);
                    auth = "Basic " + new String(Base64.encode(userpass.getBytes(), Base64.NO_WRAP));
                    conn.setRequestProperty("Authorization", auth);
                }

                // Method and headers must be set before connect(). setDoOutput(true) is what
                // permits the body write below.
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");

                // The body is written after connect, on the open connection, and getResponseCode
                // then waits for the reply.
                conn.connect();

                // Example body: {"mob_unq_id":"…","der_date":"","num_appli":3,"nom_fich":""} on a
                // first sync.
                JSONObject json_req = new JSONObject();
                json_req.put("mob_unq_id", android_id);
                json_req.put("der_date", der_date);
                json_req.put("num_appli", num_appli);
                json_req.put("nom_fich", nom_fich);

                OutputStream os = conn.getOutputStream();
                // The bytes are encoded as UTF-8 to match the charset declared in Content-Type.
                os.write(json_req.toString().getBytes("UTF-8"));
                os.close();

                // Only a 200 produces data. Every other status leaves donnees null.
                int rep_code = conn.getResponseCode();

                if(rep_code == HttpURLConnection.HTTP_OK)
                {
                    // Starting from "" rather than null lets a 200 with an empty body reach
                    // onPostExecute as "", which is handled like no answer.
                    donnees = "";
                    BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    String inputLine;

                    while ((inputLine = in.readLine()) != null)
                        donnees += inputLine;
                }
                else
                {
                    // After reinit_app, donnees stays null, so onPostExecute only passes null to
                    // the delegate.
                    if(rep_code == 401)
                        reinit_app(context);
                }
            }
            catch(IOException | JSONException e)
            {
                // An exception before reading leaves donnees null. One thrown by readLine returns
                // the text read so far.
                e.printStackTrace();
            }

            return donnees;
        }

        /**
         * Runs on the UI thread, so the file writes, preference edits and any restart below all
         * happen there.
         */
        protected void onPostExecute(String result)
        {
            if(result != null)
                Log.i("data sortie sync data", result);

            // The literal text "null" counts as no answer, alongside null and "".
            if(result != null && result.length() > 0 && !result.equals("null"))
            {
                try
                {
                    //Si je n'ai jamais de donnees, je remplace tout
                    if(!Data.existe("donnees_amicare.json", context))
                    {
                        // First-sync path. The reply must hold a "data" object and the strings
                        // der_date and nom_fich. A missing key throws JSONException and leads to
                        // the delete-and-reload catch below.
                        try
                        {
                            JSONObject new_data = new JSONObject(result);

                            JSONObject properdata = new JSONObject();
                            // Only "data" is stored. For example,
                            // {"data":{…},"der_date":"X","nom_fich":"Y"} is written as
                            // {"data":{…}}, and X and Y go to pref_data.
                            properdata.put("data", new_data.getJSONObject("data"));

                            // openFileOutput in MODE_PRIVATE truncates any existing file before
                            // writing.
                            FileOutputStream os = context.openFileOutput("donnees_amicare.json", Context.MODE_PRIVATE);
                            Writer writer = new OutputStreamWriter(os, "UTF-8");
                            writer.write(properdata.toString());
                            writer.close();

                            SharedPreferences sp_data = context.getSharedPreferences("pref_data", Context.MODE_PRIVATE);

                            // Each line opens its own editor and applies it asynchronously. The
                            // next donnees_gen caller is expected to read these two values back
                            // for its request.
                            sp_data.edit().putString("der_date_data", new_data.getString("der_date")).apply();
                            sp_data.edit().putString("nom_fich", new_data.getString("nom_fich")).apply();

                            SharedPreferences sp_data_appli = context.getSharedPreferences("prefs_cnx", Context.MODE_PRIVATE);

                            // prem_lancement is cleared only on this first-sync path, not after a
                            // delta.
                            sp_data_appli.edit().putBoolean("prem_lancement", false).apply();

                            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                            // The local time is stored as two-digit day, month, hour and minute
                            // with a four-digit year, separated by dashes and a colon.
                            String date_synch = new SimpleDateFormat("dd-MM-yyyy HH:mm").format(new Date());
                            sp.edit().putString("date_der_synchro", date_synch).apply();

                            // The delegate receives the whole raw reply, not the reduced
                            // {"data":…} that was written.
                            if(delegate != null)
                                delegate.syncDonneesGenResponse(result);
                        }
                        catch(Exception e)
                        {
                            e.printStackTrace();
                            //Si j'ai un probleme à la lecture de la reponse du serveur, je supprime tout et je réinitialise
                            Data.supprime("donnees_amicare.json", context);
                            // The fresh task gets empty der_date and nom_fich and inherits
                            // delegate, which is not called here. return skips the file check at
                            // the end of the method.
                            donnees_gen(context, delegate, "", android_id, num_appli, "");
                            return;
                        }
                    }
                    else//si j'ai deja des donnees en cache, je récupère les modifications
                    {
                        try
                        {
                            // Delta path. The cached file is patched, replaced, or left alone
                            // depending on which key the reply carries.
                            JSONObject new_data = new JSONObject(result);
                            Log.i("rep_json", new_data.toString());

                            ObjectMapper mapper = new ObjectMapper();
                            // The cache is read as text and parsed only if a patch has to be
                            // applied.
                            String data_cache = Data.lire("donnees_amicare.json", context);

                            // "patch" is a JSON string that itself holds JSON. For example,
                            // "[{\"op\":\"replace\",\"path\":\"/data/n\",\"value\":2}]" applied to
                            // {"data":{"n":1}} gives {"data":{"n":2}}. Patch paths start at the
                            // stored document's root, so they include /data.
                            if(new_data.has("patch"))
                            {
                                JsonNode data_cache_json = mapper.readTree(data_cache);
                                JsonNode patch = mapper.readTree(new_data.getString("patch"));
                                // A patch operation that does not fit the cache throws
                                // JsonPatchApplicationException. The catch below then deletes the
                                // cache and reloads everything.
                                JsonNode newdatajson = JsonPatch.apply(patch, data_cache_json);

                                FileOutputStream os = context.openFileOutput("donnees_amicare.json", Context.MODE_PRIVATE);
                                Writer writer = new OutputStreamWriter(os, "UTF-8");
                                writer.write(newdatajson.toString());
                                writer.close();
                            }
                            else
                            {
                                // A reply with neither "patch" nor "data" leaves the file
                                // untouched but still advances der_date and nom_fich.
                                if(new_data.has("data"))
                                {
                                    //Je reformate mes nouvelles données récupérées
                                    JSONObject properdata = new JSONObject();
                                    properdata.put("data", new_data.getJSONObject("data"));

                                    FileOutputStream os = context.openFileOutput("donnees_amicare.json", Context.MODE_PRIVATE);
                                    Writer writer = new OutputStreamWriter(os, "UTF-8");
                                    writer.write(properdata.toString());
                                    writer.close();
                                }
                            }

                            SharedPreferences sp_data = context.getSharedPreferences("pref_data", Context.MODE_PRIVATE);

                            // der_date and nom_fich are required on every delta reply. If either
                            // is missing, the exception causes a full reload.
                            sp_data.edit().putString("der_date_data", new_data.getString("der_date")).apply();
                            sp_data.edit().putString("nom_fich", new_data.getString("nom_fich")).apply();

                            // The delegate is reached only when the file step and both preference
                            // writes succeeded.
                            if(delegate != null)
                                delegate.syncDonneesGenResponse(result);
                        }
                        catch(Exception e)
                        {
                            e.printStackTrace();
                            Data.supprime("donnees_amicare.json", context);
                            // This is the same recovery as on the first-sync path: empty der_date
                            // and nom_fich make the server send the whole document.
                            donnees_gen(context, delegate, "", android_id, num_appli, "");
                            return;
                        }
                    }
                }
                catch(Exception e)
                {
                    // The inner blocks catch Exception themselves, so only a throw from the
                    // Data.existe check lands here.
                    e.printStackTrace();
                }
            }
            else
            {
                // The delegate receives null, "" or "null" unchanged here, so callers must handle
                // all three. No answer starts no new sync: offline, it would start again at once.
                if(delegate != null)
                    delegate.syncDonneesGenResponse(result);
                return;
            }

            //Si le fichier est absent ou de longueur inferieure à 2, je le supprime et je relance une synchronisation complète
            if(Data.existe("donnees_amicare.json", context))
            {
                // Runs after an answer that was read; the recovery paths above have already
                // started their own full sync. A file of zero or one character cannot hold the
                // {"data": ...} wrapper, so it counts as corrupt.
                String data_cache = Data.lire("donnees_amicare.json", context);

                // "{}" has length 2 and is kept. An empty file or a single character triggers the
                // full reload.
                if(data_cache.length() <= 1)
                {
                    Data.supprime("donnees_amicare.json", context);
                    donnees_gen(context, delegate, "", android_id, num_appli, "");
                }
            }
            else
            {
                // Reached when the file is absent after a usable answer. It mirrors the branch
                // above by deleting and then requesting a full reload.
                Data.supprime("donnees_amicare.json", context);
                donnees_gen(context, delegate, "", android_id, num_appli, "");
            }
        }
    }

    /**
     * Posts the cached util_infos.json text and receives either the full document, when nothing
     * was cached, or a JSON Patch array. It authenticates with creer_auth, and a 401 calls
     * Misc.deconnexion.
     */
    class SyncUtilTask extends AsyncTask<URL, Integer, String>
    {
        public Context context = null;
        public SyncUtilResponse delegate = null;

        protected String doInBackground(URL... params)
        {
            String donnees = null;

            try
            {
                URL url = new URL(Constants.HOST + "/services/sync/util/infos");

                HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
                // creer_auth reads prefs_cnx directly, whereas SyncDonneesTask and the medecin
                // tasks use Misc.recup_userpass.
                conn.setRequestProperty("Authorization", creer_auth(context));

                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                conn.connect();

                // The whole cached file is sent as one string value, so it arrives escaped: a
                // cache of {"a":1} is sent as {"data":"{\"a\":1}"}, and no cache is sent as
                // {"data":""}.
                JSONObject json_req = new JSONObject();

                String donnees_sync = null;

                if(Data.existe("util_infos.json", context))
                {
                    donnees_sync = Data.lire("util_infos.json", context);
                    Log.i("data entree", donnees_sync);
                    // The server tells a first sync from a delta by whether this value is empty.
                    json_req.put("data", donnees_sync);
                }
                else
                    json_req.put("data", "");

                // Same order as the other POST tasks: connect, then write the body, then read the
                // status.
                OutputStream os = conn.getOutputStream();
                os.write(json_req.toString().getBytes("UTF-8"));
                os.close();

                int rep_code = conn.getResponseCode();

                if(rep_code == HttpURLConnection.HTTP_OK)
                {
                    // A 200 with an empty body yields "", which onPostExecute skips without
                    // writing.
                    donnees = "";
                    BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    String inputLine;

                    while ((inputLine = in.readLine()) != null)
                        donnees += inputLine;
                }
                else
                {
                    // Misc.deconnexion runs on the worker thread. donnees stays null.
                    if(rep_code == 401)
                        Misc.deconnexion(context);
                }
            }
            catch(IOException | JSONException e)
            {
                e.printStackTrace();
            }
            // Null after a failure, otherwise the body joined without line breaks.
            return donnees;
        }

        /**
         * With no cache the body is stored verbatim. With a cache, the body must be a JSON Patch
         * array, which is applied and written back in full.
         */
        protected void onPostExecute(String result)
        {
            if(result != null)
                Log.i("data sortie infos util", result);

            if(result != null && result.length() > 0)
            {
                try
                {
                    // Existence of the file, not its content, selects the path. A stale file is
                    // therefore always patched, never replaced.
                    if(!Data.existe("util_infos.json", context))
                    {
                        FileOutputStream os = context.openFileOutput("util_infos.json", Context.MODE_PRIVATE);
                        Writer writer = new OutputStreamWriter(os, "UTF-8");
                        writer.write(result);
                        writer.close();
                    }
                    else
                    {
                        ObjectMapper mapper = new ObjectMapper();
                        String data_cache = Data.lire("util_infos.json", context);
                        JsonNode data_cache_json = null;
                        // The same cached text that doInBackground sent is parsed here. A change
                        // in between would make the server's patch target a different document.
                        data_cache_json = mapper.readTree(data_cache);
                        JsonNode patch = mapper.readTree(result);
                        // For example, [{"op":"add","path":"/x","value":1}] applied to {} gives
                        // {"x":1}. The result replaces the whole file.
                        JsonNode newdatajson = JsonPatch.apply(patch, data_cache_json);

                        FileOutputStream os = context.openFileOutput("util_infos.json", Context.MODE_PRIVATE);
                        Writer writer = new OutputStreamWriter(os, "UTF-8");
                        writer.write(newdatajson.toString());
                        writer.close();
                    }
                }
                catch(IOException | JsonPatchApplicationException e)
                {
                    // A parse or patch error leaves util_infos.json as it was and starts no
                    // reload. The delegate below still runs.
                    e.printStackTrace();
                }
            }

            // The delegate is called on every path, including a null result, so implementations
            // must accept null.
            if(delegate != null)
                delegate.syncUtilResponse(result);
        }
    }

    /**
     * Fetches the hospital list with a GET and overwrites med_hosp.json with the reply as is. It
     * has no delta handling and no delegate.
     */
    class SyncHospTask extends AsyncTask<URL, Integer, String>
    {
        public Context context = null;

        protected String doInBackground(URL... params)
        {
            String donnees = null;

            try
            {
                SharedPreferences sp_identifiant = context.getSharedPreferences("prefs_cnx", Context.MODE_PRIVATE);
                // This reads key "id_util" from prefs_cnx, with 0 when absent. connect_wamp reads
                // "id_compte" for its own id.
                int id_med = sp_identifiant.getInt("id_util", 0);

                // With id_med 42 the path becomes /services/medecins/42/hopitaux. With no stored
                // id it becomes /services/medecins/0/hopitaux.
                URL url = new URL(Constants.HOST + String.format("/services/medecins/%d/hopitaux", id_med));

                HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();

                conn.setRequestProperty("Authorization", creer_auth(context));
                // A GET sends no body, so setDoOutput is left at its default.
                conn.setRequestMethod("GET");

                conn.connect();

                int rep_code = conn.getResponseCode();

                if(rep_code == HttpURLConnection.HTTP_OK)
                {
                    donnees = "";
                    BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    String inputLine;

                    while ((inputLine = in.readLine()) != null)
                        donnees += inputLine;
                }
                else
                {
                    if(rep_code == 401)
                        Misc.deconnexion(context);
                }
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
            return donnees;
        }

        /**
         * A non-empty body replaces the file. A null or empty result keeps the previous copy.
         */
        protected void onPostExecute(String result)
        {
            if(result != null)
                Log.i("data sortie hosp infos", result);

            if(result != null && result.length() > 0)
            {
                try
                {
                    // The reply is stored without parsing, so invalid JSON is saved as received.
                    FileOutputStream os = context.openFileOutput("med_hosp.json", Context.MODE_PRIVATE);
                    Writer writer = new OutputStreamWriter(os, "UTF-8");
                    writer.write(result);
                    writer.close();
                }
                catch(IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Syncs med_annuaire.json by the send-cache, store-or-patch scheme. Unlike its siblings, it
     * recovers from a failed patch by deleting the file and starting over.
     */
    class SyncAnnuaireTask extends AsyncTask<URL, Integer, String>
    {
        public Context context = null;

        protected String doInBackground(URL... params)
        {
            String donnees = null;

            try
            {
                URL url = new URL(Constants.HOST + "/services/sync/medecin/annuaire");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();

                String auth = null;
                String userpass = null;

                // Credentials come from Misc.recup_userpass. No connectivity check guards the
                // header here, unlike in SyncDonneesTask.
                userpass = Misc.recup_userpass(context);
                auth = "Basic " + new String(Base64.encode(userpass.getBytes(), Base64.NO_WRAP));
                conn.setRequestProperty("Authorization", auth);

                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                conn.connect();

                JSONObject json_req = new JSONObject();

                String donnees_sync = null;

                if(Data.existe("med_annuaire.json", context))
                {
                    donnees_sync = Data.lire("med_annuaire.json", context);
                    Log.i("data entree", donnees_sync);
                    json_req.put("data", donnees_sync);
                }
                else
                    json_req.put("data", "");

                OutputStream os = conn.getOutputStream();
                os.write(json_req.toString().getBytes("UTF-8"));
                os.close();

                int rep_code = conn.getResponseCode();

                if(rep_code == HttpURLConnection.HTTP_OK)
                {
                    donnees = "";
                    BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    String inputLine;

                    while ((inputLine = in.readLine()) != null)
                        donnees += inputLine;
                }
                else
                {
                    // A 401 on this endpoint sends the user to LaunchActivity instead of calling
                    // Misc.deconnexion.
                    if(rep_code == 401)
                        reinit_app(context);
                }
            }
            catch(IOException | JSONException e)
            {
                e.printStackTrace();
            }
            return donnees;
        }

        /**
         * Stores the body on a first sync, or applies it as a patch. On error it starts a full
         * resync.
         */
        protected void onPostExecute(String result)
        {
            if(result != null)
                Log.i("data sortie annuaire", result);

            if(result != null && result.length() > 0)
            {
                try
                {
                    // Without a cache the body is stored as the whole directory. With one, it is
                    // read as a patch.
                    if(!Data.existe("med_annuaire.json", context))
                    {
                        FileOutputStream os = context.openFileOutput("med_annuaire.json", Context.MODE_PRIVATE);
                        Writer writer = new OutputStreamWriter(os, "UTF-8");
                        writer.write(result);
                        writer.close();
                    }
                    else
                    {
                        ObjectMapper mapper = new ObjectMapper();

                        String data_cache = Data.lire("med_annuaire.json", context);

                        JsonNode data_cache_json = mapper.readTree(data_cache);

                        JsonNode patch = mapper.readTree(result);
                        // JsonPatchApplicationException means the patch does not match the cached
                        // document.
                        JsonNode newdatajson = JsonPatch.apply(patch, data_cache_json);

                        FileOutputStream os = context.openFileOutput("med_annuaire.json", Context.MODE_PRIVATE);
                        Writer writer = new OutputStreamWriter(os, "UTF-8");
                        writer.write(newdatajson.toString());
                        writer.close();
                    }
                }
                catch(IOException | JsonPatchApplicationException e)
                {
                    e.printStackTrace();
                    // Deleting first makes the new task send "data":"" and receive the complete
                    // directory. If that reply also cannot be parsed, the same cycle runs again.
                    Data.supprime("med_annuaire.json", context);
                    annuaire_med(context);
                }
            }
        }
    }

    /**
     * Syncs pat_messages.json with the same request and store-or-patch steps as the other medecin
     * tasks. The delegate is told about every result.
     */
    class SyncMsgTask extends AsyncTask<URL, Integer, String>
    {
        public Context        			      context = null;
        public SyncMsgResponse delegate = null;

        protected String doInBackground(URL... params)
        {
            String donnees = null;

            try
            {
                URL url = new URL(Constants.HOST + "/services/sync/medecin/messages");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();

                String auth = null;
                String userpass = null;

                userpass = Misc.recup_userpass(context);
                auth = "Basic " + new String(Base64.encode(userpass.getBytes(), Base64.NO_WRAP));
                conn.setRequestProperty("Authorization", auth);

                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                conn.connect();

                JSONObject json_req = new JSONObject();

                String donnees_sync = null;

                // The full cached message file is sent back on every run so the server can compute
                // a patch against it.
                if(Data.existe("pat_messages.json", context))
                {
                    donnees_sync = Data.lire("pat_messages.json", context);
                    Log.i("data entree", donnees_sync);
                    json_req.put("data", donnees_sync);
                }
                else
                    json_req.put("data", "");

                OutputStream os = conn.getOutputStream();
                os.write(json_req.toString().getBytes("UTF-8"));
                os.close();

                int rep_code = conn.getResponseCode();

                if(rep_code == HttpURLConnection.HTTP_OK)
                {
                    donnees = "";
                    BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    String inputLine;

                    while ((inputLine = in.readLine()) != null)
                        donnees += inputLine;
                }
                else
                {
                    if(rep_code == 401)
                        reinit_app(context);
                }
            }
            catch(IOException | JSONException e)
            {
                e.printStackTrace();
            }
            return donnees;
        }

        /**
         * Stores the first reply as is and patches later ones. Errors are only printed, and the
         * old file stays.
         */
        protected void onPostExecute(String result)
        {
            if(result != null)
                Log.i("data sortie msg", result);

            if(result != null && result.length() > 0)
            {
                try
                {
                    // The file's presence alone decides whether the reply is taken as a document
                    // or as a patch.
                    if(!Data.existe("pat_messages.json", context))
                    {
                        FileOutputStream os = context.openFileOutput("pat_messages.json", Context.MODE_PRIVATE);
                        Writer writer = new OutputStreamWriter(os, "UTF-8");
                        writer.write(result);
                        writer.close();
                    }
                    else
                    {
                        ObjectMapper mapper = new ObjectMapper();

                        String data_cache = Data.lire("pat_messages.json", context);

                        JsonNode data_cache_json = mapper.readTree(data_cache);

                        JsonNode patch = mapper.readTree(result);
                        JsonNode newdatajson = JsonPatch.apply(patch, data_cache_json);

                        FileOutputStream os = context.openFileOutput("pat_messages.json", Context.MODE_PRIVATE);
                        Writer writer = new OutputStreamWriter(os, "UTF-8");
                        writer.write(newdatajson.toString());
                        writer.close();
                    }
                }
                catch(IOException | JsonPatchApplicationException e)
                {
                    e.printStackTrace();
                }
            }

            // Runs even when result is null or its patch failed, so the delegate cannot tell
            // success from failure by being called.
            if(delegate != null)
                delegate.syncMsgResponse(result);
        }
    }

    /**
     * Syncs med_documents.json by the store-or-patch scheme and always notifies its delegate.
     */
    class SyncDocTask extends AsyncTask<URL, Integer, String>
    {
        public Context        			      context = null;
        public SyncDocResponse delegate = null;

        protected String doInBackground(URL... params)
        {
            String donnees = null;

            try
            {
                URL url = new URL(Constants.HOST + "/services/sync/medecin/documents");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();

                String auth = null;
                String userpass = null;

                userpass = Misc.recup_userpass(context);
                auth = "Basic " + new String(Base64.encode(userpass.getBytes(), Base64.NO_WRAP));
                conn.setRequestProperty("Authorization", auth);

                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                conn.connect();

                JSONObject json_req = new JSONObject();

                String donnees_sync = null;

                // The cached document text is sent so the next reply can be a patch against it.
                if(Data.existe("med_documents.json", context))
                {
                    donnees_sync = Data.lire("med_documents.json", context);
                    Log.i("data entree", donnees_sync);
                    json_req.put("data", donnees_sync);
                }
                else
                    json_req.put("data", "");

                OutputStream os = conn.getOutputStream();
                os.write(json_req.toString().getBytes("UTF-8"));
                os.close();

                int rep_code = conn.getResponseCode();

                if(rep_code == HttpURLConnection.HTTP_OK)
                {
                    donnees = "";
                    BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    String inputLine;

                    while ((inputLine = in.readLine()) != null)
                        donnees += inputLine;
                }
                else
                {
                    if(rep_code == 401)
                        reinit_app(context);
                }
            }
            catch(IOException | JSONException e)
            {
                e.printStackTrace();
            }
            return donnees;
        }

        /**
         * Same store-or-patch handling as SyncMsgTask. A failed patch keeps the old file and
         * starts no reload.
         */
        protected void onPostExecute(String result)
        {
            if(result != null)
                Log.i("data sortie doc", result);

            if(result != null && result.length() > 0)
            {
                try
                {
                    if(!Data.existe("med_documents.json", context))
                    {
                        FileOutputStream os = context.openFileOutput("med_documents.json", Context.MODE_PRIVATE);
                        Writer writer = new OutputStreamWriter(os, "UTF-8");
                        writer.write(result);
                        writer.close();
                    }
                    else
                    {
                        ObjectMapper mapper = new ObjectMapper();

                        String data_cache = Data.lire("med_documents.json", context);

                        JsonNode data_cache_json = mapper.readTree(data_cache);

                        JsonNode patch = mapper.readTree(result);
                        JsonNode newdatajson = JsonPatch.apply(patch, data_cache_json);

                        FileOutputStream os = context.openFileOutput("med_documents.json", Context.MODE_PRIVATE);
                        Writer writer = new OutputStreamWriter(os, "UTF-8");
                        writer.write(newdatajson.toString());
                        writer.close();
                    }
                }
                catch(IOException | JsonPatchApplicationException e)
                {
                    e.printStackTrace();
                }
            }

            // Called with null after a failed request as well.
            if(delegate != null)
                delegate.syncDocResponse(result);
        }
    }

    /**
     * Syncs alertes_infos.json using creer_auth credentials. It has no delegate, so completion is
     * visible only through the file.
     */
    class SyncAlertesTask extends AsyncTask<URL, Integer, String>
    {
        public Context context = null;

        protected String doInBackground(URL... params)
        {
            String donnees = null;

            try
            {
                URL url = new URL(Constants.HOST + "/services/sync/alertes/types");
                HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();

                // The header is built from prefs_cnx at request time, so credentials changed since
                // the last run are used at once.
                conn.setRequestProperty("Authorization", creer_auth(context));

                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                conn.connect();

                JSONObject json_req = new JSONObject();

                String donnees_sync = null;

                if(Data.existe("alertes_infos.json", context))
                {
                    donnees_sync = Data.lire("alertes_infos.json", context);
                    Log.i("data entree", donnees_sync);
                    json_req.put("data", donnees_sync);
                }
                else
                    json_req.put("data", "");

                OutputStream os = conn.getOutputStream();
                os.write(json_req.toString().getBytes("UTF-8"));
                os.close();

                int rep_code = conn.getResponseCode();

                if(rep_code == HttpURLConnection.HTTP_OK)
                {
                    donnees = "";
                    BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    String inputLine;

                    while ((inputLine = in.readLine()) != null)
                        donnees += inputLine;
                }
                else
                {
                    // A 401 calls Misc.deconnexion on the worker thread.
                    if(rep_code == 401)
                        Misc.deconnexion(context);
                }
            }
            catch(IOException | JSONException e)
            {
                e.printStackTrace();
            }
            return donnees;
        }

        /**
         * The first reply is stored whole and later replies are patches. Nothing is retried on
         * error.
         */
        protected void onPostExecute(String result)
        {
            if(result != null)
                Log.i("data sortie alertes", result);

            if(result != null && result.length() > 0)
            {
                try
                {
                    if(!Data.existe("alertes_infos.json", context))
                    {
                        FileOutputStream os = context.openFileOutput("alertes_infos.json", Context.MODE_PRIVATE);
                        Writer writer = new OutputStreamWriter(os, "UTF-8");
                        writer.write(result);
                        writer.close();
                    }
                    else
                    {
                        ObjectMapper mapper = new ObjectMapper();

                        String data_cache = Data.lire("alertes_infos.json", context);

                        JsonNode data_cache_json = mapper.readTree(data_cache);

                        JsonNode patch = mapper.readTree(result);
                        JsonNode newdatajson = JsonPatch.apply(patch, data_cache_json);

                        FileOutputStream os = context.openFileOutput("alertes_infos.json", Context.MODE_PRIVATE);
                        Writer writer = new OutputStreamWriter(os, "UTF-8");
                        writer.write(newdatajson.toString());
                        writer.close();
                    }
                }
                catch(IOException | JsonPatchApplicationException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Syncs form_type.json by the store-or-patch scheme, without a delegate.
     */
    class SyncFormTypeTask extends AsyncTask<URL, Integer, String>
    {
        public Context context = null;

        protected String doInBackground(URL... params)
        {
            String donnees = null;

            try
            {
                // Same request shape as the other sync endpoints: a POST whose "data" is the
                // cached file as a string.
                URL url = new URL(Constants.HOST + "/services/sync/formulaires/types");
                HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();

                conn.setRequestProperty("Authorization", creer_auth(context));

                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                conn.connect();

                JSONObject json_req = new JSONObject();

                String donnees_sync = null;

                if(Data.existe("form_type.json", context))
                {
                    donnees_sync = Data.lire("form_type.json", context);
                    Log.i("data entree", donnees_sync);
                    json_req.put("data", donnees_sync);
                }
                else
                    json_req.put("data", "");

                OutputStream os = conn.getOutputStream();
                os.write(json_req.toString().getBytes("UTF-8"));
                os.close();

                int rep_code = conn.getResponseCode();

                if(rep_code == HttpURLConnection.HTTP_OK)
                {
                    donnees = "";
                    BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    String inputLine;

                    while ((inputLine = in.readLine()) != null)
                        donnees += inputLine;
                }
                else
                {
                    if(rep_code == 401)
                        Misc.deconnexion(context);
                }
            }
            catch(IOException | JSONException e)
            {
                e.printStackTrace();
            }
            return donnees;
        }

        /**
         * Writes the first reply verbatim and later replies as patches. A failed patch leaves the
         * file as it was.
         */
        protected void onPostExecute(String result)
        {
            if(result != null)
                Log.i("data sortie form type", result);

            if(result != null && result.length() > 0)
            {
                try
                {
                    if(!Data.existe("form_type.json", context))
                    {
                        FileOutputStream os = context.openFileOutput("form_type.json", Context.MODE_PRIVATE);
                        Writer writer = new OutputStreamWriter(os, "UTF-8");
                        writer.write(result);
                        writer.close();
                    }
                    else
                    {
                        ObjectMapper mapper = new ObjectMapper();

                        String data_cache = Data.lire("form_type.json", context);

                        JsonNode data_cache_json = mapper.readTree(data_cache);

                        JsonNode patch = mapper.readTree(result);
                        JsonNode newdatajson = JsonPatch.apply(patch, data_cache_json);

                        FileOutputStream os = context.openFileOutput("form_type.json", Context.MODE_PRIVATE);
                        Writer writer = new OutputStreamWriter(os, "UTF-8");
                        writer.write(newdatajson.toString());
                        writer.close();
                    }
                }
                catch(IOException | JsonPatchApplicationException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Syncs form_med.json. Unlike SyncMsgTask and SyncDocTask, it calls its delegate only after a
     * successful write.
     */
    class SyncFormMedTask extends AsyncTask<URL, Integer, String>
    {
        public Context context = null;
        public SyncFormResponse delegate = null;

        protected String doInBackground(URL... params)
        {
            String donnees = null;

            try
            {
                // The connection is opened as HttpsURLConnection, as in the other tasks that use
                // creer_auth.
                URL url = new URL(Constants.HOST + "/services/sync/medecin/form");
                HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();

                conn.setRequestProperty("Authorization", creer_auth(context));

                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                conn.connect();

                JSONObject json_req = new JSONObject();

                String donnees_sync = null;

                if(Data.existe("form_med.json", context))
                {
                    donnees_sync = Data.lire("form_med.json", context);
                    Log.i("data entree", donnees_sync);
                    json_req.put("data", donnees_sync);
                }
                else
                    json_req.put("data", "");

                OutputStream os = conn.getOutputStream();
                os.write(json_req.toString().getBytes("UTF-8"));
                os.close();

                int rep_code = conn.getResponseCode();

                if(rep_code == HttpURLConnection.HTTP_OK)
                {
                    donnees = "";
                    BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    String inputLine;

                    while ((inputLine = in.readLine()) != null)
                        donnees += inputLine;
                }
                else
                {
                    if(rep_code == 401)
                        Misc.deconnexion(context);
                }
            }
            catch(IOException | JSONException e)
            {
                e.printStackTrace();
            }
            return donnees;
        }

        /**
         * Store-or-patch as in the sibling tasks. The delegate call sits inside the try, after the
         * write.
         */
        protected void onPostExecute(String result)
        {
            if(result != null)
                Log.i("data sortie form med", result);

            if(result != null && result.length() > 0)
            {
                try
                {
                    if(!Data.existe("form_med.json", context))
                    {
                        FileOutputStream os = context.openFileOutput("form_med.json", Context.MODE_PRIVATE);
                        Writer writer = new OutputStreamWriter(os, "UTF-8");
                        writer.write(result);
                        writer.close();
                    }
                    else
                    {
                        ObjectMapper mapper = new ObjectMapper();

                        String data_cache = Data.lire("form_med.json", context);

                        JsonNode data_cache_json = mapper.readTree(data_cache);

                        JsonNode patch = mapper.readTree(result);
                        JsonNode newdatajson = JsonPatch.apply(patch, data_cache_json);

                        FileOutputStream os = context.openFileOutput("form_med.json", Context.MODE_PRIVATE);
                        Writer writer = new OutputStreamWriter(os, "UTF-8");
                        writer.write(newdatajson.toString());
                        writer.close();
                    }

                    // Reached only after the file was written. A failed request, an I/O error or a
                    // patch that does not apply skips the delegate.
                    if(delegate != null)
                        delegate.syncFormResponse(result);
                }
                catch(IOException | JsonPatchApplicationException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Syncs events_med.json by the store-or-patch scheme, with no delegate.
     */
    class SyncEventMedTask extends AsyncTask<URL, Integer, String>
    {
        public Context context = null;

        protected String doInBackground(URL... params)
        {
            String donnees = null;

            try
            {
                // The request body follows the same "data" convention as the other POST sync
                // tasks.
                URL url = new URL(Constants.HOST + "/services/sync/medecin/events");
                HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();

                conn.setRequestProperty("Authorization", creer_auth(context));

                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                conn.connect();

                JSONObject json_req = new JSONObject();

                String donnees_sync = null;

                if(Data.existe("events_med.json", context))
                {
                    donnees_sync = Data.lire("events_med.json", context);
                    Log.i("data entree", donnees_sync);
                    json_req.put("data", donnees_sync);
                }
                else
                    json_req.put("data", "");

                OutputStream os = conn.getOutputStream();
                os.write(json_req.toString().getBytes("UTF-8"));
                os.close();

                int rep_code = conn.getResponseCode();

                if(rep_code == HttpURLConnection.HTTP_OK)
                {
                    donnees = "";
                    BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    String inputLine;

                    while ((inputLine = in.readLine()) != null)
                        donnees += inputLine;
                }
                else
                {
                    if(rep_code == 401)
                        Misc.deconnexion(context);
                }
            }
            catch(IOException | JSONException e)
            {
                e.printStackTrace();
            }
            return donnees;
        }

        /**
         * The first reply is stored whole, later replies are patched. Errors leave the file
         * unchanged.
         */
        protected void onPostExecute(String result)
        {
            if(result != null)
                Log.i("data sortie event med", result);

            if(result != null && result.length() > 0)
            {
                try
                {
                    if(!Data.existe("events_med.json", context))
                    {
                        FileOutputStream os = context.openFileOutput("events_med.json", Context.MODE_PRIVATE);
                        Writer writer = new OutputStreamWriter(os, "UTF-8");
                        writer.write(result);
                        writer.close();
                    }
                    else
                    {
                        ObjectMapper mapper = new ObjectMapper();

                        String data_cache = Data.lire("events_med.json", context);

                        JsonNode data_cache_json = mapper.readTree(data_cache);

                        JsonNode patch = mapper.readTree(result);
                        JsonNode newdatajson = JsonPatch.apply(patch, data_cache_json);

                        FileOutputStream os = context.openFileOutput("events_med.json", Context.MODE_PRIVATE);
                        Writer writer = new OutputStreamWriter(os, "UTF-8");
                        writer.write(newdatajson.toString());
                        writer.close();
                    }
                }
                catch(IOException | JsonPatchApplicationException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Syncs rdv_med.json by the store-or-patch scheme and also records the sync time after a
     * patched update.
     */
    class SyncRDVMedTask extends AsyncTask<URL, Integer, String>
    {
        public Context context = null;
        public SyncRDVResponse delegate = null;

        protected String doInBackground(URL... params)
        {
            String donnees = null;

            try
            {
                // Same POST body convention. The cached rdv_med.json text is sent under "data".
                URL url = new URL(Constants.HOST + "/services/sync/medecin/rdv");
                HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();

                conn.setRequestProperty("Authorization", creer_auth(context));

                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                conn.connect();

                JSONObject json_req = new JSONObject();

                String donnees_sync = null;

                if(Data.existe("rdv_med.json", context))
                {
                    donnees_sync = Data.lire("rdv_med.json", context);
                    Log.i("data entree", donnees_sync);
                    json_req.put("data", donnees_sync);
                }
                else
                    json_req.put("data", "");

                OutputStream os = conn.getOutputStream();
                os.write(json_req.toString().getBytes("UTF-8"));
                os.close();

                int rep_code = conn.getResponseCode();

                if(rep_code == HttpURLConnection.HTTP_OK)
                {
                    donnees = "";
                    BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    String inputLine;

                    while ((inputLine = in.readLine()) != null)
                        donnees += inputLine;
                }
                else
                {
                    if(rep_code == 401)
                        Misc.deconnexion(context);
                }
            }
            catch(IOException | JSONException e)
            {
                e.printStackTrace();
            }
            return donnees;
        }

        /**
         * A null or empty result skips everything here, including the delegate.
         */
        protected void onPostExecute(String result)
        {
            if(result != null)
                Log.i("data sortie rdv med", result);

            if(result != null && result.length() > 0)
            {
                try
                {
                    if(!Data.existe("rdv_med.json", context))
                    {
                        FileOutputStream os = context.openFileOutput("rdv_med.json", Context.MODE_PRIVATE);
                        Writer writer = new OutputStreamWriter(os, "UTF-8");
                        writer.write(result);
                        writer.close();
                    }
                    else
                    {
                        ObjectMapper mapper = new ObjectMapper();

                        String data_cache = Data.lire("rdv_med.json", context);

                        JsonNode data_cache_json = mapper.readTree(data_cache);

                        JsonNode patch = mapper.readTree(result);
                        JsonNode newdatajson = JsonPatch.apply(patch, data_cache_json);

                        FileOutputStream os = context.openFileOutput("rdv_med.json", Context.MODE_PRIVATE);
                        Writer writer = new OutputStreamWriter(os, "UTF-8");
                        writer.write(newdatajson.toString());
                        writer.close();

                        // date_der_synchro is updated only on the patch path, not when
                        // rdv_med.json is first created. SyncDonneesTask writes the same key on
                        // its first sync.
                        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                        String date_synch = new SimpleDateFormat("dd-MM-yyyy HH:mm").format(new Date());
                        sp.edit().putString("date_der_synchro", date_synch).apply();
                    }

                    // Reached after either write path. An exception above skips it.
                    if(delegate != null)
                        delegate.syncRDVResponse(result);
                }
                catch(IOException | JsonPatchApplicationException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * There is one slot per listened topic. Each wamp_ecoute_* method unsubscribes the previous
     * holder of its slot before storing the new subscription.
     */
    static public Subscription sub_ecoute_msg = null;
    static public Subscription sub_ecoute_rep_dem = null;
    static public Subscription sub_ecoute_nouv_dem = null;
    static public Subscription sub_ecoute_ferm_cnx = null;
    static public Subscription sub_ecoute_ret_braceletPat = null;
    static public Subscription sub_ecoute_ret_litPat = null;

    /**
     * Dismissed and cleared on the first status change of a client built by connect_wamp, whether
     * that change connects or not.
     */
    static public ProgressDialog cnx_diag = null;

    /**
     * Null means no client. Every error handler and disconnect_wamp reset it to null so the next
     * connect_wamp builds a fresh client.
     */
    static public WampClient wampclient = null;
    /**
     * Holds the toString of the last reported client state. Only the status callback writes it.
     */
    static public String statut = null;
    /**
     * Set from prefs_cnx "id_compte" on every connect_wamp. It names the listened topics and is
     * sent as id_util in the list requests.
     */
    static public int id_util = 0;
    /**
     * Kept so that error handlers, which run without a context of their own, can call connect_wamp
     * again. Each connect_wamp overwrites it.
     */
    static public Context cont = null;

    /**
     * Log tag for the connection and message traces.
     */
    protected static final String TAG = "DEBUG_WAMP";

    /**
     * Builds and opens the shared client if none exists. Otherwise it calls delegate at once, even
     * if the existing client is still connecting.
     */
    static public void connect_wamp(Context cont, final WampConnected delegate)
    {
        Log.i(TAG,"connect_wamp -- DEBUT");

        final SharedPreferences sp = cont.getSharedPreferences("prefs_cnx", Context.MODE_PRIVATE);
        // Read on every call, including when a client already exists, so listeners registered
        // afterwards use the current account.
        id_util = sp.getInt("id_compte", 0);
        Sync.cont = cont;

        // The check is on the object only. A client left in a reconnect or disconnected state
        // still counts as connected here.
        if(wampclient == null)
        {
            Log.i(TAG,"CONNEXION");

            try
            {
                NettyWampClientConnectorProvider connectorProvider = new NettyWampClientConnectorProvider();

                WampClientBuilder builder = new WampClientBuilder();

                // Up to 12 reconnect attempts 5 seconds apart, about one minute in total.
                // withCloseOnErrors(true) closes the client when an error occurs.
                builder.withConnectorProvider(connectorProvider).withUri(Constants.CHAT_URL).withRealm("realm1")
                       .withNrReconnects(12).withCloseOnErrors(true).withReconnectInterval(5, TimeUnit.SECONDS);

                // If build or open throws, the exception is only printed. delegate is then not
                // called, and wampclient stays null when build failed.
                wampclient = builder.build();

                // Every state change passes through here. ConnectedState can be reached again
                // after an automatic reconnect, so delegate may run more than once per
                // connect_wamp.
                wampclient.statusChanged().subscribe(new Action1<WampClient.State>()
                {
                    @Override
                    public void call(WampClient.State state)
                    {
                        Log.i(TAG,"state = " + state.toString());
                        statut = state.toString();

                        // Only ConnectedState notifies the delegate. Other states just dismiss the
                        // dialog.
                        if(state instanceof WampClient.ConnectedState)
                        {
                            try
                            {
                                // Blocks the thread delivering the state event for one second
                                // before the dialog is dismissed and the delegate runs.
                                Thread.sleep(1000);
                            }
                            catch(InterruptedException e)
                            {
                                e.printStackTrace();
                            }

                            if(cnx_diag != null)
                            {
                                cnx_diag.dismiss();
                                cnx_diag = null;
                            }

                            delegate.WampConnected();
                        }
                        else
                        {
                            // A connecting or disconnected state also closes the dialog, so the
                            // dialog does not wait for a successful connection.
                            if(cnx_diag != null)
                            {
                                cnx_diag.dismiss();
                                cnx_diag = null;
                            }
                        }
                    }
                }, new Action1<Throwable>()
                {
                    // An error on the status stream throws the client away and builds a new one
                    // with the same delegate, using the context saved in Sync.cont.
                    @Override
                    public void call(Throwable t)
                    {
                        t.printStackTrace();
                        wampclient.close();
                        wampclient = null;
                        // Because wampclient was just set to null, this call always takes the
                        // build branch.
                        connect_wamp(Sync.cont, delegate);
                    }
                });

                // open starts connecting without waiting. The result arrives through the status
                // callback above.
                wampclient.open();
            }
            catch(Exception e)
            {
                // Reached for errors during build or open.
                e.printStackTrace();
            }
        }
        else
        {
            Log.i(TAG,"DEJA CONNECTE");
            // The delegate is invoked synchronously on the caller's thread here, unlike the
            // asynchronous path above.
            delegate.WampConnected();
        }
    }

    /**
     * Closes and forgets the client. The sub_ecoute_* fields keep their values; wamp_unsub and
     * wamp_unsub_dem clear two of them.
     */
    static public void disconnect_wamp()
    {
        Log.i("TCHAT","disconnect_wamp -- DEBUT");

        if(wampclient != null)
        {
            wampclient.close();
            wampclient = null;
        }
    }

    /**
     * Clears only the incoming-message subscription. The other listeners stay active.
     */
    static public void wamp_unsub()
    {
        Log.i("TCHAT","wamp_unsub -- Sync -- DEBUT");

        if(sub_ecoute_msg != null)
        {
            sub_ecoute_msg.unsubscribe();
            sub_ecoute_msg = null;
        }
    }

    /**
     * Clears only the new-request subscription.
     */
    static public void wamp_unsub_dem()
    {
        Log.i("TCHAT","wamp_unsub_dem -- Sync -- DEBUT");

        if(sub_ecoute_nouv_dem != null)
        {
            sub_ecoute_nouv_dem.unsubscribe();
            sub_ecoute_nouv_dem = null;
        }
    }

    /**
     * Listens on the per-user message topic. Each event becomes an sda_* record, is appended to
     * chat_dial_<id_conv>.json and then goes to delegate. wampclient must already exist.
     */
    static public void wamp_ecoute_msg(final WampEcouteMsg delegate, final WampConnected delegate_cnx, final Context context)
    {
        Log.i("TCHAT","wamp_ecoute_msg -- Sync -- DEBUT");

        // Dropping the previous subscription keeps a single listener on this topic, however often
        // the method is called.
        if(sub_ecoute_msg != null)
        {
            sub_ecoute_msg.unsubscribe();
            sub_ecoute_msg = null;
        }

        // The topic name is a fixed prefix followed by id_util, so id_util 42 listens on a name
        // ending in user_42.
        sub_ecoute_msg = wampclient.makeSubscription("fr.amicare.tchat.user_" + id_util, JsonNode.class)
                                   .subscribe(new Action1<JsonNode>()
                                   {
                                       @Override
                                       public void call(JsonNode arguments)
                                       {
                                           Log.i(TAG,"NOUVEAU MESSAGE:" + arguments.toString());

                                           try
                                           {
                                               // The keys util, util_tchat, dest_tchat, message,
                                               // date_mess, id_mess, id_conv, fichier and fich_nom
                                               // are required. A missing one throws JSONException
                                               // and the message is dropped before anything is
                                               // written.
                                               JSONObject new_mess = new JSONObject(arguments.toString());

                                               JSONObject mess_insert = new JSONObject();
                                               mess_insert.put("sda_util_exp", new_mess.getInt("util"));
                                               mess_insert.put("sda_id_tchat_exp", new_mess.getString("util_tchat"));
                                               mess_insert.put("sda_id_tchat_dest", new_mess.getString("dest_tchat"));
                                               mess_insert.put("sda_mess", new_mess.getString("message"));
                                               mess_insert.put("sda_date_mess", new_mess.getString("date_mess"));
                                               // date_mess fills both sda_date_mess and sda_date.
                                               // wamp_recup_der_msg later reads sda_date of the
                                               // last stored message.
                                               mess_insert.put("sda_date", new_mess.getString("date_mess"));
                                               mess_insert.put("sda_ser", new_mess.getInt("id_mess"));
                                               mess_insert.put("sda_suc", new_mess.getInt("id_conv"));
                                               // The recipient is always the local id_util, and
                                               // every incoming message is stored with sda_lu "N".
                                               mess_insert.put("sda_util_dest", id_util);
                                               mess_insert.put("sda_lu", "N");
                                               mess_insert.put("sda_fich_src", new_mess.getString("fichier"));
                                               mess_insert.put("sda_fich_nom", new_mess.getString("fich_nom"));

                                               // Only a true bouton copies an extra key: the first
                                               // present of id_appel, id_audio and id_screen, in
                                               // that order. A true bouton with none of them adds
                                               // nothing.
                                               if(new_mess.has("bouton") && new_mess.getBoolean("bouton"))
                                               {
                                                   if(new_mess.has("id_appel"))
                                                   {
                                                       mess_insert.put("bouton", new_mess.getBoolean("bouton"));
                                                       mess_insert.put("id_appel", new_mess.getString("id_appel"));
                                                   }
                                                   else if(new_mess.has("id_audio"))
                                                   {
                                                       mess_insert.put("bouton", new_mess.getBoolean("bouton"));
                                                       mess_insert.put("id_audio", new_mess.getString("id_audio"));
                                                   }
                                                   else if(new_mess.has("id_screen"))
                                                   {
                                                       mess_insert.put("bouton", new_mess.getBoolean("bouton"));
                                                       mess_insert.put("id_screen", new_mess.getString("id_screen"));
                                                   }
                                               }

                                               // Appending keeps the newest message last, which
                                               // wamp_recup_der_msg relies on. This path does not
                                               // apply the 100-message cap.
                                               if(Data.existe(String.format("chat_dial_%d.json", new_mess.getInt("id_conv")), context))
                                               {
                                                   JSONArray liste_mess = new JSONArray(Data.lire(String.format("chat_dial_%d.json", new_mess.getInt("id_conv")), context));
                                                   liste_mess.put(mess_insert);

                                                   FileOutputStream os = context.openFileOutput(String.format("chat_dial_%d.json", new_mess.getInt("id_conv")), Context.MODE_PRIVATE);
                                                   Writer writer = new OutputStreamWriter(os, "UTF-8");
                                                   writer.write(liste_mess.toString());
                                                   writer.close();
                                               }
                                               else
                                               {
                                                   // With no conversation file yet, the message starts
                                                   // a new one-element array.
                                                   JSONArray liste_mess = new JSONArray();
                                                   liste_mess.put(mess_insert);

                                                   FileOutputStream os = context.openFileOutput(String.format("chat_dial_%d.json", new_mess.getInt("id_conv")), Context.MODE_PRIVATE);
                                                   Writer writer = new OutputStreamWriter(os, "UTF-8");
                                                   writer.write(liste_mess.toString());
                                                   writer.close();
                                               }

                                               // sda_pseudo is added after the write, so it reaches
                                               // the delegate but is not stored. A missing pseudo
                                               // throws after the file has already been updated,
                                               // and the delegate is not called.
                                               mess_insert.put("sda_pseudo", new_mess.getString("pseudo"));

                                               delegate.WampEcouteMsg(mess_insert);
                                           }
                                           catch(JSONException | IOException e)
                                           {
                                               // The message is lost on this path, and the
                                               // subscription keeps listening.
                                               e.printStackTrace();
                                           }
                                       }
                                   }, new Action1<Throwable>()
                                   {
                                       // An error on the subscription closes the shared client and
                                       // reconnects with delegate_cnx. This listener is not
                                       // re-subscribed automatically.
                                       @Override
                                       public void call(Throwable t)
                                       {
                                           Log.i("AMICARE", "c'est quoi le probleme?");
                                           t.printStackTrace();
                                           wampclient.close();
                                           wampclient = null;
                                           connect_wamp(Sync.cont, delegate_cnx);
                                       }
                                   });
    }

    /**
     * Listens for answers to contact requests. Each answer triggers a conversation list refresh
     * and then the delegate.
     */
    static public void wamp_ecoute_rep_dem(final WampEcouteRepDem delegate, final WampConnected delegate_cnx, final Context context)
    {
        Log.i("TCHAT","wamp_ecoute_rep_dem -- Sync -- DEBUT");

        if(sub_ecoute_rep_dem != null)
        {
            sub_ecoute_rep_dem.unsubscribe();
            sub_ecoute_rep_dem = null;
        }

        // The topic name ends in rep_cnx_ followed by id_util.
        sub_ecoute_rep_dem = wampclient.makeSubscription("fr.amicare.tchat.util.rep_cnx_" + id_util, JsonNode.class)
                                       .subscribe(new Action1<JsonNode>()
                                       {
                                           @Override
                                           public void call(JsonNode arguments)
                                           {
                                               Log.i(TAG, "NOUVELLE REPONSE CONTACT:" + arguments.toString());

                                               try
                                               {
                                                   JSONObject rep = new JSONObject(arguments.toString());

                                                   // The refresh runs asynchronously and has no
                                                   // delegate, so chat_dial.json may still hold the old
                                                   // list when the delegate below runs.
                                                   wamp_recup_list_conv(context, null);

                                                   // delegate is called without a null check, so it
                                                   // must be supplied.
                                                   delegate.WampEcouteRepDem(rep);
                                               }
                                               catch(JSONException e)
                                               {
                                                   e.printStackTrace();
                                               }
                                           }
                                       }, new Action1<Throwable>()
                                       {
                                           @Override
                                           public void call(Throwable t)
                                           {
                                               t.printStackTrace();
                                               wampclient.close();
                                               wampclient = null;
                                               connect_wamp(Sync.cont, delegate_cnx);
                                           }
                                       });
    }

    /**
     * Listens for incoming contact requests and refreshes chat_cnx.json for each one.
     */
    static public void wamp_ecoute_nouv_dem(final WampEcouteNouvDem delegate, final WampConnected delegate_cnx, final Context context)
    {
        Log.i("TCHAT","wamp_ecoute_nouv_dem -- Sync -- DEBUT");

        if(sub_ecoute_nouv_dem != null)
        {
            sub_ecoute_nouv_dem.unsubscribe();
            sub_ecoute_nouv_dem = null;
        }

        sub_ecoute_nouv_dem = wampclient.makeSubscription("fr.amicare.tchat.util.dem_cnx_" + id_util, JsonNode.class)
                                        .subscribe(new Action1<JsonNode>()
                                        {
                                            @Override
                                            public void call(JsonNode arguments)
                                            {
                                                Log.i(TAG, "NOUVELLE DEMANDE CONTACT:" + arguments.toString());

                                                try
                                                {
                                                    JSONObject nouv_dem = new JSONObject(arguments.toString());

                                                    // Started before the delegate, but not finished
                                                    // before it: the call returns at once.
                                                    wamp_recup_list_cnx(context, null);

                                                    delegate.WampEcouteNouvDem(nouv_dem);
                                                }
                                                catch(JSONException e)
                                                {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }, new Action1<Throwable>()
                                        {
                                            @Override
                                            public void call(Throwable t)
                                            {
                                                t.printStackTrace();
                                                wampclient.close();
                                                wampclient = null;
                                                connect_wamp(Sync.cont, delegate_cnx);
                                            }
                                        });
    }

    /**
     * Listens for conversation closings. Like new requests, each one refreshes the connection
     * list, not the conversation list.
     */
    static public void wamp_ecoute_ferm_cnx(final WampEcouteFermCnx delegate, final WampConnected delegate_cnx, final Context context)
    {
        Log.i("TCHAT","wamp_ecoute_ferm_cnx -- Sync -- DEBUT");

        if(sub_ecoute_ferm_cnx != null)
        {
            sub_ecoute_ferm_cnx.unsubscribe();
            sub_ecoute_ferm_cnx = null;
        }

        sub_ecoute_ferm_cnx = wampclient.makeSubscription("fr.amicare.tchat.util.ferm_conv_" + id_util, JsonNode.class)
                                         .subscribe(new Action1<JsonNode>()
                                         {
                                             @Override
                                             public void call(JsonNode arguments)
                                             {
                                                 Log.i(TAG, "FERMETURE CONV:" + arguments.toString());

                                                 try
                                                 {
                                                     JSONObject ferm_cnx = new JSONObject(arguments.toString());

                                                     // Each closing event refetches chat_cnx.json in the
                                                     // background.
                                                     wamp_recup_list_cnx(context, null);

                                                     delegate.WampEcouteFermCnx(ferm_cnx);
                                                 }
                                                 catch(JSONException e)
                                                 {
                                                     e.printStackTrace();
                                                 }
                                             }
                                         }, new Action1<Throwable>()
                                         {
                                             @Override
                                             public void call(Throwable t)
                                             {
                                                 t.printStackTrace();
                                                 wampclient.close();
                                                 wampclient = null;
                                                 connect_wamp(Sync.cont, delegate_cnx);
                                             }
                                         });
    }

    /**
     * Forwards each event on its topic to delegate unchanged. context is accepted but not used.
     */
    static public void wamp_ecoute_ret_braceletPat(final WampEcouteRetBraceletPat delegate, final WampConnected delegate_cnx, final Context context)
    {
        Log.i("TCHAT","wamp_ecoute_ret_braceletPat -- Sync -- DEBUT");

        if(sub_ecoute_ret_braceletPat != null)
        {
            sub_ecoute_ret_braceletPat.unsubscribe();
            sub_ecoute_ret_braceletPat = null;
        }

        sub_ecoute_ret_braceletPat = wampclient.makeSubscription("fr.amicare.ret_braceletPat_" + id_util, JsonNode.class)
                                               .subscribe(new Action1<JsonNode>()
                                               {
                                                   @Override
                                                   public void call(JsonNode arguments)
                                                   {
                                                       try
                                                       {
                                                           // Payloads that are not a JSON object throw here and
                                                           // are skipped.
                                                           JSONObject data = new JSONObject(arguments.toString());
                                                           delegate.WampEcouteRetBraceletPat(data);
                                                       }
                                                       catch(JSONException e)
                                                       {
                                                           e.printStackTrace();
                                                       }
                                                   }
                                               }, new Action1<Throwable>()
                                               {
                                                   @Override
                                                   public void call(Throwable t)
                                                   {
                                                       t.printStackTrace();
                                                       wampclient.close();
                                                       wampclient = null;
                                                       connect_wamp(Sync.cont, delegate_cnx);
                                                   }
                                               });
    }

    /**
     * Same pass-through as wamp_ecoute_ret_braceletPat, on the litPat topic for id_util.
     */
    static public void wamp_ecoute_ret_litPat(final WampEcouteRetLitPat delegate, final WampConnected delegate_cnx, final Context context)
    {
        Log.i("TCHAT","wamp_ecoute_ret_litPat -- Sync -- DEBUT");

        if(sub_ecoute_ret_litPat != null)
        {
            sub_ecoute_ret_litPat.unsubscribe();
            sub_ecoute_ret_litPat = null;
        }

        sub_ecoute_ret_litPat = wampclient.makeSubscription("fr.amicare.ret_litPat_" + id_util, JsonNode.class)
                                          .subscribe(new Action1<JsonNode>()
                                          {
                                              @Override
                                              public void call(JsonNode arguments)
                                              {
                                                  try
                                                  {
                                                      JSONObject data = new JSONObject(arguments.toString());
                                                      delegate.WampEcouteRetLitPat(data);
                                                  }
                                                  catch(JSONException e)
                                                  {
                                                      e.printStackTrace();
                                                  }
                                              }
                                          }, new Action1<Throwable>()
                                          {
                                              @Override
                                              public void call(Throwable t)
                                              {
                                                  t.printStackTrace();
                                                  wampclient.close();
                                                  wampclient = null;
                                                  connect_wamp(Sync.cont, delegate_cnx);
                                              }
                                          });
    }

    /**
     * Requests the conversation list and stores the reply verbatim in chat_dial.json.
     * wamp_recup_der_msg reads that file as an array of objects carrying suc_ser.
     */
    static public void wamp_recup_list_conv(final Context context, final WampRecupListConv delegate)
    {
        Log.i("TCHAT","wamp_recup_list_conv -- Sync -- DEBUT");

        Map params = new HashMap();
        // id_util is sent as a string, and type is always "U".
        params.put("id_util", String.valueOf(id_util));
        params.put("type", "U");

        try
        {
            // Exceptions thrown synchronously by the call, including one from a null wampclient,
            // are caught below. wamp_recup_list_cnx has no such guard.
            wampclient.call("fr.amicare.tchat.env_dem_list_conv", JsonNode.class, params)
                      .subscribe(new Action1<JsonNode>()
                      {
                          @Override
                          public void call(JsonNode arguments)
                          {
                              try
                              {
                                  Log.i("env_dem_list_conv", arguments.toString());

                                  // The whole previous list is replaced. No merging takes place.
                                  FileOutputStream os = context.openFileOutput("chat_dial.json", Context.MODE_PRIVATE);
                                  Writer writer = new OutputStreamWriter(os, "UTF-8");
                                  writer.write(arguments.toString());
                                  writer.close();

                                  if(delegate != null)
                                      delegate.WampRecupListConv();
                              }
                              catch(IOException e)
                              {
                                  e.printStackTrace();
                              }
                          }
                      }, new Action1<Throwable>()
                      {
                          @Override
                          public void call(Throwable t)
                          {
                              // A failed call is only printed. It neither reconnects nor notifies
                              // the delegate.
                              t.printStackTrace();
                          }
                      });
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Requests the connection list and overwrites chat_cnx.json with the reply.
     */
    static public void wamp_recup_list_cnx(final Context context, final WampRecupListCnx delegate)
    {
        Log.i("TCHAT","wamp_recup_list_cnx -- Sync -- DEBUT");

        Map params = new HashMap();
        params.put("id_util", String.valueOf(id_util));
        params.put("type", "U");

        // This call runs unguarded, so it needs a live wampclient.
        wampclient.call("fr.amicare.tchat.env_dem_list_cnx", JsonNode.class, params)
                  .subscribe(new Action1<JsonNode>()
                  {
                      @Override
                      public void call(JsonNode arguments)
                      {
                          try
                          {
                              Log.i("env_dem_list_cnx", arguments.toString());

                              FileOutputStream os = context.openFileOutput("chat_cnx.json", Context.MODE_PRIVATE);
                              Writer writer = new OutputStreamWriter(os, "UTF-8");
                              writer.write(arguments.toString());
                              writer.close();

                              if(delegate != null)
                                  delegate.WampRecupListCnx();
                          }
                          catch(IOException e)
                          {
                              e.printStackTrace();
                          }
                      }
                  }, new Action1<Throwable>()
                  {
                      @Override
                      public void call(Throwable t)
                      {
                          t.printStackTrace();
                      }
                  });
    }

    /**
     * Tells the server, per conversation, the sda_date of the last stored message. It then appends
     * the returned newer messages to each file, keeping at most the last 100, and notifies
     * delegate.
     */
    static public void wamp_recup_der_msg(final Context context, final WampRecupDerMsg delegate)
    {
        Log.i("TCHAT","wamp_recup_der_msg -- Sync -- DEBUT");

        // If chat_dial.json is missing or unreadable, the array stays empty or partly filled, and
        // the request is still sent.
        JSONArray data_donnees = new JSONArray();

        try
        {
            // Each conversation in chat_dial.json must carry an integer suc_ser.
            if(Data.existe("chat_dial.json", context))
            {
                JSONArray liste_conv = new JSONArray(Data.lire("chat_dial.json", context));

                for(int i = 0 ; i < liste_conv.length() ; i++)
                {
                    JSONObject data = new JSONObject();

                    JSONObject conv = liste_conv.getJSONObject(i);
                    data.put("suc_ser", conv.getInt("suc_ser"));

                    if(Data.existe(String.format("chat_dial_%d.json", conv.getInt("suc_ser")), context))
                    {
                        JSONArray liste_mess = new JSONArray(Data.lire(String.format("chat_dial_%d.json", conv.getInt("suc_ser")), context));
                        // The last element is taken as the newest. A file holding an empty array
                        // makes index -1 throw, which ends the loop; the entries built so far are
                        // still sent.
                        JSONObject der_mess = liste_mess.getJSONObject(liste_mess.length() - 1);

                        // An empty suc_date_dch stands for a conversation with no local file.
                        data.put("suc_date_dch", der_mess.getString("sda_date"));
                    }
                    else
                        data.put("suc_date_dch", "");

                    data_donnees.put(data);
                }
            }
        }
        catch(JSONException e)
        {
            e.printStackTrace();
        }

        Map params = new HashMap();
        // The list travels as one JSON string, for example
        // "[{\"suc_ser\":3,\"suc_date_dch\":\"…\"}]".
        params.put("data", data_donnees.toString());

        wampclient.call("fr.amicare.tchat.env_dem_der_msg", JsonNode.class, params)
                  .subscribe(new Action1<JsonNode>()
                  {
                      @Override
                      public void call(JsonNode arguments)
                      {
                          Log.i("env_dem_der_msg", arguments.toString());

                          try
                          {
                              // The reply must be an array of objects, each with suc_ser and a
                              // messages array.
                              JSONArray liste_res = new JSONArray(arguments.toString());

                              for(int i = 0 ; i < liste_res.length() ; i++)
                              {
                                  JSONObject data_res = liste_res.getJSONObject(i);
                                  int suc_id = data_res.getInt("suc_ser");
                                  JSONArray liste_new_mess = data_res.getJSONArray("messages");

                                  // Conversations with no new messages leave their files
                                  // untouched.
                                  if(liste_new_mess.length() > 0)
                                  {
                                      if(Data.existe(String.format("chat_dial_%d.json", suc_id), context))
                                      {
                                          JSONArray liste_mess = new JSONArray(Data.lire(String.format("chat_dial_%d.json", suc_id), context));

                                          for(int j = 0 ; j < liste_new_mess.length() ; j++)
                                              liste_mess.put(liste_new_mess.getJSONObject(j));

                                          // Keeps the newest 100. For example, 95 stored plus 10
                                          // new gives 105, so indices 5 to 104 are copied and 100
                                          // remain.
                                          int limite = 100;
                                          if(liste_mess.length() > limite)
                                          {
                                              JSONArray liste_mess_lim = new JSONArray();

                                              // Starting at length minus limite drops the oldest
                                              // entries and preserves order.
                                              for(int j = liste_mess.length() - limite ; j < liste_mess.length() ; j++)
                                                  liste_mess_lim.put(liste_mess.getJSONObject(j));

                                              liste_mess = liste_mess_lim;
                                          }

                                          FileOutputStream os = context.openFileOutput(String.format("chat_dial_%d.json", suc_id), Context.MODE_PRIVATE);
                                          Writer writer = new OutputStreamWriter(os, "UTF-8");
                                          writer.write(liste_mess.toString());
                                          writer.close();
                                      }
                                      else
                                      {
                                          // A conversation without a file gets the returned list
                                          // as is, with no cap applied.
                                          FileOutputStream os = context.openFileOutput(String.format("chat_dial_%d.json", suc_id), Context.MODE_PRIVATE);
                                          Writer writer = new OutputStreamWriter(os, "UTF-8");
                                          writer.write(liste_new_mess.toString());
                                          writer.close();
                                      }
                                  }
                              }

                              // Called only when every entry was processed. A parse or write error
                              // skips it. delegate must not be null.
                              delegate.WampRecupDerMsg();
                          }
                          catch(JSONException | IOException e)
                          {
                              e.printStackTrace();
                          }
                      }
                  }, new Action1<Throwable>()
                  {
                      @Override
                      public void call(Throwable t)
                      {
                          t.printStackTrace();
                      }
                  });
    }

    /**
     * Marks one message as read on the server. The result is only logged and context is unused.
     */
    static public void wamp_env_message_lu(final Context context, final int ser_id, final int suc_id)
    {
        Log.i("TCHAT","wamp_env_message_lu -- Sync -- DEBUT");

        Map params = new HashMap();
        // Unlike most calls here, both ids are sent as numbers rather than strings.
        params.put("sda_ser", ser_id);
        params.put("sda_suc", suc_id);

        // Errors are printed only. Local files are not changed either way.
        wampclient.call("fr.amicare.tchat.env_msg_lu", String.class, params)
                  .subscribe(new Action1<String>()
                  {
                      @Override
                      public void call(String arguments)
                      {
                          Log.i("env_msg_lu", arguments);
                      }
                  }, new Action1<Throwable>()
                  {
                      @Override
                      public void call(Throwable t)
                      {
                          t.printStackTrace();
                      }
                  });
    }

    /**
     * Publishes the caller's map as is. The acknowledgement value is logged and delegate is
     * called, so it must not be null.
     */
    static public void wamp_env_mess(final Context context, Map donnees, final WampEnvMsg delegate)
    {
        Log.i("TCHAT","wamp_env_mess -- Sync -- DEBUT");

        // Nothing is written locally: the message appears in files only through listeners or a
        // later wamp_recup_der_msg.
        wampclient.publish("fr.amicare.tchat.env_mess", donnees)
                  .subscribe(new Action1<Long>() {
                        @Override
                        public void call(Long arguments) {
                            Log.i("env_msg", "ret: " + arguments);

                            // This runs only after the router acknowledged the publication. Errors
                            // skip it.
                            delegate.WampEnvMsg();
                        }
            }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable t) {
                            t.printStackTrace();
                        }
            });
    }

    /**
     * Publishes the caller's answer map without a callback, so the caller is never told of
     * success.
     */
    static public void wamp_env_rep_contact(final Context context, Map donnees)
    {
        Log.i("TCHAT","wamp_env_rep_contact -- Sync -- DEBUT");

        wampclient.publish("fr.amicare.tchat.rep_dem_cnx", donnees)
                  .subscribe(new Action1<Long>() {
                      @Override
                      public void call(Long arguments)
                      {
                          Log.i("rep_dem_cnx", "ret: " + arguments);
                      }
            }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable t) {
                            t.printStackTrace();
                        }
            });
    }

    /**
     * Sends an answer to a contact request by RPC. delegate receives resp back after success.
     */
    static public void wamp_env_rep_demande(final Context context, final int suc_id, final String resp, final WampEnvRepDem delegate)
    {
        Log.i("TCHAT","wamp_env_rep_demande -- Sync -- DEBUT");

        Map params = new HashMap();
        params.put("suc_ser", String.valueOf(suc_id));
        params.put("rep_val", resp);

        wampclient.call("fr.amicare.tchat.env_rep_dem_cnx", String.class, params)
                  .subscribe(new Action1<String>()
                  {
                      @Override
                      public void call(String arguments)
                      {
                          Log.i("env_rep_dem_cnx", arguments);

                          // The server's reply is only logged. delegate gets the original resp
                          // instead.
                          if(delegate != null)
                              delegate.WampEnvRepDem(resp);
                      }
                  }, new Action1<Throwable>()
                  {
                      @Override
                      public void call(Throwable t)
                      {
                          t.printStackTrace();
                      }
                  });
    }

    /**
     * Publishes a conversation closing. All ids are sent as strings, alongside dest_type.
     */
    static public void wamp_env_ferm_cnx(final Context context, final int suc_id, final int util_id, final int dest_id, final String dest_type, final WampFermCnx delegate)
    {
        Log.i("TCHAT","wamp_env_ferm_cnx -- Sync -- DEBUT");

        Map params = new HashMap();
        // For example, suc_id 7 is sent as id_conv "7".
        params.put("id_conv", String.valueOf(suc_id));
        params.put("util", String.valueOf(util_id));
        params.put("dest", String.valueOf(dest_id));
        params.put("dest_type", dest_type);

        wampclient.publish("fr.amicare.tchat.ferm_conv", params)
                  .subscribe(new Action1<Long>() {
                        @Override
                        public void call(Long arguments) {
                            // Runs on acknowledgement without a null check, so delegate is
                            // required.
                            delegate.WampFermCnx();
                        }
            }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable t) {
                            t.printStackTrace();
                        }
            });
    }

    /**
     * Asks the server to open a new contact request, sending type_dem as suc_ref_p and an
     * invitation text from resources.
     */
    static public void wamp_env_demande(final Context context, final int type_dem, final String tchat_id, final WampEnvDem delegate)
    {
        Log.i("TCHAT","wamp_env_demande -- Sync -- DEBUT");

        Map params = new HashMap();
        params.put("suc_ref_p", String.valueOf(type_dem));
        params.put("id_tchat", tchat_id);
        params.put("suc_type_p", "U");
        // The invitation text comes from the app's string resources, so it follows the device
        // language.
        params.put("text_inv", context.getResources().getString(R.string.TR_LISTE_CHAT_10));
        params.put("suc_type_s", "U");

        wampclient.call("fr.amicare.tchat.env_dem_nouv_cnx", String.class, params)
                  .subscribe(new Action1<String>()
                  {
                      @Override
                      public void call(String arguments)
                      {
                          Log.i("env_dem_nouv_cnx", arguments);

                          // delegate is optional here. The result is trimmed before it is passed
                          // on.
                          if(delegate != null)
                              delegate.WampEnvDem(arguments.trim());
                      }
                  }, new Action1<Throwable>()
                  {
                      @Override
                      public void call(Throwable t)
                      {
                          t.printStackTrace();
                      }
                  });
    }
}
