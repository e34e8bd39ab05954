/*
 * Shows the user's pending chat contact requests from the local file chat_cnx.json, oldest first,
 * and lets the user accept or refuse one. On resume it registers a connectivity receiver and then
 * either starts a Sync connection or, when a client already exists, refreshes the requests and
 * subscribes to request events; WampConnected repeats that sequence once a connection is up. Every
 * refresh goes through wamp_recup_list_cnx, whose WampRecupListCnx callback redraws the list from
 * the file. Accepting a request shows a progress dialog, sends the answer, fetches the
 * conversation list and then opens the matching conversation. A new request raises a notification
 * unless chat_dial.json already holds an answered request between the same two users.
 */
package fr.syverio.amicare_s;

import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;
import androidx.fragment.app.Fragment;

import com.squareup.picasso.Picasso;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tools.Constants;
import tools.Data;
import tools.Format;
import tools.JSONComparator;
import tools.Sync;
import tools.VideAdapter;

/**
 * Sync receives this fragment as the listener for each of its six callback interfaces, so every
 * server reply or event comes back through the overridden methods below.
 */
public class ChatContactActivity extends Fragment implements Sync.WampConnected, Sync.WampRecupListCnx, Sync.WampEnvRepDem, Sync.WampRecupListConv, Sync.WampEcouteRepDem, Sync.WampEcouteNouvDem {

