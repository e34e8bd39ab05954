/*
 * Shows a directory of doctors filtered by specialties picked in a multi-select spinner and by a
 * checkbox, and opens a contact dialog when a doctor is tapped. onCreate loads the doctors and
 * builds the spinner from the sorted specialty list; aff_med then redraws the list whenever the
 * spinner selection or the checkbox changes. The contact dialog offers call, mail and chat
 * buttons. The chat path posts a request through ForceDemTask and keeps the returned conversation
 * id in conv_aff, then connects to WAMP. On the conversation-list callback it opens the matching
 * conversation or shows an alert, dismissing the pr_dial shown when the chain began.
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import controller.MedecinCtl;
import controller.SpecialiteCtl;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.regex.Pattern;

import models.Medecin;
import models.Specialite;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tools.Constants;
import tools.Data;
import tools.Misc;
import tools.SpinnerCust;
import tools.Sync;

/**
 * Implements the spinner selection callback and the two Sync callbacks that carry the chat flow
 * after WAMP connects.
 */
public class AnnuaireActivity extends AppCompatActivity implements SpinnerCust.MultiSpinnerListener, Sync.WampRecupListConv, Sync.WampConnected {

    private SpinnerCust sp_annu;
    private ListView lv_annu;

    private Dialog d;

    private CheckBox cb_annu;

    /**
     * Same list object as SpecialiteCtl.specialites, sorted in place by charge_spe; position n
     * here matches label n in list_spe_text, which aff_med relies on.
     */
    private List<Specialite> list_spe;
    private ArrayList<String> list_spe_text;
    private ProgressDialog pr_dial;

    /**
     * Spinner text of the selected specialties joined by ", ", or "" when none is selected, which
     * aff_med treats as all specialties.
     */
    private String sel_spe;

