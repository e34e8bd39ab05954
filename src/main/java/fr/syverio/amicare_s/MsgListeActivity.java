package fr.syverio.amicare_s;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import controller.MessageCtl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import models.Message;

import tools.Cust_Dial;
import tools.Misc;
import tools.Sync;

/**
 * Lists the non-archived messages newest first. A finished message download calls syncMsgResponse,
 * which ignores its output string, reloads MessageCtl.charge_messages and redraws the list.
 */
public class MsgListeActivity extends AppCompatActivity implements Sync.SyncMsgResponse {

    private ListView lv_messages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_msg_liste);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);


        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        //initialisation de la liste des messages
        lv_messages = (ListView) findViewById(R.id.lv_messages);

        //action lors d'un clic sur un message
        lv_messages.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int positon, long id) {
                Message msg = (Message) parent.getItemAtPosition(positon);

                // le détail du message, dans la fenêtre de dialogue de l'appli
                new Cust_Dial().aff_dial(MsgListeActivity.this, msg.smg_titre, msg.smg_msg, R.string.TR_OK);
            }
        });
    }

    //lors du démarrage de l'activité
    public void onResume(){
        super.onResume();

        // The download is started first, then the list is drawn right away from what MessageCtl
        // already holds; syncMsgResponse redraws it when the result comes back.
        new Sync().msg_med(this,this);

        //lancement de l'affichage de la liste des messages
        aff_messages();
    }

    //affichage de la liste des messages
    private void aff_messages(){
        // Only messages whose smg_arch is exactly "N" are kept, so any other value, lowercase
        // included, counts as archived. DateComparator sorts ascending and the reverse then puts
        // the newest first.
        List<Message> items = new ArrayList<>();

        //parcours des messages
        if (MessageCtl.messages !=null){
            for (Message msg : MessageCtl.messages) {
                //si le message n'est pas archivé
                if (msg.smg_arch.equals("N"))
                    //intégration du message à la liste
                    items.add(msg);
            }
        }
        //tri de la liste des messages par date
        Collections.sort(items, new MessageCtl.DateComparator());

        //inversion du tri de la liste des messages par date
        Collections.reverse(items);

        //si on a des éléments à afficher
        if (items.size()>0) {
            //lancement de l'affichage de la liste des messages
            MessageAdapter adapter = new MessageAdapter(this, R.layout.custom_liste_type_6, items);
            lv_messages.setAdapter(adapter);
        }else {
            // A null adapter clears the rows left from an earlier display when no message remains.
            lv_messages.setAdapter(null);
        }
    }

    //rôle d'affichage de la liste des messages
    //en standard avec un adapteur
    private class MessageAdapter extends ArrayAdapter<Message> {
        final Context context;
        final int layoutResourceId;

        //rôle d'affichage de la liste des messages
        public MessageAdapter(Context context, int layoutResourceId, List<Message> data) {
            super(context, layoutResourceId, data);
            this.context = context;
            this.layoutResourceId = layoutResourceId;
        }

        //rôle d'affichage d'un message de la liste
        @Override
        public View getView(int position,  View convertView, ViewGroup parent) {
            final Message data = getItem(position);

            // A row is inflated only when no recycled view is offered. The adapter context must be
            // an AppCompatActivity or the cast fails.
            if(convertView == null){
                //récupération du layout de l'élément de la liste personnalisée
                LayoutInflater layoutInflater = ((AppCompatActivity) context).getLayoutInflater();
                convertView = layoutInflater.inflate(layoutResourceId, parent, false);
            }

            //modification de la zone de la liste
            //date et titre du message
            TextView tv_titre = (TextView) convertView.findViewById(R.id.list_title);
            // The typeface is set in both branches because a recycled row may still be bold from
            // an earlier unread message.
            tv_titre.setText(Misc.format_date_2(data.smg_date) + "\n" + data.smg_titre);

            //si le message est non lu
            if (data.smg_lu.equals("N"))
                //mise en gras du titre
                tv_titre.setTypeface(null, Typeface.BOLD);
            else
                tv_titre.setTypeface(null, Typeface.NORMAL);

            return convertView;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_type_1, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == R.id.menu_accueil) {
            //lancement de l'activité : menu principal
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setClass(this, MainActivity.class);
            // If MainActivity is already in the back stack, the activities above it are closed
            // instead of a new copy being stacked; finish also closes this one.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return true;
        }else if (id == android.R.id.home) {
            //action de retour en arrière
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    //retour du résultat de téléchargement de messages
    public void syncMsgResponse(String output){
        //alimentation des messages à partir de chaîne JSON
        MessageCtl.charge_messages(this);
        //mise à jour de l'affichage des messages
        aff_messages();
    }

}
