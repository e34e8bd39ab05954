/*
 * Tests the home screen for doctor, stretcher-bearer and user accounts. After Attente.connexion,
 * MainActivity is built, and the test waits for the synced JSON files, the welcome text, the
 * unread markers and the launcher badge broadcast. It then taps each grid cell to record which
 * activity it starts. Other tests call tools.Sync directly and count completed AsyncTask pool
 * tasks to show whether a request ran. They also cover the version dialog's refusal box, the daily
 * check-in counter, the push token sent to the server and the title taps that toggle
 * Constants.DEMO. The @After hook calls Attente.fin_des_taches so one test's background work does
 * not spill into the next.
 */
package fr.syverio.amicare_s;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import tools.Constants;
import tools.Data;
import tools.Sync;

/** J4 home, J5 version dialog, J6 check-in, J7 push token, against stubs/server. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The files a doctor's home screen is expected to sync. The first test waits for each one
     * before reading any content.
     */
    private static final String[] FICHIERS = {"donnees_amicare.json", "util_infos.json", "med_hosp.json",
            "med_annuaire.json", "alertes_infos.json", "rdv_med.json", "events_med.json", "med_documents.json",
            "pat_messages.json", "form_med.json", "form_type.json"};

    /** Taps every cell of the grid: the screen each one starts, in grid order. */
    private static String[] ecrans(MainActivity a) {
        Map<String, ViewGroup> g = Attente.grille(a);
        String[] r = new String[g.size()];
        int i = 0;
        for (ViewGroup c : g.values()) {
            // Child 0 is the cell's clickable view. Extra children are counted elsewhere as the
            // unread marker.
            c.getChildAt(0).performClick();
            // Each click's intent is taken from the queue before the next click, so entries pair
            // up with cells. For a class in the app's package, getShortClassName starts with a
            // dot, which substring(1) drops.
            r[i++] = shadowOf(a).getNextStartedActivity().getComponent().getShortClassName().substring(1);
        }
        return r;
    }

    private static void ecrit(String fichier, String texte) throws Exception {
        // Mode 0 is MODE_PRIVATE, which replaces the file, so the app then reads exactly this
        // text.
        try (FileOutputStream os = RuntimeEnvironment.getApplication().openFileOutput(fichier, 0)) {
            os.write(texte.getBytes("UTF-8"));
        }
    }

    @Test
    public void l_accueil_du_medecin_synchronise_ses_fichiers_et_montre_ses_boutons() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // a launcher that takes badge counts (ShortcutBadger's default broadcast)
        ResolveInfo lanceur = new ResolveInfo();
        lanceur.activityInfo = new ActivityInfo();
        lanceur.activityInfo.packageName = "lanceur.example";
        lanceur.activityInfo.name = "lanceur.example.Badge";
        // Registers a launcher that answers the badge action before login, so the home screen has
        // a target for its unread count.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent("android.intent.action.BADGE_COUNT_UPDATE"), lanceur);

        Attente.connexion("jmartin", "medecin11");
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        for (String f : FICHIERS) Attente.jusqua(() -> Data.existe(f, app));
        assertTrue(Data.lire("util_infos.json", app).contains("\"cnu_nom\":\"MARTIN\""));
        assertTrue(Data.lire("pat_messages.json", app).contains("\"smg_ser\":902"));
        // the welcome text as soon as the account's infos have come
        TextView bienvenue = a.findViewById(R.id.tv_accueil_message);
        Attente.jusqua(() -> bienvenue.getText().toString().equals(a.getString(R.string.TR_BIENVENUE) + " Jean MARTIN"));

        // unread message and documents: a marker on their cells, and the launcher badge
        Attente.jusqua(() -> Attente.grille(a).get("Messages").getChildCount() > 2);
        Intent badge = null;
        // The last matching broadcast wins, so the check below sees the latest count that was
        // sent.
        for (Intent i : shadowOf(app).getBroadcastIntents())
            if (i.getAction().equals("android.intent.action.BADGE_COUNT_UPDATE")) badge = i;
        assertEquals(1, badge.getIntExtra("badge_count", -1));
        Attente.jusqua(() -> Attente.grille(a).get("Mes documents").getChildCount() > 2);
        // the chat marker as soon as the last messages have come: the seed's 1001 ends on an unread message from sleroy
        Attente.jusqua(() -> Attente.grille(a).get("Chat").getChildCount() > 2);

        assertArrayEquals(new String[]{"AgendaActivity", "AnnuaireActivity", "DocListeActivity", "MsgListeActivity",
                "ListeFormActivity", "ChatActivity", "VideosActivity", "ProfilActivity", "AlertesActivity"}, ecrans(a));

        // back on the home screen: the server's patch applied to a changed file
        ecrit("util_infos.json", Data.lire("util_infos.json", app).replace("MARTIN", "X"));
        // Stopping and building a new home screen after the local file was altered makes a fresh
        // sync run. That sync must patch the cnu_nom back to the server's value.
        c.pause().stop();
        Robolectric.buildActivity(MainActivity.class).setup();
        Attente.jusqua(() -> Data.lire("util_infos.json", app).contains("\"cnu_nom\":\"MARTIN\""));

        // answers that no longer apply to their files (changed meanwhile) leave them to the next sync
        String[] changes = {"util_infos.json", "pat_messages.json", "med_documents.json"};
        // The three files are replaced so that the calls below start from contents unlike the
        // server's.
        ecrit(changes[0], "{\"compte\":{}}");
        ecrit(changes[1], "{\"messages\":[]}");
        ecrit(changes[2], "{\"documents\":[]}");
        Attente.fin_des_taches();
        ThreadPoolExecutor p = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long fait = p.getCompletedTaskCount();
        Sync sync = new Sync();
        sync.infos_util(app, null);
        sync.msg_med(app, null);
        sync.doc_med(app, null);
        while (p.getCompletedTaskCount() < fait + 3 || p.getActiveCount() > 0 || !p.getQueue().isEmpty()) Thread.sleep(20);
        // The files change again after the requests completed but before the main looper is idled
        // to deliver their results. The answers therefore meet files other than the ones they were
        // built for. The second round of calls must still bring all three back to the server's
        // content.
        for (String f : changes) ecrit(f, "{}");
        shadowOf(Looper.getMainLooper()).idle();
        sync.infos_util(app, null);
        sync.msg_med(app, null);
        sync.doc_med(app, null);
        Attente.jusqua(() -> Data.lire(changes[0], app).contains("\"cnu_nom\":\"MARTIN\"")
                && Data.lire(changes[1], app).contains("\"smg_ser\":902") && Data.lire(changes[2], app).contains("\"sdp_ser\":801"));
    }

    @Test
    public void sans_reponse_ni_donnees_la_synchro_ne_repart_pas_sans_fin() throws Exception {
        Attente.connexion("jmartin", "medecin11");
        Application app = RuntimeEnvironment.getApplication();
        // With the data file removed and no server, the home screen's sync has neither an answer
        // nor local data to fall back on.
        Data.supprime("donnees_amicare.json", app);
        Attente.sans_serveur(() -> {
            Robolectric.buildActivity(MainActivity.class).create();
            Attente.fin_des_taches();
            ThreadPoolExecutor p = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
            long fait = p.getCompletedTaskCount();
            // Ten looper turns about 50 ms apart must finish no new pool task, showing that the
            // sync does not restart itself, and the file must stay absent.
            for (int i = 0; i < 10; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(fait, p.getCompletedTaskCount());
            assertFalse(Data.existe("donnees_amicare.json", app));
        });
    }

    @After
    public void fin() {
        Attente.fin_des_taches();
    }

    /** The account as the server gives it to the app's next sync of util_infos.json. */
    private static JSONObject compte() throws Exception {
        // A one-element array lets the lambda set a flag, because a lambda can only capture
        // effectively final locals.
        boolean[] fini = {false};
        // A fresh sync makes the returned account show the server's current state rather than a
        // file left from an earlier step.
        new Sync().infos_util(RuntimeEnvironment.getApplication(), r -> fini[0] = true);
        Attente.jusqua(() -> fini[0]);
        return new JSONObject(Data.lire("util_infos.json", RuntimeEnvironment.getApplication())).getJSONObject("compte");
    }

    @Test
    public void une_autre_version_sur_le_serveur_propose_la_mise_a_jour_sauf_si_refusee() {
        Attente.connexion("cbernard", "medecin12");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The dialog comes only after the version check answers, so the test waits for it. Ticking
        // cb_notshow before OK records the refusal.
        Attente.jusqua(() -> ShadowDialog.getLatestDialog() instanceof MainActivity.Version_Dial);
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.TR_VERSION_4), shadowOf(d).getTitle());
        ((CheckBox) d.findViewById(R.id.cb_notshow)).setChecked(true);
        d.findViewById(R.id.bt_ok).performClick();
        assertFalse(d.isShowing());

        Robolectric.buildActivity(MainActivity.class).setup();
        Attente.fin_des_taches();
        // The latest dialog is still the dismissed one, so the second home screen showed none.
        assertSame(d, ShadowDialog.getLatestDialog());
    }

    @Test
    public void le_pointage_part_une_fois_par_jour() throws Exception {
        Attente.connexion("cbernard", "medecin12");
        // The counter is read from the server before and after, so each +1 stands for one check-in
        // sent by a home screen.
        int avant = compte().getInt("cnu_nb_checkin");
        Robolectric.buildActivity(MainActivity.class).setup();
        Attente.fin_des_taches();
        assertEquals(avant + 1, compte().getInt("cnu_nb_checkin"));

        // A second home screen on the same day leaves the count at +1.
        Robolectric.buildActivity(MainActivity.class).setup();
        Attente.fin_des_taches();
        assertEquals(avant + 1, compte().getInt("cnu_nb_checkin"));

        // the next day
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("last_checkin", "20000101").commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        Attente.fin_des_taches();
        assertEquals(avant + 2, compte().getInt("cnu_nb_checkin"));
    }

    @Test
    public void le_jeton_de_notification_est_enregistre_sur_le_serveur() throws Exception {
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        // a token that came before the login: stored, sent again by the home screen
        String jeton_1 = "jeton-" + System.nanoTime();
        service.onNewToken(jeton_1);
        SharedPreferences prefs = Attente.connexion("cbernard", "medecin12");
        assertEquals(jeton_1, prefs.getString("fcm_token", null));
        Robolectric.buildActivity(MainActivity.class).setup();
        Attente.fin_des_taches();
        assertEquals(jeton_1, compte().getString("cnu_regid"));
        // fcm_token_env records that the stored token has reached the server.
        assertTrue(prefs.getBoolean("fcm_token_env", false));

        String jeton_2 = "jeton-" + System.nanoTime();
        // A token that arrives while logged in is sent at once, without a new home screen, and
        // replaces the stored one.
        service.onNewToken(jeton_2);
        Attente.fin_des_taches();
        assertEquals(jeton_2, compte().getString("cnu_regid"));
        assertEquals(jeton_2, prefs.getString("fcm_token", null));
    }

    @Test
    public void cinq_appuis_sur_le_titre_basculent_le_mode_demo() {
        Attente.connexion("sleroy", "util31");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView titre = a.findViewById(R.id.tv_accueil_1);
        // DEMO is static and may carry over from other tests, so its starting value is captured
        // and later checks are relative to it.
        boolean demo = Constants.DEMO;
        for (int i = 0; i < 4; i++) titre.performClick();
        assertEquals(demo, Constants.DEMO);
        // The fifth tap toggles the mode and the toast names the new one. Five more taps toggle it
        // back, so the count starts again after each switch.
        titre.performClick();
        assertEquals(!demo, Constants.DEMO);
        assertEquals(a.getString(demo ? R.string.TR_MAIN_2 : R.string.TR_MAIN_1), ShadowToast.getTextOfLatestToast());
        for (int i = 0; i < 5; i++) titre.performClick();
        assertEquals(demo, Constants.DEMO);
        assertEquals(a.getString(demo ? R.string.TR_MAIN_1 : R.string.TR_MAIN_2), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void le_brancardier_et_l_utilisateur_ont_leurs_boutons() {
        Attente.connexion("pdubois", "branc21");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertArrayEquals(new String[]{"BrancTaskActivity", "BrancPoolActivity", "QRCodeReaderActivity", "BeaconFinderActivity",
                "PhotoIDActivity", "PhotoDPActivity", "ChatActivity", "ProfilActivity"}, ecrans(a));

        // prefs_cnx is cleared so that the second login is not skipped by the account stored
        // before it.
        RuntimeEnvironment.getApplication().getSharedPreferences("prefs_cnx", 0).edit().clear().commit();
        Attente.connexion("sleroy", "util31");
        MainActivity u = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertArrayEquals(new String[]{"ChatActivity", "VideosActivity", "QRCodeReaderActivity", "ProfilActivity"}, ecrans(u));
    }
}