    /**
     * Conversation id returned by the force request with quotes removed, or null when the request
     * gave no body.
     */
    private String conv_aff;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_annuaire);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Doctors must be loaded before aff_med below reads MedecinCtl.medecins.
        MedecinCtl.charge_medecins(this);

        sp_annu = findViewById(R.id.sp_annuaire);
        lv_annu = findViewById(R.id.lv_annuaire);
        cb_annu = (CheckBox) findViewById(R.id.cb_annuaire);

        // Must be non-null before the first aff_med, which calls length() on it.
        sel_spe = "";
        d = null;

        // Runs before charge_spe, so this first fill always takes the no-selection branch and does
        // not touch list_spe.
        aff_med();

        charge_spe();

        // Any checkbox change redraws the list with the current specialty selection.
        cb_annu.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                aff_med();
            }
        });

        // Asks for the call permission up front with request code 1; each call button checks it
        // again at click time and shows TR_ANNU_6 if it is still refused.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CALL_PHONE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, 1);
        }

    }

    /**
     * Sorts the shared specialty list in place and builds the labels in that same order, so label
     * n names list_spe.get(n). langue_cour is set first because the comparator is built with no
     * arguments, and each label uses the same language.
     */
    private void charge_spe() {
        list_spe_text = new ArrayList<>();
        list_spe = SpecialiteCtl.specialites;

        SpecialiteCtl.langue_cour = Misc.recup_lang();

        Collections.sort(list_spe, new SpecialiteCtl.AlphaComparator());

        for (Specialite s : list_spe) {
            list_spe_text.add(s.texte(Misc.recup_lang()));
        }

        // TR_ANNU_1 serves as both the placeholder and the empty text; onItemsSelected maps that
        // text back to no selection.
        sp_annu.setItems(list_spe_text, getResources().getString(R.string.TR_ANNU_1), this);
        sp_annu.setEmptyText(getResources().getString(R.string.TR_ANNU_1));
    }


    // On affiche le nom des spécialités sélectionnées
    // et on affiche les médecins pour ces spécialités
    @Override
    public void onItemsSelected(SpinnerCust sp, boolean[] selected) {
        // aff_med parses the spinner's displayed text, not the selected array; for example, two
        // picks give "A, B".
        sel_spe = sp_annu.getDefaultText();

        // With nothing checked the spinner shows the TR_ANNU_1 placeholder, which becomes "" here.
        if (sel_spe.equals(getString(R.string.TR_ANNU_1))) {
            sel_spe = "";
        }

        aff_med();
    }

    /**
     * Rebuilds the doctor list from sel_spe and the checkbox, sorted by name, and sets a new
     * adapter and click listener on each call. With a selection, it maps each label back to its
     * Specialite by position in list_spe_text and gathers that specialty's doctors. Without one,
     * it asks MedecinCtl for all doctors.
     */
    private void aff_med() {

        List<Specialite> list_spe_1 = new ArrayList<>();

        // si une ou plusieurs spécialités sont sélectionnées on les stocke dans la liste "list_spe_1"
        if (sel_spe.length() > 0) {
            // Serves only for getPosition, which returns the index of the first equal label or -1.
            ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(AnnuaireActivity.this,
                    android.R.layout.simple_spinner_item,
                    list_spe_text);

            // On découpe le texte affiché dans le sp en utilisant le séparateur pour retrouver l'emplacement et ainsi que la spécialité dans list_spe_text
            String[] spe_sel = sel_spe.split(Pattern.quote(", "));
            // For example, "A, B" splits into "A" and "B". Each one is looked up in list_spe_text,
            // and its index picks the Specialite at the same index in list_spe.
            for (String sp : spe_sel) {
                int index = arrayAdapter.getPosition(sp);
                // A piece that matches no label gives -1 and adds nothing.
                if (index != -1) {
                    list_spe_1.add(list_spe.get(index));
                }
            }
        } else {
            // Here list_spe_1 is the shared SpecialiteCtl list itself, so the sort below reorders
            // that list.
            list_spe_1 = SpecialiteCtl.specialites;
        }

        SpecialiteCtl.langue_cour = Misc.recup_lang();
        Collections.sort(list_spe_1, new SpecialiteCtl.AlphaComparator());

        List<Medecin> medecins = new ArrayList<>();
        // Si une spécialité est sélectionnée on recherche tous les médecins qui exercent cette spécialité en fonction du choix de la case à cocher
        if (sel_spe.length() > 0) {
            for (Specialite specialite : list_spe_1) {
                if (cb_annu.isChecked()) {
                    // Matches are appended per selected specialty, with the checkbox state passed
                    // as the boolean; a doctor of several of them is kept once below.
                    medecins.addAll(MedecinCtl.recup_par_spe(MedecinCtl.medecins, specialite.sde_ref, true));
                } else {
                    medecins.addAll(MedecinCtl.recup_par_spe(MedecinCtl.medecins, specialite.sde_ref, false));
                }
            }
            // LinkedHashSet keeps the first occurrence of each doctor (by Medecin equals/hashCode)
            // in insertion order; the name sort below then sets the final order.
            medecins = new ArrayList<>(new LinkedHashSet<>(medecins));
        } else {
            // Without a specialty filter, the checkbox state alone is passed to recup_tous.
            if (cb_annu.isChecked()) {
                medecins = MedecinCtl.recup_tous(true);
            } else {
                medecins = MedecinCtl.recup_tous(false);
            }

        }

        // On trie les médecins par nom
        if (medecins.size() > 0) {
            Collections.sort(medecins, new MedecinCtl.AlphaComparator());
        }

        // On créé le customadapter
        CustomMedAdapter custom_ad = new CustomMedAdapter(this, R.layout.cust_liste_layout_4, medecins);

        lv_annu.setAdapter(custom_ad);

        lv_annu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // The adapter's item at the tapped row is the Medecin shown there.
                final Medecin medecin = (Medecin) parent.getItemAtPosition(position);
                creer_dialogue(medecin);
            }
        });

    }

    // Fenêtre permettant d'ouvrir une autre fenêtre d'appel téléphonique si l'utilisateur clique sur le n° de téléphone du médecin
    //et l'application mail si l'utilisateur clique sur l'email du médecin
    public void creer_dialogue(final Medecin med) {

        // A new Dialog replaces d on each tap, and bt_fermer dismisses d. Each contact field
        // either gets a labelled button with a click action or hides its button with GONE, which
        // the check near the end reads.
        d = new Dialog(this);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setContentView(R.layout.contact_med_dial);

        TextView nomMed = (TextView) d.findViewById(R.id.tv_nom_med);
        nomMed.setText(med.mae_nom.concat(" ").concat(med.mae_pnom));
        Button bt_tel_1 = (Button) d.findViewById(R.id.bt_tel_1);
        Button bt_tel_2 = (Button) d.findViewById(R.id.bt_tel_2);
        Button bt_tel_3 = (Button) d.findViewById(R.id.bt_tel_3);
        Button bt_mail_1 = (Button) d.findViewById(R.id.bt_mail_1);
        Button bt_mail_2 = (Button) d.findViewById(R.id.bt_mail_2);
        Button bt_tchat = (Button) d.findViewById(R.id.bt_tchat);

        // A professional number appears only when non-null and non-empty; ACTION_CALL with a tel:
        // URI needs CALL_PHONE, so the permission is checked at each click.
        if (med.mae_tel_pro != null && med.mae_tel_pro.length() > 0) {
            bt_tel_1.setText(getString(R.string.TR_ANNU_3).concat(" (Professionnel)  ").concat(med.mae_tel_pro));
            bt_tel_1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent callIntent = new Intent(Intent.ACTION_CALL);
                    callIntent.setData(Uri.parse("tel:" + med.mae_tel_pro));
                    if (ContextCompat.checkSelfPermission(AnnuaireActivity.this, android.Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                        startActivity(callIntent);
                    } else {
                        Toast.makeText(AnnuaireActivity.this, R.string.TR_ANNU_6, Toast.LENGTH_LONG).show();
                    }
                }
            });
        } else {
            bt_tel_1.setVisibility(View.GONE);
        }

        // The secretariat number follows the same pattern, tested on length only.
        if (med.tel.length() > 0) {
            bt_tel_2.setText(getString(R.string.TR_ANNU_3).concat(" (Secrétariat)  ").concat(med.tel));
            bt_tel_2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent callIntent_2 = new Intent(Intent.ACTION_CALL);
                    callIntent_2.setData(Uri.parse("tel:" + med.tel));
                    if (ContextCompat.checkSelfPermission(AnnuaireActivity.this,
                            Manifest.permission.CALL_PHONE)
                            == PackageManager.PERMISSION_GRANTED) {
                        startActivity(callIntent_2);
                    } else {
                        Toast.makeText(AnnuaireActivity.this, R.string.TR_ANNU_6, Toast.LENGTH_LONG).show();
                    }
                }
            });
        } else {
            bt_tel_2.setVisibility(View.GONE);
        }

        // The mobile number's label has spaces in place of a kind.
        if (med.mae_tel_mob != null && med.mae_tel_mob.length() > 0) {
            bt_tel_3.setText(getString(R.string.TR_ANNU_3).concat("   ").concat(med.mae_tel_mob));
            bt_tel_3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent callIntent_3 = new Intent(Intent.ACTION_CALL);
                    callIntent_3.setData(Uri.parse("tel:" + med.mae_tel_mob));
                    if (ContextCompat.checkSelfPermission(AnnuaireActivity.this,
                            Manifest.permission.CALL_PHONE)
                            == PackageManager.PERMISSION_GRANTED) {
                        startActivity(callIntent_3);
                    } else {
                        Toast.makeText(AnnuaireActivity.this, R.string.TR_ANNU_6, Toast.LENGTH_LONG).show();
                    }
                }
            });
        } else {
            bt_tel_3.setVisibility(View.GONE);
        }

        // Mail buttons open a mailto: URI with ACTION_VIEW, which needs no runtime permission.
        if (med.mae_mail_pro != null && med.mae_mail_pro.length() > 0) {
            bt_mail_1.setText(getString(R.string.TR_ANNU_4).concat("   ").concat(med.mae_mail_pro));
            bt_mail_1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent mailIntent = new Intent(Intent.ACTION_VIEW);
                    mailIntent.setData(Uri.parse("mailto:" + med.mae_mail_pro));
                    startActivity(mailIntent);
                }
            });
        } else {
            bt_mail_1.setVisibility(View.GONE);
        }

        if (med.som_secr_mail != null && med.som_secr_mail.length() > 0) {
            bt_mail_2.setText(getString(R.string.TR_ANNU_4).concat("   ").concat(med.som_secr_mail));
            bt_mail_2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent mailIntent_2 = new Intent(Intent.ACTION_VIEW);
                    mailIntent_2.setData(Uri.parse("mailto:" + med.som_secr_mail));
                    startActivity(mailIntent_2);
                }
            });
        } else {
            bt_mail_2.setVisibility(View.GONE);
        }

        // On contrôle si le médecin possède un identifiant de tchat pour le  déclencher
        if (med.iah_id_tchat != null && med.iah_id_tchat.length() > 0) {
            bt_tchat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Without a network connection, only the TR_ANNU_8 alert is shown and no
                    // request is made.
                    if (Misc.verifie_reseau(AnnuaireActivity.this)) {
                        // pr_dial must be shown before the task runs, because WampRecupListConv
                        // dismisses it at the end of the chain.
                        pr_dial = ProgressDialog.show(AnnuaireActivity.this, "", getResources().getString(R.string.TR_ANNU_7), true);
                        ForceDemTask forceDemTask = new ForceDemTask();
                        forceDemTask.context = AnnuaireActivity.this;
                        forceDemTask.type_exp = "U";
                        forceDemTask.type_dest = "U";
                        // The request goes from the signed-in account (id_compte in prefs_cnx, 0
                        // if absent) to the doctor's account, both typed "U".
                        forceDemTask.id_dest = med.mae_compte;
                        SharedPreferences preferences_web = getSharedPreferences("prefs_cnx", Context.MODE_PRIVATE);
                        forceDemTask.id_exp = preferences_web.getInt("id_compte", 0);
                        // Runs on the thread pool executor rather than the default serial one.
                        forceDemTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        // On affiche une fenêtre indiquant à l'utilisateur que l'application est uniquement disponible avec une connexion Internet
                        AlertDialog.Builder constBuilder = new AlertDialog.Builder(AnnuaireActivity.this);
                        constBuilder.setMessage(getResources().getString(R.string.TR_ANNU_8));
                        constBuilder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The alert itself; d stays the contact dialog that bt_fermer
                                // closes.
                                dialog.cancel();
                            }
                        });
                        constBuilder.create().show();
                    }
                }
            });
        } else {
            bt_tchat.setVisibility(View.GONE);
        }

        // When all six buttons are hidden, tv_no_contact is shown in their place.
        if (bt_mail_1.getVisibility() == View.GONE && bt_mail_2.getVisibility() == View.GONE && bt_tel_1.getVisibility() == View.GONE && bt_tel_2.getVisibility() == View.GONE && bt_tel_3.getVisibility() == View.GONE && bt_tchat.getVisibility() == View.GONE) {
            TextView tv_no_contact = (TextView) d.findViewById(R.id.tv_no_contact);
            tv_no_contact.setVisibility(View.VISIBLE);
        }

        Button bt_fermer = (Button) d.findViewById(R.id.bt_fermer);
        bt_fermer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                d.dismiss();
            }
        });

        // Copies the window's attributes so only width and height change (full width, content
        // height); this is set after setContentView and before show.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(d.getWindow().getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        d.getWindow().setAttributes(layoutParams);

        d.show();
    }

    // On lance une requête à l'api rest pour forcer la création d'un tchat avec le médecin choisi
    class ForceDemTask extends AsyncTask<URL, Integer, String> {

        /**
         * The context is used only for the 401 reset; the four fields below are filled by the chat
         * button before execute.
         */
        public Context context;
        private String type_exp;
        private String type_dest;
        private int id_dest;
        private int id_exp;

        @Override
        protected String doInBackground(URL... urls) {

            // Stays null for any status other than 200 and on IOException; forceDemResponse treats
            // null as no conversation.
            String str_recu = null;
            try {
                URL url = new URL(Constants.HOST + "/services/tchat/contact/force");
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                urlConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                urlConnection.setRequestProperty("Accept", "application/json");

                // Body is a JSON object with id_exp, id_dest, type_exp and type_dest.
                JSONObject data = new JSONObject();

                try {
                    data.put("id_exp", id_exp);
                    data.put("id_dest", id_dest);
                    data.put("type_exp", type_exp);
                    data.put("type_dest", type_dest);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Log.i("TT", String.valueOf(data));
                // The body is written before getResponseCode, which sends the request and reads
                // the status.
                OutputStream outputStream = urlConnection.getOutputStream();
                outputStream.write(data.toString().getBytes("UTF-8"));
                outputStream.close();
                int responseNumber = urlConnection.getResponseCode();

                // On 200 the body's lines are joined without line breaks and returned.
                if (responseNumber == 200) {
                    str_recu = "";
                    BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    String ligne;

                    while ((ligne = in.readLine()) != null) {
                        str_recu += ligne;
                    }

                    return str_recu;
                } else if (responseNumber == 401) {
                    Sync.reinit_app(context);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return str_recu;
        }

        @Override
        protected void onPostExecute(String data) {
            if (data != null) {
                Log.i("data sortie", data);
            }
            forceDemResponse(data);
        }

    }

    /**
     * Keeps the id for WampRecupListConv (for example, a body "\"42\"" becomes 42), then connects
     * with this activity as the listener that WampConnected is called on.
     */
    public void forceDemResponse(String data) {
        // Une réponse absente (erreur réseau ou serveur) laisse conv_aff à null
        conv_aff = data != null ? data.replace("\"","") : null;

        Sync.connect_wamp(this, this);
    }

// On appelle ici une méthode puisque le callback est exécuté depuis la classe Sync,
// ainsi la méthode callback sera généré par la méthode connexion
    @Override
    public void WampConnected() {
        // Asks Sync for the conversation list; it answers through WampRecupListConv on this
        // activity.
        Sync.wamp_recup_list_conv(this, this);
    }

// On va récupérer la list des conversations et on va afficher celle qui correspond à la demande du client (envoyée via conv_aff)
    @Override
    public void WampRecupListConv() {
        JSONObject conv_json;
        JSONArray conv_array;
        JSONObject dial_json;

        try {
            // Reads the stored conversation list; unparsable content throws JSONException and
            // neither branch below runs.
            String dial_str = Data.lire("chat_dial.json", this);
            conv_array = new JSONArray(dial_str);
            Log.i("TEST", String.valueOf(conv_aff));
            boolean trouve = false;
            if (conv_array.length() > 0 && conv_aff != null){
                for (int i = 0; i < conv_array.length(); i++) {
                    dial_json = conv_array.getJSONObject(i);
                    Log.i("CONV", dial_json.getString("suc_ser"));
                    // The first conversation whose suc_ser equals conv_aff opens
                    // DetailsChatActivity, with the whole conversation object as the "dialogue"
                    // string extra.
                    if (dial_json.getString("suc_ser").equals(conv_aff)) {

                        pr_dial.dismiss();

                        Intent intent = new Intent(this, DetailsChatActivity.class);
                        intent.putExtra("dialogue", dial_json.toString());
                        startActivity(intent);
                        trouve = true;
                        break;
                    }
                }
            }
            if (!trouve) {
                // An empty list, a null conv_aff or an id missing from the list all end here with
                // the TR_ANNU_9 alert.
                pr_dial.dismiss();

                AlertDialog.Builder constBuilder = new AlertDialog.Builder(this);
                constBuilder.setMessage(getResources().getString(R.string.TR_ANNU_9));
                constBuilder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                // Sync calls back on its WAMP thread: the alert is made on the UI thread.
                runOnUiThread(new Runnable() {
                    public void run() {
                        constBuilder.create().show();
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // ne pas supprimer (Android)
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates menu_type_1, whose menu_accueil item is handled below.
        getMenuInflater().inflate(R.menu.menu_type_1, menu);
        return true;
    }

    // ne pas supprimer (Android)
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Clears the activities above MainActivity, brings it to the front and closes this
            // screen.
            case R.id.menu_accueil:
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.setClass(this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                return true;
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    // Adaptateur affichant la liste des médecins
    private class CustomMedAdapter extends ArrayAdapter<Medecin> {

        /**
         * Kept for the inflater and the row layout in getView.
         */
        final Context cont;
        final int tvResource;

        public CustomMedAdapter(Context context, int textViewResourceId, List<Medecin> objects) {
            super(context, textViewResourceId, objects);
            this.cont = context;
            this.tvResource = textViewResourceId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            Medecin med = getItem(position);

            // A recycled row is reused as is; a row is inflated only when none is given.
            if (convertView == null) {
                LayoutInflater inflater = ((AppCompatActivity) cont).getLayoutInflater();
                convertView = inflater.inflate(tvResource, parent, false);
            }

            String nom_p = med.mae_nom.concat(" ").concat(med.mae_pnom);

            TextView tvLigne1 = convertView.findViewById(R.id.tv_l1_titre);
            tvLigne1.setText(nom_p);

            TextView tvLigne2 = convertView.findViewById(R.id.tv_l1_contenu);
            // The second line holds mae_ser but is INVISIBLE, so it keeps its space without
            // showing.
            tvLigne2.setText(String.valueOf(med.mae_ser));
            tvLigne2.setVisibility(View.INVISIBLE);

            return convertView;
        }
    }
}
