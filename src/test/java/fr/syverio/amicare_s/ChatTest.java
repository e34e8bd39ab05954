/*
 * Drives the chat screens end to end. Each test logs the app in through Attente and opens screens
 * with Robolectric. It plays the other party through a second WAMP client held in autre, which
 * calls and publishes on the fr.amicare.tchat procedures and topics. Server state is set up by
 * these WAMP calls or by an HTTP POST. The conversations the tests open are added to a_fermer, so
 * range closes them afterwards and later tests see the same lists. Helpers find list rows by their
 * title text, tap them, and wait for the activity they start, polling through Attente.jusqua,
 * which runs the main looper between checks.
 */
package fr.syverio.amicare_s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.android.material.tabs.TabLayout;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.http.entity.ContentType;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import tools.ChatService;
import tools.Data;
import tools.StringContentBody;
import tools.Sync;
import ws.wamp.jawampa.WampClient;
import ws.wamp.jawampa.WampClientBuilder;
import ws.wamp.jawampa.transport.netty.NettyWampClientConnectorProvider;

/**
 * J9-J15, chat over WAMP against stubs/server: the app as one account, and the test's own WAMP
 * client as the other party. Each test works on conversations it makes (sleroy 31 with pdubois 21,
 * mdurand 32, or cbernard 12 with jmartin 11) and closes them afterwards.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    /**
     * The other party's WAMP client. It stays null until autre() runs, so range does nothing for a
     * test that never connected.
     */
    private WampClient autre;
    /** Conversations to close after the test: {suc_ser, id of one party}. */
    private final List<int[]> a_fermer = new ArrayList<>();

    /**
     * Closes each recorded conversation by publishing ferm_conv as its recorded party. The
     * blocking list call that follows is the same round trip that publie and ecoute use, so the
     * closes have reached the router before the client is closed.
     */
    @After
    public void range() {
        if (autre == null) return;
        for (int[] c : a_fermer) autre.publish("fr.amicare.tchat.ferm_conv", m("id_conv", c[0], "util", c[1])).toBlocking().first();
        appel("env_dem_list_conv", "id_util", "0", "type", "U");
        // lastOrDefault(null) blocks until the close completes, and does not fail if the close
        // emits no item.
        autre.close().toBlocking().lastOrDefault(null);
    }

    /** The other party: a WAMP client of the test's own on the server's router. */
    private void autre() throws Exception {
        autre = new WampClientBuilder().withConnectorProvider(new NettyWampClientConnectorProvider())
                .withUri("wss://cn.server.example/ws").withRealm("realm1").build();
        // The handler is in place before open(), and the test fails if ConnectedState is not seen
        // within 20 s.
        CountDownLatch ok = new CountDownLatch(1);
        autre.statusChanged().subscribe(s -> {
            if (s instanceof WampClient.ConnectedState) ok.countDown();
        });
        autre.open();
        assertTrue(ok.await(20, TimeUnit.SECONDS));
    }

    /**
     * Builds a map from alternating key and value arguments: m("id_conv", 5, "util", 21) gives
     * {id_conv=5, util=21}. A repeated key keeps its later value. An odd count throws
     * ArrayIndexOutOfBoundsException on the last key, and a key that is not a String throws
     * ClassCastException.
     */
    private static Map<String, Object> m(Object... kv) {
        Map<String, Object> r = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) r.put((String) kv[i], kv[i + 1]);
        return r;
    }

    /**
     * Blocks for the first result, read as a Jackson tree. If the call fails, the blocking first()
     * throws here.
     */
    private JsonNode appel(String proc, Object... kv) {
        return autre.call("fr.amicare.tchat." + proc, JsonNode.class, m(kv)).toBlocking().first();
    }

    /** Events of a topic; the call after the subscription returns once the router holds it. */
    private BlockingQueue<JsonNode> ecoute(String sujet) {
        // The queue is filled on the client's event thread, so tests read it with poll and a
        // timeout.
        BlockingQueue<JsonNode> q = new LinkedBlockingQueue<>();
        autre.makeSubscription("fr.amicare.tchat." + sujet, JsonNode.class).subscribe(q::add);
        // The list request for user 0 is only a round trip, and its result is dropped.
        appel("env_dem_list_conv", "id_util", "0", "type", "U");
        return q;
    }

    private void publie(int conv, int util, Object... kv) {
        // The conversation and sender keys are put after the caller's pairs, so they override any
        // same-named keys in kv.
        Map<String, Object> mess = m(kv);
        mess.putAll(m("id_conv", conv, "util", util));
        autre.publish("fr.amicare.tchat.env_mess", mess).toBlocking().first();
        // A round trip after the publish, as in ecoute, so the message has reached the router
        // before the test goes on.
        appel("env_dem_list_conv", "id_util", "0", "type", "U");
    }

    /** An open conversation between exp and dest (POST /services/tchat/contact/force), closed after the test. */
    private int conversation(int exp, int dest) throws Exception {
        // The body is JSON with both parties typed U. The reply is the new conversation id as a
        // JSON string, so its quotes are stripped before parsing: "1004" gives 1004.
        HttpURLConnection c = (HttpURLConnection) new URL("https://cn.server.example/services/tchat/contact/force").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream os = c.getOutputStream()) {
            os.write(new JSONObject(m("id_exp", exp, "id_dest", dest, "type_exp", "U", "type_dest", "U")).toString().getBytes(StandardCharsets.UTF_8));
        }
        int conv = Integer.parseInt(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8).replace("\"", ""));
        // Recorded with exp as the party that range publishes the close for.
        a_fermer.add(new int[]{conv, exp});
        return conv;
    }

    /** The entry of a server list whose champ is val. */
    private static JsonNode entree(JsonNode liste, String champ, int val) {
        // path gives a missing node for an entry without champ, and its asInt is 0, so a val of 0
        // also matches such entries. The method returns null when nothing matches.
        for (JsonNode n : liste) if (n.path(champ).asInt() == val) return n;
        return null;
    }

    private static String texte(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Logs in, opens the home screen, waits for its chat sync and taps the home button labelled libelle. */
    private Intent accueil(String identifiant, String mdp, int libelle) {
        Attente.connexion(identifiant, mdp);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Attente.jusqua(() -> Data.existe("chat_cnx.json", main));
        return Attente.bouton(main, libelle);
    }

    private ChatActivity chat(String identifiant, String mdp) {
        return Robolectric.buildActivity(ChatActivity.class, accueil(identifiant, mdp, R.string.TR_BTN_CHAT)).setup().get();
    }

    /**
     * Builds a fresh row from the adapter instead of taking the ListView's child, so any position
     * can be read whether or not it is on screen.
     */
    private static View vue(ListView lv, int pos) {
        return lv.getAdapter().getView(pos, null, lv);
    }

    /** The position of the row titled titre in the list, or -1. */
    private static int ligne(ListView lv, String titre) {
        // The adapter is checked on every pass because the list may have none yet while the screen
        // loads. Rows without a tv_l1_titre view are skipped.
        for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++) {
            View v = vue(lv, i);
            if (v.findViewById(R.id.tv_l1_titre) != null && texte(v, R.id.tv_l1_titre).equals(titre)) return i;
        }
        return -1;
    }

    private static void touche(ListView lv, int pos) {
        // pos is passed as both the position and the id, so the click listener sees the position
        // in both arguments.
        lv.performItemClick(vue(lv, pos), pos, pos);
    }

    /** Waits until the activity starts cls, and returns that intent. */
    private static Intent demarre(Activity a, Class<?> cls) {
        // getNextStartedActivity consumes each intent it returns, so intents for other classes are
        // dropped while waiting. The one-slot array lets the lambda keep the match.
        Intent[] it = new Intent[1];
        Attente.jusqua(() -> {
            Intent i = shadowOf(a).getNextStartedActivity();
            if (i != null && i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) it[0] = i;
            return it[0] != null;
        });
        return it[0];
    }

    /** sleroy opens, from the conversation list, the conversation with the row title titre. */
    private DetailsChatActivity ouvre(String titre) {
        ChatActivity chat = chat("sleroy", "util31");
        ListView lv = chat.findViewById(R.id.list_chat);
        // Waits for the row to appear, then looks up its position again for the tap.
        Attente.jusqua(() -> ligne(lv, titre) >= 0);
        touche(lv, ligne(lv, titre));
        return Robolectric.buildActivity(DetailsChatActivity.class, demarre(chat, DetailsChatActivity.class)).setup().get();
    }

    private Dialog ajout(ChatActivity chat, int bouton) {
        // Opens the add-contact menu and taps one of its choices. The dialog that choice shows is
        // then the latest one, and it is returned.
        shadowOf(chat).clickMenuItem(R.id.menu_ajout);
        ShadowDialog.getLatestDialog().findViewById(bouton).performClick();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void la_liste_montre_le_dernier_message_sa_date_et_le_nom_de_l_autre() throws Exception {
        autre();
        // Creates a conversation whose other party has no pseudonym, so the list gets a row titled
        // by a chat id.
        conversation(32, 31);

        ChatActivity chat = chat("sleroy", "util31");
        ListView lv = chat.findViewById(R.id.list_chat);
        // mdurand has no pseudonym (null from the server): his chat id stands for his name
        Attente.jusqua(() -> ligne(lv, "Dr Martin") >= 0 && ligne(lv, "480032") >= 0);

        // The row's content is the last message, and its date is shown as day, short month and
        // time, as in "10 déc. 10:15".
        View l = vue(lv, ligne(lv, "Dr Martin"));
        assertEquals("Vous : Mieux, merci.", texte(l, R.id.tv_l1_contenu));
        assertEquals("10 déc. 10:15", texte(l, R.id.tv_l2_date));
    }

    @Test
    public void une_demande_de_contact_se_refuse_ou_s_accepte_et_ouvre_la_conversation() throws Exception {
        autre();
        // Subscribes to the requester's answer topic before the request exists, so the later
        // acceptance event is caught.
        BlockingQueue<JsonNode> reponses = ecoute("util.rep_cnx_21");
        // A pending request from party 21 to chat id 480031 is put on the server before the app
        // opens.
        appel("env_dem_nouv_cnx", "suc_ref_p", "21", "id_tchat", "480031", "suc_type_p", "U", "text_inv", "Premier essai", "suc_type_s", "U");

        // The controller is kept so the screen can be destroyed later in the test.
        ActivityController<ChatActivity> c = Robolectric.buildActivity(ChatActivity.class, accueil("sleroy", "util31", R.string.TR_BTN_CHAT)).setup();
        ChatActivity chat = c.get();
        ((TabLayout) chat.findViewById(R.id.tab_layout)).getTabAt(1).select();
        // Tab 1, selected just above, shows the contact requests.
        ListView lv = chat.findViewById(R.id.list_contact);
        Attente.jusqua(() -> ligne(lv, "Pierre B.") >= 0);
        assertEquals("Premier essai", texte(vue(lv, ligne(lv, "Pierre B.")), R.id.tv_l1_contenu));
        touche(lv, ligne(lv, "Pierre B."));
        // The negative button refuses: the row must go, and the server must list no conversation
        // with party 21.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Attente.jusqua(() -> ligne(lv, "Pierre B.") < 0);
        assertFalse(appel("env_dem_list_conv", "id_util", "31", "type", "U").toString().contains("\"suc_ref_autre\":21"));

        // A second request brings the row back so the accept path can be tested.
        appel("env_dem_nouv_cnx", "suc_ref_p", "21", "id_tchat", "480031", "suc_type_p", "U", "text_inv", "Second essai", "suc_type_s", "U");
        Attente.jusqua(() -> ligne(lv, "Pierre B.") >= 0);
        touche(lv, ligne(lv, "Pierre B."));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Accepting starts DetailsChatActivity with the conversation passed as a JSON string
        // extra.
        JSONObject dial = new JSONObject(demarre(chat, DetailsChatActivity.class).getStringExtra("dialogue"));
        // Recorded as soon as the id is known, so range closes it even if an assertion below
        // fails.
        a_fermer.add(new int[]{dial.getInt("suc_ser"), 31});
        assertEquals(21, dial.getInt("suc_ref_autre"));
        assertEquals("Pierre B.", dial.getString("suc_pseudo_autre"));
        // poll returns null after 20 s, and path then throws, which fails the test.
        assertEquals(dial.getInt("suc_ser"), reponses.poll(20, TimeUnit.SECONDS).path("id_conv").asInt());

        // once the screen is left, a new request (cbernard's) no longer calls it back: the chat connection stays up
        c.pause().stop().destroy();
        // The connection the app keeps in Sync. It must be the same object after another request
        // arrives while the screen is gone.
        WampClient client = Sync.wampclient;
        appel("env_dem_nouv_cnx", "suc_ref_p", "12", "id_tchat", "480031", "suc_type_p", "U", "text_inv", "x", "suc_type_s", "U");
        // Gives the event about 1 s to arrive, running the main looper between sleeps.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertSame(client, Sync.wampclient);
    }

    @Test
    public void un_identifiant_chat_connu_envoie_la_demande_un_inconnu_est_signale() throws Exception {
        autre();
        BlockingQueue<JsonNode> demandes = ecoute("util.dem_cnx_21");
        ChatActivity chat = chat("sleroy", "util31");

        Dialog d = ajout(chat, R.id.bt_cont_externe);
        // An empty chat id is rejected within the dialog. The assertion runs with no wait, so the
        // message is set synchronously.
        d.findViewById(R.id.bt_valid).performClick();
        assertEquals(chat.getString(R.string.TR_LISTE_CHAT_8), ((TextView) d.findViewById(R.id.tv_resultat)).getText().toString());
        ((TextView) d.findViewById(R.id.et_idchat)).setText("999999");
        // An unknown id is reported by a toast once the server answers, hence the wait.
        d.findViewById(R.id.bt_valid).performClick();
        Attente.jusqua(() -> chat.getString(R.string.TR_LISTE_CHAT_9).equals(ShadowToast.getTextOfLatestToast()));

        d = ajout(chat, R.id.bt_cont_externe);
        ((TextView) d.findViewById(R.id.et_idchat)).setText("480021");
        d.findViewById(R.id.bt_valid).performClick();
        Attente.jusqua(() -> chat.getString(R.string.TR_LISTE_CHAT_11).equals(ShadowToast.getTextOfLatestToast()));
        // The request event carries the new conversation id, which is recorded with party 21 as
        // the one who closes it.
        JsonNode dem = demandes.poll(20, TimeUnit.SECONDS);
        a_fermer.add(new int[]{dem.path("suc_ser").asInt(), 21});
        assertEquals(31, dem.path("id_util").asInt());
        // No invitation text was typed, so the text stored on the server is the app's
        // TR_LISTE_CHAT_10.
        assertEquals(chat.getString(R.string.TR_LISTE_CHAT_10), entree(appel("env_dem_list_cnx", "id_util", "21", "type", "U"),
                "suc_ser", dem.path("suc_ser").asInt()).path("suc_text_inv").asText());
    }

    @Test
    public void la_recherche_par_nom_ouvre_la_conversation() throws Exception {
        autre();
        ChatActivity chat = chat("sleroy", "util31");

        Dialog d = ajout(chat, R.id.bt_cont_interne);
        // An empty name gives TR_LISTE_CHAT_17 at once, without waiting.
        d.findViewById(R.id.bt_valid).performClick();
        assertEquals(chat.getString(R.string.TR_LISTE_CHAT_17), ((TextView) d.findViewById(R.id.tv_resultat)).getText().toString());
        ((TextView) d.findViewById(R.id.et_nom)).setText("dubois");
        d.findViewById(R.id.bt_valid).performClick();
        // The search results fill a list inside the dialog.
        ListView lv = d.findViewById(R.id.lv_ident_chat);
        Attente.jusqua(() -> ligne(lv, "DUBOIS Pierre") >= 0);
        // The first result shows TR_LISTE_CHAT_19 as its state before it is tapped.
        assertEquals(chat.getString(R.string.TR_LISTE_CHAT_19), texte(vue(lv, 0), R.id.tv_l1_etat_lib));
        touche(lv, 0);

        JSONObject dial = new JSONObject(demarre(chat, DetailsChatActivity.class).getStringExtra("dialogue"));
        a_fermer.add(new int[]{dial.getInt("suc_ser"), 31});
        assertEquals("Pierre B.", dial.getString("suc_pseudo_autre"));

        // no answer to the request (no network: the server's name is not found): the wait ends on the not-found message
        Attente.sans_serveur(() -> {
            // The same result is tapped again while the server's host cannot be resolved.
            touche(lv, 0);
            // Waits for the failing task to end and deliver its result before the host is put
            // back.
            Attente.fin_des_taches();
        });
        // The failure ends in TR_ANNU_9, and no progress dialog may be left showing.
        assertEquals(chat.getString(R.string.TR_ANNU_9), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        for (Dialog p : ShadowDialog.getShownDialogs()) assertFalse(p instanceof ProgressDialog && p.isShowing());
    }

    @Test
    public void le_bouton_chat_de_l_annuaire_ouvre_la_conversation_ou_la_dit_introuvable() throws Exception {
        autre();
        AnnuaireActivity annu = Robolectric.buildActivity(AnnuaireActivity.class,
                accueil("cbernard", "medecin12", R.string.TR_BTN_ANNUAIRE)).setup().get();
        ListView lv = annu.findViewById(R.id.lv_annuaire);

        // There is no wait here, so the directory rows must be present as soon as setup returns. A
        // missing row gives position -1.
        touche(lv, ligne(lv, "MARTIN Jean"));
        // The chat button in the row's dialog asks the server for the conversation.
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_tchat).performClick();
        JSONObject dial = new JSONObject(demarre(annu, DetailsChatActivity.class).getStringExtra("dialogue"));
        a_fermer.add(new int[]{dial.getInt("suc_ser"), 12});
        assertEquals("Dr Martin", dial.getString("suc_pseudo_autre"));

        // her own entry: the server makes no conversation with oneself
        touche(lv, ligne(lv, "BERNARD Claire"));
        // The same button on the logged-in account's own row.
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_tchat).performClick();
        // Checks for null first, since no alert may have been shown yet when polling starts.
        Attente.jusqua(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && annu.getString(R.string.TR_ANNU_9).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
    }

    @Test
    public void une_conversation_se_lit_se_marque_lue_repond_et_se_ferme() throws Exception {
        autre();
        // Party 21 opens the conversation and then sends a message before the app opens it, so the
        // message is in the history.
        int conv = conversation(21, 31);
        publie(conv, 21, "message", "Bonjour Sophie");
        // Subscribes to what is sent to party 21 and to its close events.
        BlockingQueue<JsonNode> recus = ecoute("user_21");
        BlockingQueue<JsonNode> fermetures = ecoute("util.ferm_conv_21");

        DetailsChatActivity det = ouvre("Pierre B.");
        ListView lv = det.findViewById(R.id.lv_messages);
        // Only one message exists, so a count of 1 means the history has loaded.
        Attente.jusqua(() -> lv.getAdapter().getCount() == 1);
        assertTrue(texte(vue(lv, 0), R.id.tv_l1_titre).startsWith("Pierre B. - "));
        assertEquals("Bonjour Sophie", texte(vue(lv, 0), R.id.tv_l1_contenu));
        String der_msg = "[{\"suc_ser\":" + conv + ",\"suc_date_dch\":\"\"}]";
        // findValue searches the whole reply for sda_lu. The wait ends once it reads O, the read
        // mark set after the app shows the message.
        Attente.jusqua(() -> appel("env_dem_der_msg", "data", der_msg).findValue("sda_lu").asText().equals("O"));

        ((TextView) det.findViewById(R.id.et_message)).setText("Bonjour Pierre");
        // Sending must publish to party 21's topic with sender 31 and this conversation id.
        det.findViewById(R.id.bt_env).performClick();
        JsonNode recu = recus.poll(20, TimeUnit.SECONDS);
        assertEquals("Bonjour Pierre", recu.path("message").asText());
        assertEquals(31, recu.path("util").asInt());
        assertEquals(conv, recu.path("id_conv").asInt());
        // The sent message is appended to the list, and the input field is emptied.
        Attente.jusqua(() -> lv.getAdapter().getCount() == 2);
        assertEquals("Bonjour Pierre", texte(vue(lv, 1), R.id.tv_l1_contenu));
        assertEquals("", ((TextView) det.findViewById(R.id.et_message)).getText().toString());

        // Closing from the menu needs the confirmation. The screen then finishes, and party 21
        // gets the close event.
        shadowOf(det).clickMenuItem(R.id.menu_ferm_conv);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Attente.jusqua(det::isFinishing);
        assertEquals(conv, fermetures.poll(20, TimeUnit.SECONDS).path("id_conv").asInt());
        // The trailing comma keeps one id from matching a longer one, so conversation 10 does not
        // match 100.
        assertFalse(appel("env_dem_list_conv", "id_util", "31", "type", "U").toString().contains("\"suc_ser\":" + conv + ","));
    }

    @Test
    public void un_fichier_envoye_devient_un_message_de_la_conversation() throws Exception {
        autre();
        conversation(21, 31);
        BlockingQueue<JsonNode> recus = ecoute("user_21");
        DetailsChatActivity det = ouvre("Pierre B.");

        shadowOf(det).clickMenuItem(R.id.menu_fichier);
        // The file menu starts a GET_CONTENT pick that expects a result.
        Intent choix = shadowOf(det).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, choix.getAction());
        Uri uri = Uri.parse("content://fr.exemple.documents/ordonnance.txt");
        // The picked URI is backed by a fixed stream, so the app reads exactly the bytes
        // ordonnance.
        shadowOf(det.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream("ordonnance".getBytes(StandardCharsets.UTF_8)));
        // Delivering the pick makes the app upload the file and publish a file message.
        shadowOf(det).receiveResult(choix, Activity.RESULT_OK, new Intent().setData(uri));

        JsonNode recu = recus.poll(20, TimeUnit.SECONDS);
        assertNotNull(recu);
        assertEquals("ordonnance.txt", recu.path("fich_nom").asText());
        // fichier is a path under the server root, and downloading it must give back the same
        // bytes.
        HttpURLConnection c = (HttpURLConnection) new URL("https://cn.server.example/" + recu.path("fichier").asText()).openConnection();
        assertEquals("ordonnance", new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        Attente.jusqua(() -> det.getString(R.string.TR_ENVOYE).equals(ShadowToast.getTextOfLatestToast()));
        ListView lv = det.findViewById(R.id.lv_messages);
        Attente.jusqua(() -> lv.getAdapter().getCount() == 1);
        // A file message reads as TR_LISTE_CHAT_20, a space, then the file name.
        assertEquals(det.getString(R.string.TR_LISTE_CHAT_20) + " ordonnance.txt", texte(vue(lv, 0), R.id.tv_l1_contenu));

        // a text part of the upload keeps its lines and declares its encoded length
        StringContentBody part = new StringContentBody("31\nDossier été", ContentType.create("text/plain", "UTF-8"), "UTF-8", "8bit");
        // The text has 14 characters, but each é takes 2 bytes in UTF-8, so the written size and
        // the declared length must both be 16.
        ByteArrayOutputStream ecrit = new ByteArrayOutputStream();
        part.writeTo(ecrit);
        assertEquals("31\nDossier été", ecrit.toString("UTF-8"));
        assertEquals(ecrit.size(), part.getContentLength());
    }

    @Test
    public void les_evenements_du_chat_notifient_l_accueil_puis_le_service_met_le_badge() throws Exception {
        autre();
        Attente.connexion("sleroy", "util31");
        // The controller is kept so the home screen can be sent to the background later.
        ActivityController<MainActivity> ctl = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = ctl.get();
        // The existence of chat_cnx.json marks that the home screen's chat sync has run.
        Attente.jusqua(() -> Data.existe("chat_cnx.json", main));
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);

        // sleroy's request to pdubois, accepted by pdubois: the answer
        appel("env_dem_nouv_cnx", "suc_ref_p", "31", "id_tchat", "480021", "suc_type_p", "U", "text_inv", "x", "suc_type_s", "U");
        // Finds the request just made among party 21's pending requests by its sender, 31.
        int conv = entree(appel("env_dem_list_cnx", "id_util", "21", "type", "U"), "suc_ref", 31).path("suc_ser").asInt();
        a_fermer.add(new int[]{conv, 21});
        // Party 21 accepts on the server, then publishes the answer event the app listens for.
        autre.call("fr.amicare.tchat.env_rep_dem_cnx", String.class, m("suc_ser", String.valueOf(conv), "rep_val", "O")).toBlocking().first();
        autre.publish("fr.amicare.tchat.rep_dem_cnx", m("id_conv", conv, "id_util", 31, "id_util_inv", 21)).toBlocking().first();
        // The answer is notified under id conv + 11, so conversation 40 would give 51.
        Attente.jusqua(() -> shadowOf(nm).getNotification(conv + 11) != null);
        assertEquals(main.getString(R.string.TR_LISTE_CHAT_6), shadowOf(shadowOf(nm).getNotification(conv + 11)).getContentTitle());

        // a message from pdubois
        publie(conv, 21, "message", "Coucou");
        // A message is notified under the conversation id itself, with the sender's pseudonym as
        // title and the text as content.
        Attente.jusqua(() -> shadowOf(nm).getNotification(conv) != null);
        assertEquals("Pierre B.", shadowOf(shadowOf(nm).getNotification(conv)).getContentTitle());
        assertEquals("Coucou", shadowOf(shadowOf(nm).getNotification(conv)).getContentText());

        // a contact request from cbernard (the seed's pending 1003, sent again)
        appel("env_dem_nouv_cnx", "suc_ref_p", "12", "id_tchat", "480031", "suc_type_p", "U", "text_inv", "x", "suc_type_s", "U");
        // A contact request is notified under the requester's id plus 11, which is 23 here.
        Attente.jusqua(() -> shadowOf(nm).getNotification(12 + 11) != null);
        assertEquals(main.getString(R.string.TR_LISTE_CHAT_12), shadowOf(shadowOf(nm).getNotification(12 + 11)).getContentTitle());

        // in the background ChatService takes over; a launcher that takes badges
        ResolveInfo lanceur = new ResolveInfo();
        lanceur.activityInfo = new ActivityInfo();
        lanceur.activityInfo.packageName = "fr.exemple.lanceur";
        lanceur.resolvePackageName = "fr.exemple.lanceur";
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent("me.leolin.shortcutbadger.BADGE_COUNT_UPDATE"), lanceur);
        // Sending the home screen to the background must start ChatService.
        ctl.pause().stop();
        Intent service = shadowOf(main.getApplication()).getNextStartedService();
        assertEquals(ChatService.class.getName(), service.getComponent().getClassName());
        // The service is built and started by hand, because Robolectric only records the start.
        Robolectric.buildService(ChatService.class, service).create().startCommand(0, 1);
        Intent badge = null;
        // the service subscribes asynchronously: the message is sent again until it is heard
        for (int i = 0; i < 20 && badge == null; i++) {
            // Each pass publishes once more and waits 0.5 s, for up to 20 passes.
            publie(conv, 21, "message", "Tu es là ?");
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent b : shadowOf(main.getApplication()).getBroadcastIntents())
                if (b.getIntExtra("badge_count", 0) > 0) badge = b;
        }
        // Although several messages may be published before the service hears one, the count must
        // be 1.
        assertEquals(1, badge.getIntExtra("badge_count", 0));
        assertEquals("fr.exemple.lanceur", badge.getPackage());
    }

    @Test
    public void un_message_d_appel_ouvre_l_appel_audio_dont_le_menu_coupe_le_micro() throws Exception {
        autre();
        int conv = conversation(21, 31);
        // A message with bouton true and an audio id gets an extra call line, and tapping it opens
        // the call.
        publie(conv, 21, "message", "Appel", "bouton", true, "id_audio", "A77");
        DetailsChatActivity det = ouvre("Pierre B.");
        ListView lv = det.findViewById(R.id.lv_messages);
        Attente.jusqua(() -> lv.getAdapter().getCount() == 1);
        assertEquals("Appel\n" + det.getString(R.string.TR_DET_CHAT_6), texte(vue(lv, 0), R.id.tv_l1_contenu));
        touche(lv, 0);

        Intent it = demarre(det, AppelAudioActivity.class);
        assertEquals("A77", it.getStringExtra("id_audio"));
        assertEquals("U", it.getStringExtra("type"));
        assertEquals("Pierre B.", it.getStringExtra("nom_aff"));
        // Permissions are granted before the call screen is built.
        shadowOf(det.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO,
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<AppelAudioActivity> ac = Robolectric.buildActivity(AppelAudioActivity.class, it).setup();
        AppelAudioActivity appel = ac.get();
        // The web view must load the call page with the audio id and type taken from the intent.
        assertEquals("https://integ.app.example/webview_mobile/appel_audio.php?id_audio=A77&type=U",
                shadowOf((WebView) appel.findViewById(R.id.wv_appel_audio)).getLastLoadedUrl());

        AudioManager am = (AudioManager) appel.getSystemService(Context.AUDIO_SERVICE);
        // Each tap on the mic item toggles the mute.
        shadowOf(appel).clickMenuItem(R.id.menu_mic);
        assertTrue(am.isMicrophoneMute());
        shadowOf(appel).clickMenuItem(R.id.menu_mic);
        assertFalse(am.isMicrophoneMute());
        // muted, then left with the back key: the microphone is given back
        shadowOf(appel).clickMenuItem(R.id.menu_mic);
        appel.onBackPressed();
        assertTrue(appel.isFinishing());
        ac.pause().stop().destroy();
        // Mute is checked only after destroy, so the restore may come at pause, stop or destroy.
        assertFalse(am.isMicrophoneMute());
    }
}