    private ListView listView;
    public BroadcastReceiver receiver;
    /**
     * Stays open from the "yes" answer until WampRecupListConv finds the new conversation; it is
     * also dismissed if reading the request id fails.
     */
    public ProgressDialog charge_dial;
    /**
     * Current account id from the "prefs_cnx" preferences, or 0 when none is stored; it is sent as
     * id_util_inv when a request is accepted.
     */
    int id_util = 0;
    /**
     * Request row last tapped, null until then; dial_list, WampEnvRepDem and WampRecupListConv all
     * read it, so a row must be tapped before those run.
     */
    public JSONObject cour_dial = null;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chat_contact, container, false);

        SharedPreferences mSharedPreference_cnx = getContext().getSharedPreferences("prefs_cnx", Context.MODE_PRIVATE);
        // Default 0 is used when no "id_compte" value is stored.
        id_util = mSharedPreference_cnx.getInt("id_compte", 0);

        listView = (ListView) view.findViewById(R.id.list_contact);

        // Only builds the receiver here; onResume registers it and onPause unregisters it, so it
        // has to exist before the first onResume.
        enregistre_broadcast();

        return view;
    }

    /**
     * Creates the connectivity receiver: on each broadcast it starts a Sync connection if there is
     * an active network and ignores the broadcast otherwise. Exceptions from the connect call are
     * printed rather than thrown.
     */
    public void enregistre_broadcast(){
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ConnectivityManager cm=(ConnectivityManager)context. getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = cm.getActiveNetworkInfo();

                // getActiveNetworkInfo returns null when no default network is up, so losing the
                // network triggers no reconnect.
                if (networkInfo != null){
                    try {
                        Sync.connect_wamp(getContext(), ChatContactActivity.this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().registerReceiver(receiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        // Without a client the connection is started, and WampConnected does the refresh and
        // subscriptions later; with a client they are done at once.
        if(Sync.wampclient == null){
            Sync.connect_wamp(getContext(), this);
        }
        else{
            Sync.wamp_recup_list_cnx(getContext(), this);
            // Drops the request subscriptions before subscribing this fragment again to answers
            // and new requests.
            Sync.wamp_unsub_dem();
            Sync.wamp_ecoute_rep_dem(this, this, getContext());
            Sync.wamp_ecoute_nouv_dem(this, this, getContext());
        }
        // Draws the cached file at once, so the last known requests show before the server's reply
        // replaces them.
        aff_list_cnx();
    }

    @Override
    public void WampEcouteRepDem(JSONObject result){
        // An answered request leaves the pending list, so the list is fetched again; its callback
        // then redraws.
        Sync.wamp_recup_list_cnx(getContext(), this);
    }

    @Override
    public void WampEcouteNouvDem(JSONObject result){
        Sync.wamp_recup_list_cnx(getContext(), this);
        boolean notif = true;
        try {
            // No notification when an answered request already exists between the two users
            if (Data.existe("chat_dial.json", getContext())) {
                try {
                    JSONArray dial_array = new JSONArray(Data.lire("chat_dial.json", getContext()));
                    if (dial_array.length() > 0) {
                        for (int i = 0; i < dial_array.length(); i++) {
                            JSONObject dial_obj = dial_array.getJSONObject(i);
                            // Matches the pair in either direction: for a result with id_tchat 5
                            // and id_tchat_inv 9, a row with suc_id_tchat 9 and suc_id_tchat_autre
                            // 5 matches too. The row counts as answered only when suc_ddem_rep is
                            // longer than one character.
                            if (((dial_obj.getInt("suc_id_tchat") == result.getInt("id_tchat") && dial_obj.getInt("suc_id_tchat_autre") == result.getInt("id_tchat_inv")) || (dial_obj.getInt("suc_id_tchat") == result.getInt("id_tchat_inv") && dial_obj.getInt("suc_id_tchat_autre") == result.getInt("id_tchat"))) && dial_obj.getString("suc_ddem_rep").length() > 1) {
                                notif = false;
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (notif) {
                NotificationCompat.Builder builder = new NotificationCompat.Builder(getContext())
                        .setAutoCancel(true)
                        .setSmallIcon(R.drawable.ic_launcher_notif)
                        .setContentTitle(getResources().getString(R.string.TR_LISTE_CHAT_12));
                Intent notif_intent = new Intent(getContext(), ChatActivity.class);
                // Request code 0 with FLAG_UPDATE_CURRENT makes every such notification share one
                // PendingIntent to ChatActivity.
                PendingIntent pIntent = PendingIntent.getActivity(getContext(), 0, notif_intent, PendingIntent.FLAG_UPDATE_CURRENT);
                builder.setContentIntent(pIntent);
                // One notification slot per id_util: id_util 4 gives id 14, so a second request
                // carrying the same id_util replaces the first notification.
                int notif_id = 11 + result.getInt("id_util");
                NotificationManager notificationManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
                String channelId = "notify_001";
                // Notification channels exist only from Android O; creating a channel with an id
                // that already exists does not add a second one.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationChannel channel = new NotificationChannel(channelId, "AmiCare", NotificationManager.IMPORTANCE_DEFAULT);
                    notificationManager.createNotificationChannel(channel);
                }
                builder.setChannelId(channelId);
                notificationManager.notify(notif_id, builder.build());
            }
        }catch(JSONException e){
            e.printStackTrace();
        }

    }

    @Override
    public void onPause(){
        super.onPause();
        // Balances the registration made in onResume; each pause needs a matching earlier resume.
        getActivity().unregisterReceiver(receiver);
        // The new-request listener calls this fragment back: it ends with the screen, and
        // onResume subscribes again.
        Sync.wamp_unsub_dem();
    }

    /**
     * Redraws the request list from chat_cnx.json. A missing file leaves the list as it is, an
     * empty array shows one placeholder row, and otherwise the rows are sorted and given a click
     * handler. Adapters are set through runOnUiThread, so this method can also be called from Sync
     * callbacks.
     */
    public void aff_list_cnx(){
        if(Data.existe("chat_cnx.json", getContext())) {
            try {
                JSONArray cnx_array = new JSONArray(Data.lire("chat_cnx.json", getContext()));
                if(cnx_array.length() > 0) {
                    // The click listener captures this same sorted list, so itemIndex points to
                    // the row the user sees.
                    final List<JSONObject> liste_dial = tri_liste(cnx_array);
                    final DialAdapter dialAdapter = new DialAdapter(getContext(), R.layout.cust_liste_layout_3, liste_dial);
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listView.setAdapter(dialAdapter);
                        }
                    });
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int itemIndex, long itemId) {
                            final JSONObject dial_obj = liste_dial.get(itemIndex);
                            if (dial_obj != null) {
                                // Saved in a field because dial_list only receives the dialog and
                                // the button that was pressed.
                                cour_dial = dial_obj;
                                new AlertDialog.Builder(getContext())
                                        .setMessage(R.string.TR_LISTE_CHAT_4)
                                        .setPositiveButton(R.string.TR_OUI, dial_list)
                                        .setNegativeButton(R.string.TR_NON, dial_list)
                                        .show();
                            }
                        }
                    });
                }
                else{
                    // A single-row placeholder message replaces the list when there are no
                    // requests.
                    ArrayList<String> al = new ArrayList<String>();
                    al.add(getResources().getString(R.string.TR_LISTE_CHAT_2));
                    final VideAdapter videadapter = new VideAdapter(getContext(), R.layout.cust_liste_layout_vide, al);
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listView.setAdapter(videadapter);
                        }
                    });
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Handles both buttons of the confirmation dialog. "No" sends "N" for the request's suc_ser
     * and closes the dialog. "Yes" shows the progress dialog and sends "O"; the conversation is
     * opened later through WampEnvRepDem and WampRecupListConv.
     */
    DialogInterface.OnClickListener dial_list = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int i) {
            switch (i) {
                case DialogInterface.BUTTON_NEGATIVE:
                    try {
                        Sync.wamp_env_rep_demande(getContext(), cour_dial.getInt("suc_ser"), "N", ChatContactActivity.this);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    dialog.dismiss();
                    break;
                case DialogInterface.BUTTON_POSITIVE:
                    try {
                        // The progress dialog is shown before sending, so charge_dial is already
                        // set when the callbacks dismiss it.
                        charge_dial = ProgressDialog.show(getContext(), "", getResources().getString(R.string.TR_LISTE_CHAT_5), true);
                        Sync.wamp_env_rep_demande(getContext(), cour_dial.getInt("suc_ser"), "O", ChatContactActivity.this);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        charge_dial.dismiss();
                    }
                    break;
            }
        }
    };

    /**
     * Binds one request to a row: the title is the other user's pseudo or, when that is empty,
     * suc_id_tchat_autre; below it the invitation text, its date and the avatar.
     */
    private class DialAdapter extends ArrayAdapter<JSONObject> {
        Context context;
        int layoutResourceId;

        public DialAdapter(Context context, int layoutResourceId, List<JSONObject> objs) {
            super(context, layoutResourceId, objs);
            this.context = context;
            this.layoutResourceId = layoutResourceId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            JSONObject obj_cours_dial = getItem(position);
            View dialView = convertView;
            if (dialView == null) {
                // The cast requires the adapter's context to be an AppCompatActivity, which holds
                // for the fragment's host activity.
                LayoutInflater inflater = ((AppCompatActivity) context).getLayoutInflater();
                dialView = inflater.inflate(layoutResourceId, parent, false);
            }
            try {
                // A row whose suc_ser is null is left as inflated or recycled, with no fields set.
                if (!obj_cours_dial.isNull("suc_ser")) {

                    String titre;
                    if(obj_cours_dial.getString("suc_pseudo_autre").length() > 0){
                        titre = obj_cours_dial.getString("suc_pseudo_autre");
                    }
                    else{
                        titre = obj_cours_dial.getString("suc_id_tchat_autre");
                    }

                    ((TextView) dialView.findViewById(R.id.tv_l1_contenu)).setText(obj_cours_dial.getString("suc_text_inv"));

                    Format format = new Format();
                    ((TextView) dialView.findViewById(R.id.tv_l2_date)).setText(format.format_datechat(obj_cours_dial.getString("suc_ddem_inv")));
                    ((TextView) dialView.findViewById(R.id.tv_l1_titre)).setText(titre);
                    ImageView fl_avatar = (ImageView) dialView.findViewById(R.id.iv_fl_avatar);
                    // URLEncoder writes spaces as "+", which are turned into %20, and encoded
                    // slashes are restored so the path keeps its segments: "img/my pic.png"
                    // becomes "img/my%20pic.png".
                    String URL_img = URLEncoder.encode(obj_cours_dial.getString("suc_photo_autre"), "utf-8").replace("+", "%20").replace("%2F", "/");
                    Picasso.with(getContext()).load(Constants.HOST + "/" + URL_img).into(fl_avatar);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return dialView;
        }
    }

    @Override
    public void WampEnvRepDem(String response) {
        // Refreshes the request list, and for an accepted request the conversation list, whose
        // reply triggers WampRecupListConv to open it.
        Sync.wamp_recup_list_cnx(getContext(), this);
        try {
            // Only an accepted answer ("O") creates a conversation; a refusal just refreshes the
            // requests.
            if (response.contentEquals("O")) {
                Sync.wamp_recup_list_conv(getContext(), this);
                Map<String, String> fields = new HashMap<String, String>();
                // The accept message carries the request serial as id_conv, the requester's
                // suc_ref as id_util and the current account as id_util_inv.
                fields.put("id_conv", String.valueOf(cour_dial.getInt("suc_ser")));
                fields.put("id_util", String.valueOf(cour_dial.getInt("suc_ref")));
                fields.put("id_util_inv", String.valueOf(id_util));
                Sync.wamp_env_rep_contact(getContext(), fields);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void WampRecupListConv() {
        try {
            JSONArray dial_array = new JSONArray(Data.lire("chat_dial.json", getContext()));
            if (dial_array.length() > 0) {
                for (int i = 0; i < dial_array.length(); i++) {
                    JSONObject dial_obj = dial_array.getJSONObject(i);
                    if (dial_obj.getInt("suc_ser") == cour_dial.getInt("suc_ser")) {
                        charge_dial.dismiss();
                        Intent intent = new Intent(getActivity(), DetailsChatActivity.class);
                        intent.putExtra("dialogue", dial_obj.toString());
                        startActivity(intent);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            charge_dial.dismiss();
        }
    }

    /**
     * Copies the array into a list sorted ascending by suc_ddem_inv with JSONComparator. If an
     * exception occurs, the list is returned as far as it was built, possibly unsorted.
     */
    public List<JSONObject> tri_liste(JSONArray array){
        List<JSONObject> jsonobj_list = new ArrayList<JSONObject>();
        try {
            for (int i = 0; i < array.length(); i++) {
                jsonobj_list.add(array.getJSONObject(i));
            }
            Collections.sort(jsonobj_list, new JSONComparator("suc_ddem_inv", Constants.SENS_ASC));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return  jsonobj_list;
    }



    @Override
    public void WampRecupListCnx(){
        // The list fetch has written chat_cnx.json, so the rows are redrawn from that file.
        aff_list_cnx();
    }

    @Override
    public void WampConnected(){
        // Runs the same refresh, unsubscribe and subscribe sequence as onResume does when a client
        // already exists.
        Sync.wamp_recup_list_cnx(getContext(), this);
        Sync.wamp_unsub_dem();
        Sync.wamp_ecoute_rep_dem(this, this, getContext());
        Sync.wamp_ecoute_nouv_dem(this, this, getContext());
    }
}
