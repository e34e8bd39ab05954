/*
 * Runs the chat screen, which is a two-tab pager for chats and contacts, plus the flows for adding
 * a contact. The menu's add item opens a choice dialog. One branch sends an identifier request
 * through Sync's WAMP helpers, answered in WampEnvDem; the other posts a name search over HTTP in
 * ChercheUtilTask, whose results fill a list. Tapping a result runs EnvForceDemTask, which keeps
 * the returned conversation id in conv_aff and then drives Sync through WampConnected and
 * WampRecupListConv, so the matching stored conversation opens in DetailsChatActivity. The field d
 * holds the dialog currently in use and pr_dial the progress dialog of the forced request. The
 * app's chat service is stopped while this screen is in front and restarted on pause.
 */
package fr.syverio.amicare_s;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tools.Constants;
import tools.Data;
import tools.Misc;
import tools.Sync;

/**
 * Activité demarage du chat
 */
public class ChatActivity extends AppCompatActivity implements Sync.WampEnvDem, Sync.WampRecupListConv,
        Sync.WampConnected {
    /**
     * Account id read from "prefs_cnx" in onCreate, 0 when none is stored; it is the sender in
     * both the identifier request and the forced request.
     */
    int id_util = 0;
    /**
     * Each dialog method reassigns d, and every listener calls d.dismiss() on whatever d points to
     * at click time, so the latest assignment decides which dialog closes.
     */
    Dialog d = null;
    /**
     * Set only when a search result is tapped; WampRecupListConv dismisses it, so that callback
     * relies on a tap having happened first.
     */
    ProgressDialog pr_dial;
    String type;
    /**
     * Conversation id returned by the forced request, with double quotes removed, or null when
     * that request got no reply body; it is compared against each stored conversation's "suc_ser".
     */
    String conv_aff;
    /**
     * Request code passed to requestPermissions for the storage permissions.
     */
    private static final int STORAGE_PERM = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Constants.fixe_pays(getApplicationContext());
        // The same preference file supplies "id_chat" to the name search later.
        SharedPreferences prefs = getSharedPreferences("prefs_cnx", Context.MODE_PRIVATE);
        id_util = prefs.getInt("id_compte", 0);

        //on instancie la vue swipé.
        TabLayout tl = findViewById(R.id.tab_layout);
        // Tab order fixes the pager positions: 0 is chats and 1 is contacts, matching the count
        // handed to ChatPager and the setCurrentItem(1) below.
        tl.addTab(tl.newTab().setText(R.string.TR_CHATS));
        tl.addTab(tl.newTab().setText(R.string.TR_CONTACTS));
        tl.setTabGravity(TabLayout.GRAVITY_FILL);

        final ViewPager vp = findViewById(R.id.pager);
        final PagerAdapter adapter = new ChatPager(getSupportFragmentManager(), tl.getTabCount());
        vp.setAdapter(adapter);
        // Pager and tabs are linked both ways: swiping moves the tab indicator, and selecting a
        // tab moves the pager.
        vp.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tl));
        tl.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                vp.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        Intent intnt = getIntent();
        // The extra "contact" set to true opens directly on the contacts tab; when it is absent it
        // defaults to false and the chats tab stays selected.
        if (intnt.getBooleanExtra("contact", false)) {
            vp.setCurrentItem(1);
        }


        // Read and write storage are requested together whenever read access is not yet granted;
        // no request is made when read is already granted.
        if (ContextCompat.checkSelfPermission(ChatActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(ChatActivity.this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    STORAGE_PERM
            );
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_chat, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The home menu item and the toolbar up arrow both just finish this activity, returning to
        // whatever started it.
        if (id == R.id.menu_accueil) {
            finish();
            return true;
        }

        if (id == android.R.id.home) {
            finish();
            return true;
        }

        // Starts the add-contact flow from the choice dialog.
        if (id == R.id.menu_ajout) {
            dial_chx_aj();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The background chat service is stopped here and restarted in onPause, so it never runs
        // while this screen is visible.
        MainApp.getInstance().stopChatService();
    }

    @Override
    public void onPause() {
        super.onPause();
        //se désabonne des événements W.A.M.P
        Sync.wamp_unsub();
        MainApp.getInstance().startChatService();
    }

    /**
     * Dialog pour selectionner le type d'ajout d'un contact
     */
    public void dial_chx_aj() {
        // Every button dismisses this choice dialog first; the next dialog method then takes over
        // d.
        d = new Dialog(this);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setContentView(R.layout.chx_contact_dial);

        Button bt_annule = d.findViewById(R.id.bt_annule);
        Button bt_externe = d.findViewById(R.id.bt_cont_externe);
        Button bt_interne = d.findViewById(R.id.bt_cont_interne);

        bt_annule.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                d.dismiss();
            }
        });
        // The external branch asks for a chat identifier, and the internal branch searches by
        // surname and first name.
        bt_externe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                d.dismiss();
                dial_aj_idchat();
            }
        });
        bt_interne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                d.dismiss();
                dial_aj_ident();
            }
        });

        d.show();

    }

    /**
     * Dialog pour recherche un utilisateur (interne)
     */
    public void dial_aj_ident() {
        d = new Dialog(this);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setContentView(R.layout.ajout_contact_ident_dial);

        Button bt_annule = d.findViewById(R.id.bt_annule);
        Button bt_valid = d.findViewById(R.id.bt_valid);
        bt_annule.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                d.dismiss();
            }
        });
        bt_valid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Views are looked up at click time through d, which still points at this search
                // dialog while it is shown.
                EditText et_nom = d.findViewById(R.id.et_nom);
                EditText et_pnom = d.findViewById(R.id.et_pnom);
                TextView tv_resultat = d.findViewById(R.id.tv_resultat);
                // Hides any earlier message, so only the outcome of this click stays visible.
                tv_resultat.setVisibility(View.GONE);
                ListView lv = d.findViewById(R.id.lv_ident_chat);

                // At least one field must be non-empty. For example, a first name with an empty
                // surname still searches, with nom_util "".
                if (et_nom.getText().length() > 0 || et_pnom.getText().length() > 0) {
                    if (Misc.verifie_reseau(ChatActivity.this)) {
                        et_nom.clearFocus();
                        et_pnom.clearFocus();
                        //cache le clavier
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(et_nom.getWindowToken(), 0);
                        imm.hideSoftInputFromWindow(et_pnom.getWindowToken(), 0);
                        // "id_chat" falls back to "" when it was never stored.
                        SharedPreferences prefs = getSharedPreferences("prefs_cnx", Context.MODE_PRIVATE);
                        ChercheUtilTask chercheUtilTask = new ChercheUtilTask();
                        chercheUtilTask.context = ChatActivity.this;
                        chercheUtilTask.nom_util = et_nom.getText().toString();
                        chercheUtilTask.pnom_util = et_pnom.getText().toString();
                        chercheUtilTask.type = "U";
                        chercheUtilTask.id_tchat = "";
                        chercheUtilTask.id_tchat_util = prefs.getString("id_chat", "");
                        // The dialog's list view is handed to the task so that onPostExecute can
                        // fill it in place.
                        chercheUtilTask.lv = lv;
                        // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks
                        // instead of queuing behind them on the default serial executor.
                        chercheUtilTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                    } else {
                        // Without a network the search is not sent and message 18 is shown; two
                        // empty fields show message 17.
                        tv_resultat.setText(R.string.TR_LISTE_CHAT_18);
                        tv_resultat.setVisibility(View.VISIBLE);
                    }
                } else {
                    tv_resultat.setText(R.string.TR_LISTE_CHAT_17);
                    tv_resultat.setVisibility(View.VISIBLE);
                }

            }
        });

        d.show();

    }

    /**
     * Dialog pour recherche un utilisateur via un identifiant (externe)
     */
    public void dial_aj_idchat() {
        d = new Dialog(this);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setContentView(R.layout.ajout_contact_dial);

        Button bt_annule = d.findViewById(R.id.bt_annule);
        Button bt_valid = d.findViewById(R.id.bt_valid);
        bt_annule.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                d.dismiss();
            }
        });
        bt_valid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText et_id = d.findViewById(R.id.et_idchat);
                TextView tv_resultat = d.findViewById(R.id.tv_resultat);
                tv_resultat.setVisibility(View.GONE);
                if (et_id.getText().length() > 0) {
                    // The typed identifier and id_util go through Sync, and the answer arrives in
                    // WampEnvDem, which closes this dialog. An empty field shows message 8 and
                    // keeps the dialog open.
                    Sync.wamp_env_demande(ChatActivity.this, id_util, et_id.getText().toString(), ChatActivity.this);
                } else {
                    tv_resultat.setText(R.string.TR_LISTE_CHAT_8);
                    tv_resultat.setVisibility(View.VISIBLE);
                }

            }
        });

        d.show();

    }

    @Override
    public void WampEnvDem(final String rep) {
        // Closes the identifier dialog; d still points to it unless another dialog was opened in
        // the meantime. The toast is then posted to the UI thread.
        d.dismiss();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only the exact reply "false" shows message 9; any other reply shows message 11.
                if (rep.equals("false")) {
                    Toast.makeText(ChatActivity.this, R.string.TR_LISTE_CHAT_9, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(ChatActivity.this, R.string.TR_LISTE_CHAT_11, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Classe utiliser comme adapter pour la liste des utilisateurs
     */
    private class IdentAdapter extends ArrayAdapter<JSONObject> {
        /**
         * Kept so getView can cast the context to AppCompatActivity for its inflater and can
         * inflate the row layout given at construction.
         */
        final Context cont;
        final int tvResource;


        public IdentAdapter(Context context, int textViewResourceId, List<JSONObject> objects) {
            super(context, textViewResourceId, objects);
            cont = context;
            tvResource = textViewResourceId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            JSONObject item = getItem(position);

            View v = convertView;

            // A recycled convertView is reused; otherwise the row layout is inflated without being
            // attached to parent.
            if (v == null) {

                LayoutInflater vi;
                vi = ((AppCompatActivity) cont).getLayoutInflater();
                v = vi.inflate(tvResource, parent, false);

            }
            try {
                TextView tv = v.findViewById(R.id.tv_l1_titre);
                // Joins surname and first name with one space, e.g. cnu_nom "X" and cnu_pnom "Y"
                // give "X Y".
                tv.setText(item.getString("cnu_nom").concat(" ").concat(item.getString("cnu_pnom")));
                tv = v.findViewById(R.id.tv_l1_etat_lib);

                // For "conv" values 5 and 3, the status label shows its layout text again (the row
                // may be recycled). Every other value sets message 19. The raw number is shown
                // underneath.
                if (item.getInt("conv") != 5 && item.getInt("conv") != 3)
                    tv.setText(getString(R.string.TR_LISTE_CHAT_19));
                else
                    tv.setText("Statut");
                tv = v.findViewById(R.id.tv_l1_etat);
                tv.setText(String.valueOf(item.getInt("conv")));

            } catch (JSONException e) {
                e.printStackTrace();
            }

            return v;
        }
    }

    /**
     * lance une recherche sur le nom, prenom de l'utilisteur et reçois en réponse un résultat grace
     * a une AsyncTask et l'API  "tchat/info/utilisateur"
     */
    class ChercheUtilTask extends AsyncTask<URL, Integer, String> {
        /**
         * All fields are filled by dial_aj_ident before execute; context also serves the
         * Authorization header and the adapter.
         */
        public Context context;
        private String nom_util;
        private String pnom_util;
        private String id_tchat;
        private String type;
        private String id_tchat_util;
        private ListView lv;

        /**
         * The urls argument is ignored and the endpoint is built from Constants.HOST. The method
         * returns the body of a 200 reply, or null on any other status or on an IOException.
         */
        protected String doInBackground(URL... urls) {
            String response = null;
            URL url;
            HttpURLConnection urlConnection = null;

            try {
                url = new URL(Constants.HOST + "/services/tchat/info/utilisateur");
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestProperty("Authorization",
                        Sync.creer_auth(context));
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                urlConnection.setRequestProperty("Content-Type",
                        "application/json; charset=UTF-8");
                urlConnection.setRequestProperty("Accept",
                        "application/json");
                // The JSON body carries the caller's chat id, both name fields, the target chat id
                // and the search type.
                JSONObject jsonObj = new JSONObject();
                try {
                    jsonObj.put("util_id_tchat", id_tchat_util);
                    jsonObj.put("nom_util", nom_util);
                    jsonObj.put("pnom_util", pnom_util);
                    jsonObj.put("id_tchat", id_tchat);
                    jsonObj.put("type", type);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Log.i("TT", String.valueOf(jsonObj));
                // The output stream is closed by try-with-resources before the response code is
                // read, which completes the request.
                try (OutputStream os = urlConnection.getOutputStream()) {
                    os.write(jsonObj.toString().getBytes("UTF-8"));
                }
                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    response = "";
                    try (BufferedReader br =
                            new BufferedReader(new InputStreamReader(urlConnection.getInputStream()))) {
                        String line;
                        // Lines are concatenated without separators; this is harmless for a JSON
                        // body.
                        while ((line = br.readLine()) != null) {
                            response += line;
                        }
                    }
                } else {
                    // A 401 reply calls Sync.reinit_app and leaves response null, so onPostExecute
                    // does nothing.
                    if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        Sync.reinit_app(context);
                    }
                }

            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // The connection is released whatever the outcome, including after an exception.
                if (urlConnection != null) urlConnection.disconnect();
            }


            return response;

        }

        /**
         * Runs on the UI thread, so it can touch lv directly; null data leaves the list as it was.
         */
        protected void onPostExecute(String data) {
            if (data != null) {
                Log.i("data sortie", data);

                try {
                    // The body must be a JSON array of objects with cnu_nom, cnu_pnom, conv and
                    // cnu_ser; any other body is only logged and the list is left unchanged.
                    JSONArray jsonarray = new JSONArray(data);
                    List<JSONObject> al = new ArrayList<>();
                    for (int i = 0; i < jsonarray.length(); i++) {
                        al.add(jsonarray.getJSONObject(i));

                    }
                    // A new adapter is built for each search, so results replace, rather than
                    // extend, the previous list.
                    IdentAdapter ad = new IdentAdapter(context, R.layout.cust_liste_layout_8, al);

                    lv.setAdapter(ad);

                    lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> a, View v, int position, long id) {

                            JSONObject item = (JSONObject) a.getItemAtPosition(position);
                            if (item != null) {
                                try {
                                    // The progress dialog stays up until WampRecupListConv
                                    // dismisses it, whether a conversation is found or not.
                                    pr_dial = ProgressDialog.show(ChatActivity.this, "",
                                            ChatActivity.this.getResources().getString(R.string.TR_ANNU_7), true);
                                    EnvForceDemTask envDemTask = new EnvForceDemTask();
                                    envDemTask.context = ChatActivity.this;
                                    envDemTask.type_exp = "U";
                                    envDemTask.type_dest = "U";
                                    envDemTask.id_exp = id_util;
                                    // The tapped user's "cnu_ser" becomes the destination; both
                                    // sides are sent with type "U".
                                    envDemTask.id_dest = item.getInt("cnu_ser");
                                    envDemTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });


                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }


        }
    }

    /**
     * lance une demande de contact grace
     * a une AsyncTask et l'API  "tchat/contact/force"
     */
    class EnvForceDemTask extends AsyncTask<URL, Integer, String> {
        private int id_exp;
        private String type_exp;
        private int id_dest;
        private String type_dest;
        public Context context;

        /**
         * Same request pattern as the search: the body of a 200 reply is returned, a 401 calls
         * Sync.reinit_app, and anything else yields null.
         */
        protected String doInBackground(URL... urls) {
            String response = null;
            URL url;
            HttpURLConnection urlConnection;

            try {
                url = new URL(Constants.HOST + "/services/tchat/contact/force");
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestProperty("Authorization",
                        Sync.creer_auth(context));
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                urlConnection.setRequestProperty("Content-Type",
                        "application/json; charset=UTF-8");
                urlConnection.setRequestProperty("Accept",
                        "application/json");
                JSONObject jsonObj = new JSONObject();
                try {
                    jsonObj.put("id_exp", id_exp);
                    jsonObj.put("id_dest", id_dest);
                    jsonObj.put("type_exp", type_exp);
                    jsonObj.put("type_dest", type_dest);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Log.i("TT", String.valueOf(jsonObj));

                // The stream is closed before the response code is read, which finishes sending
                // the body.
                OutputStream os = urlConnection.getOutputStream();
                os.write(jsonObj.toString().getBytes("UTF-8"));
                os.close();

                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    response = "";
                    BufferedReader br =
                            new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    String line;
                    while ((line = br.readLine()) != null) {
                        response += line;
                    }
                } else {
                    if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        Sync.reinit_app(context);
                    }
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
            return response;

        }

        protected void onPostExecute(String data) {

            if (data != null) {
                Log.i("data sortie", data);
                // The reply is a JSON string; removing the quotes turns "57" in quotes into the
                // plain id 57 for comparison with "suc_ser".
                conv_aff = data.replace("\"", "");
                // Connecting triggers WampConnected, which fetches the list that leads to
                // WampRecupListConv; that order lets conv_aff be set before the lookup.
                Sync.connect_wamp(ChatActivity.this, ChatActivity.this);
            } else {
                // No id (an error status or no network): WampRecupListConv closes the progress
                // dialog and shows message ANNU_9.
                conv_aff = null;
                WampRecupListConv();
            }


        }
    }

    @Override
    public void WampConnected() {
        // Called once the WAMP connection is up; the conversation list fetch then answers through
        // WampRecupListConv.
        Sync.wamp_recup_list_conv(ChatActivity.this, this);
    }

    @Override
    public void WampRecupListConv() {
        JSONObject jsonObj;
        try {
            // The list is read from the local file chat_dial.json, not from a callback argument; a
            // file that does not parse as an array is only logged and shows no dialog.
            JSONArray jsonarray = new JSONArray(Data.lire("chat_dial.json", this));
            Log.i("TEST", String.valueOf(conv_aff));
            // An empty list, no id received from the force request, or an id missing from the list
            // closes the progress dialog and shows message ANNU_9 instead of opening a
            // conversation.
            boolean trouve = false;
            if (jsonarray.length() > 0 && conv_aff != null) {

                for (int i = 0; i < jsonarray.length(); i++) {
                    jsonObj = jsonarray.getJSONObject(i);
                    Log.i("CONV", jsonObj.getString("suc_ser"));
                    // Matching is plain string equality on "suc_ser", e.g. conv_aff "57" matches
                    // only "57"; the first match opens and the loop stops.
                    if (jsonObj.getString("suc_ser").equals(conv_aff)) {
                        pr_dial.dismiss();
                        Intent intnt = new Intent(ChatActivity.this, DetailsChatActivity.class);
                        // The whole conversation object is passed as a JSON string in the extra
                        // "dialogue".
                        intnt.putExtra("dialogue", jsonObj.toString());
                        startActivity(intnt);
                        trouve = true;
                        break;
                    }
                }
            }
            if (!trouve) {
                pr_dial.dismiss();
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ChatActivity.this);
                alertDialogBuilder.setMessage(getResources().getString(R.string.TR_ANNU_9));


                // The only button is a neutral OK that cancels the alert through d.
                alertDialogBuilder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        d.cancel();
                    }
                });
                // d is pointed at this alert so that the OK button cancels this alert and not the
                // earlier search dialog. Sync calls back on its WAMP thread: the alert is made on
                // the UI thread.
                runOnUiThread(new Runnable() {
                    public void run() {
                        d = alertDialogBuilder.create();
                        d.show();
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
}
