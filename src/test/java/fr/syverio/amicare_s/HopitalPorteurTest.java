/*
 * Robolectric tests of the hospital and porter screens: the QR reader routing to bed, wristband or
 * photo screens; the patient shown for a bed or wristband and each error message; a bed found
 * through beacons; porter task lists in demo mode; and photos sent to the URL a QR code gives.
 * accueil waits for the static Sync.statut to read "Connected" before any screen opens; ouvre
 * builds whatever activity an intent names and gives it window focus; lit feeds a QR text to the
 * reader and returns the intent it starts. Some tests change shared static state (Sync.id_util,
 * Constants.DEMO) to make answers go unheard or to use demo data, resetting DEMO in finally
 * blocks. photo drives the whole photo path, and serveur fetches what the server holds afterwards.
 */
package fr.syverio.amicare_s;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import com.kontakt.sdk.android.ble.manager.listeners.IBeaconListener;
import com.kontakt.sdk.android.common.profile.IBeaconDevice;
import com.kontakt.sdk.android.common.profile.IBeaconRegion;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import tools.Constants;
import tools.Sync;

/** Hospital and porter (J28-J34): QR code reader, bed, wristband, bed by beacons, porter tasks, photos; against stubs/server. */
@RunWith(RobolectricTestRunner.class)
public class HopitalPorteurTest {

    /** Logs in and opens the home screen, once WAMP is up. */
    private static MainActivity accueil(String identifiant, String mdp) {
        Attente.connexion(identifiant, mdp);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Sync.statut is static and set by the app's sync; screens opened before it is "Connected"
        // would run without a live link.
        Attente.jusqua(() -> "Connected".equals(Sync.statut));
        return main;
    }

    /** Taps the home button labelled texte and opens what it starts. */
    private static Activity bouton(MainActivity main, int texte) {
        return ouvre(Attente.bouton(main, texte));
    }

    private static Activity accueil_puis(String identifiant, String mdp, int texte) {
        return bouton(accueil(identifiant, mdp), texte);
    }

