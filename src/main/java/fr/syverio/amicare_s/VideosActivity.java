/*
 * Shows a fixed catalogue of ten videos in a list and opens DetailsVideoActivity for the tapped
 * one. affiche_videos builds the catalogue as a JSONArray of objects keyed vid_ser, vid_nom,
 * vid_url, vid_vig and vid_price. It copies them into a List through tri_liste and binds that list
 * to VideosAdapter, which fills in each row's title, price and thumbnail. The options menu returns
 * to MainActivity, closes the screen, or sets the sauv_vid boolean in the default shared
 * preferences through a yes/no dialog handled by dial_list.
 */
package fr.syverio.amicare_s;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tools.Constants;
import tools.VideAdapter;

public class VideosActivity extends AppCompatActivity {

    /**
     * Assigned in onCreate before affiche_videos runs; affiche_videos needs it to be non-null.
     */
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_videos);

        //Add Toolbar
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar()!=null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        listView = (ListView) findViewById(R.id.list_videos);

        // Called only from onCreate, so the list is built once per activity instance.
        affiche_videos();
    }



    /**
     * Builds the catalogue, then picks an adapter. A non-empty array gets the video adapter and a
     * click handler; an empty one gets a single placeholder row from VideAdapter.
     */
    private void affiche_videos()
    {
        // In each entry, vid_ser is the number sent to the details screen and vid_url and vid_vig
        // are the video and thumbnail addresses under Constants.HOST. A vid_price of 0 means free.
        // The URLs keep their spaces here; only the thumbnail URL is encoded later, in the
        // adapter.
        JSONArray list_videos_json = new JSONArray();
        try {
            JSONObject json_vid = new JSONObject();
            json_vid.put("vid_ser",1);
            json_vid.put("vid_nom","Ablation plâtre");
            json_vid.put("vid_url",Constants.HOST+"/videos/A - ablation platre-480p.mp4");
            json_vid.put("vid_vig",Constants.HOST+"/videos/A - ablation platre-480p.png");
            json_vid.put("vid_price",0);

            list_videos_json.put(json_vid);

            json_vid = new JSONObject();
            json_vid.put("vid_ser",2);
            json_vid.put("vid_nom","Allen");
            json_vid.put("vid_url",Constants.HOST+"/videos/A - allen-480p.mp4");
            json_vid.put("vid_vig",Constants.HOST+"/videos/A - allen-480p.png");
            json_vid.put("vid_price",0);

            list_videos_json.put(json_vid);

            json_vid = new JSONObject();
            json_vid.put("vid_ser",3);
            json_vid.put("vid_nom","Dujarier");
            json_vid.put("vid_url",Constants.HOST+"/videos/A - dujarier-480p.mp4");
            json_vid.put("vid_vig",Constants.HOST+"/videos/A - dujarier-480p.png");
            json_vid.put("vid_price",5);

            list_videos_json.put(json_vid);

            json_vid = new JSONObject();
            json_vid.put("vid_ser",4);
            json_vid.put("vid_nom","Montage Dujarier");
            json_vid.put("vid_url",Constants.HOST+"/videos/G - montage dujarier - 480p.mp4");
            json_vid.put("vid_vig",Constants.HOST+"/videos/G - montage dujarier - 480p.png");
            json_vid.put("vid_price",10);

            list_videos_json.put(json_vid);

            json_vid = new JSONObject();
            json_vid.put("vid_ser",5);
            json_vid.put("vid_nom","Montage ECG");
            json_vid.put("vid_url",Constants.HOST+"/videos/G - montage  ECG - 480p.mp4");
            json_vid.put("vid_vig",Constants.HOST+"/videos/G - montage  ECG - 480p.png");
            json_vid.put("vid_price",5);

            list_videos_json.put(json_vid);

            json_vid = new JSONObject();
            json_vid.put("vid_ser",6);
            json_vid.put("vid_nom","Strapping cheville");
            json_vid.put("vid_url",Constants.HOST+"/videos/A - strapping cheville-480p.mp4");
            json_vid.put("vid_vig",Constants.HOST+"/videos/A - strapping cheville-480p.png");
            json_vid.put("vid_price",0);

            list_videos_json.put(json_vid);

            json_vid = new JSONObject();
            json_vid.put("vid_ser",7);
            json_vid.put("vid_nom","Montage strapping cheville");
            json_vid.put("vid_url",Constants.HOST+"/videos/G - montage strapping de cheville - 480p.mp4");
            json_vid.put("vid_vig",Constants.HOST+"/videos/G - montage strapping de cheville - 480p.png");
            json_vid.put("vid_price",0);

            list_videos_json.put(json_vid);

            json_vid = new JSONObject();
            json_vid.put("vid_ser",8);
            json_vid.put("vid_nom","Syndactylie");
            json_vid.put("vid_url",Constants.HOST+"/videos/A - syndactilie-480p.mp4");
            json_vid.put("vid_vig",Constants.HOST+"/videos/A - syndactilie-480p.png");
            json_vid.put("vid_price",5);

            list_videos_json.put(json_vid);

            json_vid = new JSONObject();
            json_vid.put("vid_ser",9);
            json_vid.put("vid_nom","Montage syndactylie");
            json_vid.put("vid_url",Constants.HOST+"/videos/G - montage syndactylie-480p.mp4");
            json_vid.put("vid_vig",Constants.HOST+"/videos/G - montage syndactylie-480p.png");
            json_vid.put("vid_price",5);

            list_videos_json.put(json_vid);

            json_vid = new JSONObject();
            json_vid.put("vid_ser",10);
            json_vid.put("vid_nom","Lavage des mains");
            json_vid.put("vid_url",Constants.HOST+"/videos/A - lavage-mains-480p.mp4");
            json_vid.put("vid_vig",Constants.HOST+"/videos/A - lavage-mains-480p.png");
            json_vid.put("vid_price",10);

            list_videos_json.put(json_vid);


        }
        catch (JSONException ex){
            // A failing put leaves the entries added before it in the array, so the list can be
            // partial rather than empty.
            ex.printStackTrace();
        }
        if (list_videos_json.length() > 0) {
            // Declared final so the click listener can read the same list that backs the adapter,
            // which keeps click positions aligned with rows.
            final List<JSONObject> liste_videos = tri_liste(list_videos_json);

            VideosAdapter videosAdapter = new VideosAdapter(this, R.layout.cust_liste_layout_5, liste_videos);
            listView.setAdapter(videosAdapter);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // position indexes liste_videos directly, which works because the adapter
                    // shows this same list in the same order.
                    JSONObject json_vid = liste_videos.get(position);
                    if (json_vid != null) {
                        try {
                            Intent i = new Intent(VideosActivity.this, DetailsVideoActivity.class);
                            // vid_url is passed exactly as stored, spaces unencoded, and vid_ser
                            // is read as an int.
                            i.putExtra("vid_url", json_vid.getString("vid_url"));
                            i.putExtra("vid_ser", json_vid.getInt("vid_ser"));
                            startActivity(i);
                        }
                        catch (JSONException ex)
                        {
                            ex.printStackTrace();
                        }
                    }
                }
            });
        } else {
            // Empty case: a single row with the TR_LISTE_RDV_2 text and no click listener.
            ArrayList<String> liste_vide = new ArrayList<>();

            liste_vide.add(getResources().getString(R.string.TR_LISTE_RDV_2));

            VideAdapter videAdapter = new VideAdapter(this, R.layout.cust_liste_layout_vide, liste_vide);
            listView.setAdapter(videAdapter);
        }

    }



    /**
     * Copies the array into a List in the same order, with no reordering. If an element isn't a
     * JSONObject, the copy stops at that index and returns the elements copied so far.
     */
    public List<JSONObject> tri_liste(JSONArray json_arr){
        List<JSONObject> liste_videos = new ArrayList<>();

        try {
            for (int k = 0;k < json_arr.length();k++){
                liste_videos.add(json_arr.getJSONObject(k));
            }
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }

        return liste_videos;

    }

    @Override
    protected void onResume() {
        super.onResume();
        Constants.fixe_pays(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_videos, menu);
        return true;
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Opens MainActivity with CLEAR_TOP and finishes this activity so it is not left behind in
        // the back stack.
        if (id == R.id.menu_accueil)
        {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setClass(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return true;
        }

        if(id == R.id.menu_sauv) {
            // Shows the current sauv_vid value, false by default, as yes/no text under
            // TR_LISTE_VIDEOS_1. Both buttons are handled by dial_list, so the answer replaces the
            // stored value.
            AlertDialog.Builder builder = new AlertDialog.Builder(VideosActivity.this);
            boolean sauv_videos = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("sauv_vid", false);
            String msg = getResources().getString(R.string.TR_LISTE_VIDEOS_1);
            if (sauv_videos) {
                msg += "\n"+getResources().getString(R.string.TR_LISTE_VIDEOS_2)+" "+getResources().getString(R.string.TR_OUI);
            }
            else {
                msg += "\n"+getResources().getString(R.string.TR_LISTE_VIDEOS_2)+" "+getResources().getString(R.string.TR_NON);
            }
            builder.setMessage(msg).setPositiveButton(R.string.TR_OUI, dial_list)
                    .setNegativeButton(R.string.TR_NON, dial_list).show();

            return true;
        }
        // The up arrow only finishes this activity, which returns to whatever is below it in the
        // back stack, whereas menu_accueil always goes to MainActivity.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The positive button writes sauv_vid true and the negative writes false; apply() saves in the
     * background. Cancelling the dialog without pressing a button leaves the preference unchanged.
     */
    DialogInterface.OnClickListener dial_list = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            SharedPreferences.Editor prefs_editor = PreferenceManager.getDefaultSharedPreferences(VideosActivity.this).edit();
            switch (which){
                case DialogInterface.BUTTON_POSITIVE:
                    prefs_editor.putBoolean("sauv_vid",true);
                    prefs_editor.apply();
                    dialog.dismiss();
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    prefs_editor.putBoolean("sauv_vid",false);
                    prefs_editor.apply();
                    dialog.dismiss();
                    break;

            }
        }
    };


    /**
     * Binds each JSONObject in the list to one row of cust_liste_layout_5.
     */
    private class VideosAdapter extends ArrayAdapter<JSONObject> {

        Context context;
        int id_layout;

        public VideosAdapter(Context context, int id_layout, List<JSONObject> liste_videos) {
            super(context, id_layout, liste_videos);
            this.context = context;
            this.id_layout = id_layout;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled view is reused as it is; the title, price and thumbnail set below replace
            // the previous row's values.
            if (convertView == null) {
                LayoutInflater inflater = getLayoutInflater();
                convertView = inflater.inflate(R.layout.cust_liste_layout_5, parent, false);
            }


            try {
                JSONObject vid_json = getItem(position);
                TextView tv_titre = convertView.findViewById(R.id.tv_titre);
                tv_titre.setText(vid_json.getString("vid_nom"));

                TextView tv_price = convertView.findViewById(R.id.tv_price);
                // A price of 0 shows "free". Any other price is read as a string and gets a
                // suffix, so 5 becomes "5 rmb".
                if (vid_json.getInt("vid_price") == 0){
                    tv_price.setText("free");
                }
                else{
                    tv_price. setText(vid_json.getString("vid_price").concat(" rmb"));
                }

                ImageView iv_thumb = convertView.findViewById(R.id.iv_thumb);
                iv_thumb.setBackgroundColor(Color.rgb(0,0,0));
                // Spaces in the thumbnail URL become %20 before parsing, so "A - allen-480p.png"
                // becomes "A%20-%20allen-480p.png". fit() scales the image to the ImageView, and
                // the black background shows until the image loads.
                Picasso.with(getContext()).load(Uri.parse(vid_json.getString("vid_vig").replace(" ","%20"))).fit().into(iv_thumb);

            }
            catch(JSONException ex){
                ex.printStackTrace();
            }
            return convertView;
        }
    }
}
