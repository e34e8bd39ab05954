/*
 * Lists the user's conversations from chat_dial.json, newest suc_date_dch first; each row shows
 * the other user's name and avatar, plus the last message from that conversation's own file. On
 * resume it registers a connectivity receiver and either connects through Sync or asks for the
 * conversation list. After connecting it subscribes to new messages, request answers and closed
 * connections. Each of these events re-fetches the list or redraws it, and WampRecupListConv
 * redraws from the file. Tapping a row opens DetailsChatActivity with that conversation's JSON.
 */
package fr.syverio.amicare_s;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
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
import androidx.fragment.app.Fragment;

import com.squareup.picasso.Picasso;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tools.Constants;
import tools.Data;
import tools.Format;
import tools.JSONComparator;
import tools.Sync;
import tools.VideAdapter;

public class ChatDialActivity extends Fragment implements Sync.WampConnected, Sync.WampRecupListConv, Sync.WampEcouteMsg, Sync.WampEcouteRepDem, Sync.WampEcouteFermCnx {

    private ListView listView;
    public BroadcastReceiver receiver;
    /**
     * Account id from "prefs_cnx", 0 if absent; it marks the user's own messages, which get a
     * prefix and are never shown bold.
     */
    int id_util = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chat_dial, container, false);

        SharedPreferences mSharedPreference_cnx = getContext().getSharedPreferences("prefs_cnx", Context.MODE_PRIVATE);
        id_util = mSharedPreference_cnx.getInt("id_compte", 0);

        listView = (ListView) view.findViewById(R.id.list_chat);

        enregistre_broadcast();

        return view;
    }

    /**
     * Reconnects through Sync on any connectivity broadcast received while a network is active.
     */
    public void enregistre_broadcast(){
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ConnectivityManager cm=(ConnectivityManager)context. getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = cm.getActiveNetworkInfo();

                if (networkInfo != null){
                    try {
                        Sync.connect_wamp(getContext(), ChatDialActivity.this);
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
        // Connection state is read from the Sync.statut string; any value other than "Connected"
        // starts a connection.
        if(!Sync.statut.contentEquals("Connected")){
            Sync.connect_wamp(getContext(), this);
        }
        else{
            Sync.wamp_recup_list_conv(getContext(), this);
        }
        // Shows the cached conversations before the server's reply arrives.
        aff_list_conv();
    }

    @Override
    public void WampConnected(){
        // Clears the existing subscriptions before this fragment subscribes to messages, request
        // answers and closed connections.
        Sync.wamp_unsub();
        Sync.wamp_recup_list_conv(getContext(), this);
        Sync.wamp_ecoute_msg(this, this, getContext());
        Sync.wamp_ecoute_rep_dem(this, this, getContext());
        Sync.wamp_ecoute_ferm_cnx(this, this, getContext());
    }
    @Override
    public void WampRecupListConv(){
        aff_list_conv();
    }
    @Override
    public void WampEcouteRepDem(JSONObject result){
        // An accepted request can add a conversation, so the list is fetched again.
        Sync.wamp_recup_list_conv(getContext(), this);
    }
    @Override
    public void WampEcouteFermCnx(JSONObject result){
        // A closed connection changes the conversation list, so the list is fetched again.
        Sync.wamp_recup_list_conv(getContext(), this);
    }

    @Override
    public void onPause(){
        super.onPause();
        getActivity().unregisterReceiver(receiver);
    }

    /**
     * Redraws from chat_dial.json: a missing file leaves the list unchanged, an empty array shows
     * a placeholder, and otherwise the rows are sorted. Clicking a row sends that conversation's
     * JSON to DetailsChatActivity.
     */
    public void aff_list_conv(){
        if(Data.existe("chat_dial.json", getContext())) {
            try {
                JSONArray dial_array = new JSONArray(Data.lire("chat_dial.json", getContext()));
                if(dial_array.length() > 0) {
                    final List<JSONObject> liste_dial = tri_liste(dial_array);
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
                                Intent intent = new Intent(getActivity(), DetailsChatActivity.class);
                                intent.putExtra("dialogue", dial_obj.toString());
                                startActivity(intent);
                            }
                        }
                    });
                }
                else{
                    ArrayList<String> al = new ArrayList<String>();
                    al.add(getResources().getString(R.string.TR_LISTE_CHAT_1));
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

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    public List<JSONObject> tri_liste(JSONArray array){
        List<JSONObject> jsonobj_list = new ArrayList<JSONObject>();
        try {
            for (int i = 0; i < array.length(); i++) {
                jsonobj_list.add(array.getJSONObject(i));
            }
            // Descending order by suc_date_dch puts the most recent conversation at the top.
            Collections.sort(jsonobj_list, new JSONComparator("suc_date_dch", Constants.SENS_DESC));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return  jsonobj_list;
    }


    /**
     * Builds a row from the conversation object and its own message file. Because views are
     * recycled, the text style and the empty-file branch set their fields explicitly.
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
                LayoutInflater inflater = ((AppCompatActivity) context).getLayoutInflater();
                dialView = inflater.inflate(layoutResourceId, parent, false);
            }
            try {
                if (!obj_cours_dial.isNull("suc_ser")) {
                    String titre;
                    // getString turns a JSON null into the text "null", which is why that string
                    // also falls back to suc_id_tchat_autre.
                    if(obj_cours_dial.getString("suc_pseudo_autre").length() > 0  && !obj_cours_dial.getString("suc_pseudo_autre").equals("null")){
                        titre = obj_cours_dial.getString("suc_pseudo_autre");
                    }
                    else{
                        titre = obj_cours_dial.getString("suc_id_tchat_autre");
                    }

                    // Each conversation has its own message file, e.g. suc_ser 42 uses
                    // chat_dial_42.json. A missing or empty file counts as no message.
                    String fich_dial = String.format("chat_dial_%d.json", obj_cours_dial.getInt("suc_ser"));
                    JSONArray dial_array = Data.existe(fich_dial, getContext()) ? new JSONArray(Data.lire(fich_dial, getContext())) : new JSONArray();
                    if(dial_array.length() > 0) {
                        // Last message of the conversation
                        JSONObject dial_obj = dial_array.getJSONObject(dial_array.length() - 1);
                        String aff_mess = dial_obj.getString("sda_mess");
                        // A message with empty text but an attachment name longer than one
                        // character shows the attachment label instead.
                        if (aff_mess.length() <= 0) {
                            if(dial_obj.has("sda_fich_src") && dial_obj.getString("sda_fich_src").length() > 1){
                                aff_mess = getString(R.string.TR_LISTE_CHAT_20);
                            }
                        }
                        int id_util_mess = dial_obj.getInt("sda_util_exp");
                        // The user's own last message is prefixed with the localized "you" string.
                        if (id_util_mess == id_util) {
                            aff_mess = getResources().getString(R.string.TR_VOUS) + " " + aff_mess;
                        }

                        TextView dial_obj_mess = (TextView) dialView.findViewById(R.id.tv_l1_contenu);
                        dial_obj_mess.setText(aff_mess);
                        // Bold only for an unread ("N") message from someone else; otherwise the
                        // normal typeface is set again, because a recycled view may still be bold.
                        if(dial_obj.getString("sda_lu").equals("N") && id_util_mess != id_util){
                            dial_obj_mess.setTypeface(Typeface.DEFAULT_BOLD);
                        }
                        else{
                            dial_obj_mess.setTypeface(Typeface.DEFAULT);
                        }

                        if (obj_cours_dial.getString("suc_date_dch") != null && !obj_cours_dial.getString("suc_date_dch").equals("null")) {
                            Format format = new Format();
                            ((TextView) dialView.findViewById(R.id.tv_l2_date)).setText(format.format_datechat(obj_cours_dial.getString("suc_date_dch")));
                        }
                    }
                    else{
                        ((TextView) dialView.findViewById(R.id.tv_l1_contenu)).setText("");
                        ((TextView) dialView.findViewById(R.id.tv_l2_date)).setText("");
                    }

                    ((TextView) dialView.findViewById(R.id.tv_l1_titre)).setText(titre);
                    ImageView fl_avatar = (ImageView) dialView.findViewById(R.id.iv_fl_avatar);
                    // Spaces become %20 and encoded slashes are restored, so the photo path keeps
                    // its segments.
                    String URL_img = URLEncoder.encode(obj_cours_dial.getString("suc_photo_autre"), "utf-8").replace("+", "%20").replace("%2F", "/");
                    // fit() scales the image to the ImageView's size.
                    Picasso.with(getContext())
                            .load(Constants.HOST + "/" + URL_img)
                            .fit()
                            .into(fl_avatar);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return dialView;
        }
    }

    @Override
    public void WampEcouteMsg(JSONObject msg) {
        aff_list_conv();
    }

    public static class DialComparator implements Comparator<JSONObject> {
        public int compare(JSONObject left, JSONObject right) {
            try {
                if (left.getString("suc_date_dch").equals("null") || left.getString("suc_date_dch") == null) {
                    return -1;
                }
                if (right.getString("suc_date_dch").equals("null") || right.getString("suc_date_dch") == null) {
                    return -1;
                } else {
                    return -left.getString("suc_date_dch").compareTo(right.getString("suc_date_dch"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return 0;
        }
    }

}