    private static Activity ouvre(Intent intent) {
        try {
            // windowFocusChanged(true) gives the screen focus as a visible one would have; the
            // photo path below rebuilds a screen without this step on purpose.
            return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                    .setup().windowFocusChanged(true).get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static Intent lit(String code, QRCodeReaderActivity qr) {
        // handleResult is called directly with a QR_CODE result, so no camera is involved; the
        // returned intent is null if the reader started nothing.
        qr.handleResult(new Result(code, null, null, BarcodeFormat.QR_CODE));
        return shadowOf(qr).getNextStartedActivity();
    }

    private static IBeaconDevice balise(String id, double dist) {
        // Only id, name and distance are given; the same id may be returned by several instances,
        // as a beacon seen twice would be.
        return new IBeaconDevice() {
            public String getUniqueId() { return id; }
            public String getName() { return "balise " + id; }
            public double getDistance() { return dist; }
        };
    }

    /** Hands the beacons to the listener the screen set on the Kontakt stand-in, then lets its 2.5 s scan end. */
    private static void voit(LitPatActivity a, IBeaconDevice... balises) throws Exception {
        // proximityManager and its ibeacon_listener are private, so reflection reads the listener
        // the screen installed.
        Field f = LitPatActivity.class.getDeclaredField("proximityManager");
        f.setAccessible(true);
        Object pm = f.get(a);
        f = pm.getClass().getDeclaredField("ibeacon_listener");
        f.setAccessible(true);
        // Every beacon, duplicates included, is reported with an empty region; counting distinct
        // ones is left to the screen.
        for (IBeaconDevice b : balises) ((IBeaconListener) f.get(pm)).onIBeaconDiscovered(b, new IBeaconRegion() { });
        // Advancing the main looper 2.5 s of virtual time ends the scan without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
    }

    /** The hospital's Wi-Fi (Robolectric's default network is mobile). */
    private static void wifi(Activity a) {
        ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    private static String message(Activity a) {
        return ((TextView) a.findViewById(R.id.tv_msg_err)).getText().toString();
    }

    private static String ligne(Activity a, int i) {
        ListView lv = a.findViewById(R.id.lv_taches);
        // null when there is no adapter or fewer than i+1 rows, so jusqua can poll on it; reading
        // row 4 needs at least 5 rows.
        if (lv.getAdapter() == null || lv.getAdapter().getCount() <= i) return null;
        return ((TextView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.tv_l1_contenu)).getText().toString();
    }

    private static void attend_message(Activity a, String attendu) {
        Attente.jusqua(() -> attendu.equals(message(a)));
    }

    /** The answer never reaches this device (the test made it listen on another topic): 30 s on, the screen says resid. */
    private static void sans_reponse(Activity a, int resid) {
        Attente.jusqua(() -> {
            // Each poll advances 30 s of virtual time, so the screen's no-answer timeout fires at
            // once instead of after a real wait.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
            return a.getString(resid).equals(message(a));
        });
    }

    @Test
    public void le_lecteur_ouvre_le_lit_le_bracelet_ou_le_patient_lu() {
        QRCodeReaderActivity qr = (QRCodeReaderActivity) accueil_puis("pdubois", "branc21", R.string.TR_BTN_QRCODE);

        qr.handleResult(new Result("{\"inconnu\":1}", null, null, BarcodeFormat.QR_CODE));
        // A QR text with no known key shows TR_QRCODE_1 and leaves the reader open for another
        // try.
        assertEquals(qr.getString(R.string.TR_QRCODE_1), ShadowToast.getTextOfLatestToast());
        assertFalse(qr.isFinishing());

        // id_ambu leads to the wristband screen and id_lit to the bed screen, each with its ids as
        // int extras; the reader finishes after a valid read.
        Intent it = lit("{\"id_ambu\":5001,\"id_site\":3}", qr);
        assertEquals(BraceletPatActivity.class.getName(), it.getComponent().getClassName());
        assertEquals(5001, it.getIntExtra("id_ambu", 0));
        it = lit("{\"id_lit\":4001,\"id_site\":3}", qr);
        assertEquals(LitPatActivity.class.getName(), it.getComponent().getClassName());
        assertEquals(3, it.getIntExtra("id_site", 0));
        assertTrue(qr.isFinishing());
    }

    @Test
    public void le_lit_lu_affiche_son_patient() {
        QRCodeReaderActivity qr = (QRCodeReaderActivity) accueil_puis("pdubois", "branc21", R.string.TR_BTN_QRCODE);
        LitPatActivity lit = (LitPatActivity) ouvre(lit("{\"id_lit\":4001,\"id_site\":3}", qr));

        Attente.jusqua(() -> ligne(lit, 0) != null);
        // Row 0 gives the identity and row 4 the bed, so the list must have at least five rows.
        assertEquals("Identité : DURAND Marie", ligne(lit, 0));
        assertEquals("Lit : Ambulat 4001 L", ligne(lit, 4));

        // demo mode: its fixed patient, at once
        Constants.DEMO = true;
        try {
            // The bed is read again with DEMO on; finally restores it so later tests see normal
            // mode.
            assertEquals("Identité : TEST Amicare", ligne(ouvre(lit("{\"id_lit\":4001,\"id_site\":3}", qr)), 0));
        } finally {
            Constants.DEMO = false;
        }

        // The home menu starts MainActivity and finishes the bed screen.
        shadowOf(lit).clickMenuItem(R.id.menu_accueil);
        Intent it = shadowOf(lit).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), it.getComponent().getClassName());
        assertTrue(lit.isFinishing());
    }

    @Test
    public void chaque_reponse_en_erreur_du_lit_a_son_message() {
        QRCodeReaderActivity qr = (QRCodeReaderActivity) accueil_puis("pdubois", "branc21", R.string.TR_BTN_QRCODE);
        // Bed 4002 has no patient (TR_LIT_PAT_7) and bed 4999 is unknown (TR_LIT_PAT_6).
        LitPatActivity sans_patient = (LitPatActivity) ouvre(lit("{\"id_lit\":4002,\"id_site\":3}", qr));
        attend_message(sans_patient, sans_patient.getString(R.string.TR_LIT_PAT_7));
        LitPatActivity inconnu = (LitPatActivity) ouvre(lit("{\"id_lit\":4999,\"id_site\":3}", qr));
        attend_message(inconnu, inconnu.getString(R.string.TR_LIT_PAT_6));

        // the retry of a bed goes back to the reader
        inconnu.findViewById(R.id.b_retry).performClick();
        // Retry restarts the QR reader.
        assertEquals(QRCodeReaderActivity.class.getName(), shadowOf(inconnu).getNextStartedActivity().getComponent().getClassName());

        Sync.id_util = 0; // this device now listens on another topic
        // With the answer sent to another topic, the screen times out with TR_LIT_PAT_9.
        sans_reponse(ouvre(lit("{\"id_lit\":4001,\"id_site\":3}", qr)), R.string.TR_LIT_PAT_9);

        // logged out, then in as a plain user, whom the server refuses
        qr.getSharedPreferences("prefs_cnx", 0).edit().clear().commit();
        // After prefs_cnx is cleared, logging in as another account is possible; the server's
        // refusal is shown as TR_LIT_PAT_8 filled with the HTTP status 403.
        qr = (QRCodeReaderActivity) accueil_puis("sleroy", "util31", R.string.TR_BTN_QRCODE);
        LitPatActivity refuse = (LitPatActivity) ouvre(lit("{\"id_lit\":4001,\"id_site\":3}", qr));
        attend_message(refuse, String.format(refuse.getString(R.string.TR_LIT_PAT_8), 403));
    }

    @Test
    public void le_bracelet_lu_affiche_son_patient_ou_le_message_de_l_erreur() {
        QRCodeReaderActivity qr = (QRCodeReaderActivity) accueil_puis("pdubois", "branc21", R.string.TR_BTN_QRCODE);
        BraceletPatActivity bracelet = (BraceletPatActivity) ouvre(lit("{\"id_ambu\":5001,\"id_site\":3}", qr));
        Attente.jusqua(() -> ligne(bracelet, 0) != null);
        // Same layout as the bed: identity in row 0, wristband in row 4.
        assertEquals("Identité : GARNIER Paul", ligne(bracelet, 0));
        assertEquals("Bracelet : Bracelet 5001", ligne(bracelet, 4));

        BraceletPatActivity sans_patient = (BraceletPatActivity) ouvre(lit("{\"id_ambu\":5002,\"id_site\":3}", qr));
        // Wristband 5002 has no patient and 5999 is unknown, each with its own message; retry goes
        // back to the reader.
        attend_message(sans_patient, sans_patient.getString(R.string.TR_BRACELET_PAT_7));
        BraceletPatActivity inconnu = (BraceletPatActivity) ouvre(lit("{\"id_ambu\":5999,\"id_site\":3}", qr));
        attend_message(inconnu, inconnu.getString(R.string.TR_BRACELET_PAT_6));
        inconnu.findViewById(R.id.b_retry).performClick();
        assertEquals(QRCodeReaderActivity.class.getName(), shadowOf(inconnu).getNextStartedActivity().getComponent().getClassName());
        Sync.id_util = 0; // this device now listens on another topic
        // No answer on this device's topic: after the timeout the screen shows TR_BRACELET_PAT_9.
        sans_reponse(ouvre(lit("{\"id_ambu\":5001,\"id_site\":3}", qr)), R.string.TR_BRACELET_PAT_9);

        // logged out, then in as a plain user, whom the server refuses
        qr.getSharedPreferences("prefs_cnx", 0).edit().clear().commit();
        qr = (QRCodeReaderActivity) accueil_puis("sleroy", "util31", R.string.TR_BTN_QRCODE);
        Activity refuse = ouvre(lit("{\"id_ambu\":5001,\"id_site\":3}", qr));
        // The plain account is refused with status 403, shown through TR_BRACELET_PAT_8.
        attend_message(refuse, String.format(refuse.getString(R.string.TR_BRACELET_PAT_8), 403));
    }

    @Test
    public void les_balises_vues_donnent_le_patient_du_lit_le_plus_proche() throws Exception {
        MainActivity main = accueil("pdubois", "branc21");
        LitPatActivity lit = (LitPatActivity) bouton(main, R.string.TR_BTN_BEACONS);
        // The beacons button opens BeaconFinderActivity, which is a LitPatActivity and so shows
        // the same bed list.
        assertTrue(lit instanceof BeaconFinderActivity);
        // Four sightings, one repeated, give three distinct beacons in the TR_LIT_PAT_11 toast.
        voit(lit, balise("bcn4002", 3.5), balise("bcn4001", 1.2), balise("bcn9999", 0.3), balise("bcn4001", 1.2));
        assertEquals(String.format(lit.getString(R.string.TR_LIT_PAT_11), 3), ShadowToast.getTextOfLatestToast());
        Attente.jusqua(() -> ligne(lit, 0) != null);
        // The bed shown is 4001, not that of the nearest sighting, bcn9999 at 0.3.
        assertEquals("Lit : Ambulat 4001 L", ligne(lit, 4));

        // at bed 4002, which has no patient; then, walked to bed 4001, the retry sends only what it sees
        LitPatActivity autre = (LitPatActivity) bouton(main, R.string.TR_BTN_BEACONS);
        voit(autre, balise("bcn4002", 0.5));
        attend_message(autre, autre.getString(R.string.TR_LIT_PAT_7));
        // Retry starts a new scan: only the single beacon seen afterwards is counted, so the toast
        // says 1.
        autre.findViewById(R.id.b_retry).performClick();
        voit(autre, balise("bcn4001", 2.0));
        assertEquals(String.format(autre.getString(R.string.TR_LIT_PAT_11), 1), ShadowToast.getTextOfLatestToast());
        Attente.jusqua(() -> ligne(autre, 0) != null);
        assertEquals("Lit : Ambulat 4001 L", ligne(autre, 4));
        // A successful answer after an error hides both the error text and its icon.
        assertEquals(View.GONE, autre.findViewById(R.id.tv_msg_err).getVisibility());
        assertEquals(View.GONE, autre.findViewById(R.id.iv_icone).getVisibility());
    }

    /** The first row of the task list, then its detail dialog, as {time, status, route, patient}. */
    private static String[][] tache(Activity a) {
        ListView lv = a.findViewById(R.id.lv_taches);
        // The first row is inflated afresh and clicked with that same view; the detail dialog must
        // show the same four fields.
        View rang = lv.getAdapter().getView(0, null, lv);
        lv.performItemClick(rang, 0, 0);
        Dialog d = ShadowDialog.getLatestDialog();
        String[][] t = new String[2][4];
        int[] ids = {R.id.tv_date_prev, R.id.tv_stat, R.id.tv_trajet, R.id.tv_nom_pat};
        for (int i = 0; i < 4; i++) {
            t[0][i] = ((TextView) rang.findViewById(ids[i])).getText().toString();
            t[1][i] = ((TextView) d.findViewById(ids[i])).getText().toString();
        }
        // Validating closes the detail dialog.
        d.findViewById(R.id.b_valid).performClick();
        assertFalse(d.isShowing());
        return t;
    }

    @Test
    public void les_taches_du_brancardier_en_mode_demo_et_leur_detail() {
        MainActivity main = accueil("pdubois", "branc21");
        Activity hors_lan = bouton(main, R.string.TR_BTN_BRANC_TASK);
        // Without Wi-Fi the task screen shows TR_BRANC_TASK_1 and sets no adapter.
        assertEquals(hors_lan.getString(R.string.TR_BRANC_TASK_1), ShadowToast.getTextOfLatestToast());
        assertNull(((ListView) hors_lan.findViewById(R.id.lv_taches)).getAdapter());

        wifi(main);
        // Five taps on tv_accueil_1 turn demo mode on, confirmed by the TR_MAIN_1 toast; finally
        // turns it off again.
        for (int i = 0; i < 5; i++) main.findViewById(R.id.tv_accueil_1).performClick();
        try {
            assertEquals(main.getString(R.string.TR_MAIN_1), ShadowToast.getTextOfLatestToast());
            String[][] t = tache(bouton(main, R.string.TR_BTN_BRANC_TASK));
            // In demo mode the porter's own tasks and the pool each show fixed rows, and each
            // detail matches its row.
            assertArrayEquals(new String[]{"09:30", "P", "AMBULATOIRE => Salle Cardio 1", "Mr MARTIN Paul"}, t[0]);
            assertArrayEquals(t[0], t[1]);
            t = tache(bouton(main, R.string.TR_BTN_BRANC_POOL));
            assertArrayEquals(new String[]{"09:30", "P", "AMBULATOIRE => Salle Cardio 1", "Mr DURAND Paul"}, t[0]);
            assertArrayEquals(t[0], t[1]);
        } finally {
            Constants.DEMO = false;
        }
    }

    /**
     * String.format fills the version and the id; of the four data entries, the data screen below
     * lists only one row, Nom.
     */
    private static final String QR_PHOTO = "{\"sw\":\"AmiPhoto\",\"ver\":\"%s\",\"id\":\"%s\",\"url\":\"https://cn.server.example/photo/upload\","
            + "\"data\":[{\"n\":\"Titre\",\"v\":\"Photo\",\"tt\":\"a\"},{\"n\":\"Nom\",\"v\":\"DURAND Marie\",\"tt\":\"ac\"},"
            + "{\"n\":\"ipp\",\"v\":\"7001\",\"tt\":\"c\"},{\"n\":\"cam\",\"v\":\"f\",\"tt\":\"A\"}]}";

    /** GET of a server path: its bytes, or null on 404. */
    private static byte[] serveur(String chemin) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("https://cn.server.example" + chemin).openConnection();
        // A 404 gives null; other error codes make getInputStream throw, failing the test.
        if (c.getResponseCode() == 404) return null;
        try (InputStream in = c.getInputStream()) {
            return in.readAllBytes();
        }
    }

    /**
     * Home button texte, the QR read, the data shown, then the photo taken through the camera app
     * (the test plays it: it writes a JPEG where the app asked) and sent; returns the photo the app sent.
     */
    private static byte[] photo(MainActivity main, int texte, String id, Class<?> ecran) throws Exception {
        QRCodeReaderActivity qr = (QRCodeReaderActivity) bouton(main, texte);
        // Version "2.0" is refused with TR_PHOTOID_11 and the screen finishes; "1.3" is accepted
        // below.
        Activity refus = ouvre(lit(String.format(QR_PHOTO, "2.0", id), qr));
        assertEquals(refus.getString(R.string.TR_PHOTOID_11), ShadowToast.getTextOfLatestToast());
        assertTrue(refus.isFinishing());

        Activity donnees = ouvre(lit(String.format(QR_PHOTO, "1.3", id), qr));
        ListView lv = donnees.findViewById(R.id.lv_pid_donnees);
        // Only one of the QR's data entries is listed, with its name and value.
        assertEquals(1, lv.getAdapter().getCount());
        View rang = lv.getAdapter().getView(0, null, lv);
        assertEquals("Nom", ((TextView) rang.findViewById(R.id.tv_l1_titre)).getText().toString());
        assertEquals("DURAND Marie", ((TextView) rang.findViewById(R.id.tv_l1_contenu)).getText().toString());
        donnees.findViewById(R.id.bt_valid).performClick();
        PID_PhotoActivity photo = (PID_PhotoActivity) ouvre(shadowOf(donnees).getNextStartedActivity());
        assertEquals(ecran, photo.getClass());

        if (ecran == PID_PhotoActivity.class) { // PDP_PhotoActivity has no code of its own there
            // Sending before any photo is taken shows a dialog titled TR_PHOTOID_14.
            photo.findViewById(R.id.bt_env).performClick();
            assertEquals(photo.getString(R.string.TR_PHOTOID_14), Attente.titre_dialogue());
        }

        photo.findViewById(R.id.bt_photo).performClick();
        // Taking a photo starts the camera app for a result with ACTION_IMAGE_CAPTURE.
        Intent camera = shadowOf(photo).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The test plays the camera: a 640x480 JPEG is written at path_photo, the path the app
        // chose.
        ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "jpg", new File(photo.path_photo));
        if (ecran == PID_PhotoActivity.class) shadowOf(photo).receiveResult(camera, Activity.RESULT_OK, null);
        else { // the screen was made again while the camera was open: the photo comes back before any focus
            photo = (PID_PhotoActivity) Robolectric.buildActivity(ecran.asSubclass(Activity.class), photo.getIntent()).setup().get();
            shadowOf(photo).callOnActivityResult(PID_PhotoActivity.REQUEST_IMAGE_CAPTURE, Activity.RESULT_OK, null);
        }
        // A final copy of the screen so the polling lambda can use it.
        PID_PhotoActivity prise = photo;

        // The server has no photo for this id before sending.
        assertNull(serveur("/photo/" + id + ".jpg"));
        prise.findViewById(R.id.bt_env).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Each poll advances 3 s of virtual time until the screen finishes after sending.
        Attente.jusqua(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            return prise.isFinishing();
        });
        // The local file's bytes are returned so the caller can compare them with the server's
        // copy.
        return Files.readAllBytes(new File(prise.path_photo).toPath());
    }

    private static MainActivity accueil_wifi_camera() throws Exception {
        // Logs in, switches to Wi-Fi, grants the camera permission and registers a camera app that
        // resolves ACTION_IMAGE_CAPTURE, so the photo screens have an app to start.
        MainActivity main = accueil("pdubois", "branc21");
        wifi(main);
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Attente.oublier_racines_fileprovider();
        ResolveInfo appareil = new ResolveInfo();
        appareil.activityInfo = new ActivityInfo();
        appareil.activityInfo.packageName = "com.example.camera";
        appareil.activityInfo.name = "com.example.camera.Camera";
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), appareil);
        return main;
    }

    @Test
    public void la_photo_id_est_envoyee_a_l_url_du_qr_code() throws Exception {
        MainActivity main = accueil_wifi_camera();
        byte[] envoyee = photo(main, R.string.TR_BTN_PHOTOID, "pid-i7", PID_PhotoActivity.class);
        // The server's copy must match the sent file byte for byte.
        assertArrayEquals(envoyee, serveur("/photo/pid-i7.jpg"));

        // an address the server does not know refuses the photo: the screen says so and stays
        PID_PhotoActivity refus = (PID_PhotoActivity) ouvre(new Intent(main, PID_PhotoActivity.class)
                .putExtra("cache", "{\"id\":\"pid-r\",\"url\":\"https://cn.server.example/photo/absent\"}"));
        refus.findViewById(R.id.bt_photo).performClick();
        Intent camera = shadowOf(refus).getNextStartedActivityForResult().intent;
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", new File(refus.path_photo));
        shadowOf(refus).receiveResult(camera, Activity.RESULT_OK, null);
        refus.findViewById(R.id.bt_env).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The refusal shows TR_PHOTOID_19; 3 s later the screen still has not finished.
        Attente.jusqua(() -> refus.getString(R.string.TR_PHOTOID_19).equals(ShadowToast.getTextOfLatestToast()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(refus.isFinishing());
    }

    @Test
    public void la_photo_dp_est_envoyee_a_l_url_du_qr_code() throws Exception {
        MainActivity main = accueil_wifi_camera();
        byte[] envoyee = photo(main, R.string.TR_BTN_PHOTODP, "pdp-i7", PDP_PhotoActivity.class);
        // The DP photo follows the same path, with the rebuilt-screen result delivery, and must
        // reach the server unchanged.
        assertArrayEquals(envoyee, serveur("/photo/pdp-i7.jpg"));
    }
}
