package fr.syverio.amicare_s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import com.kontakt.sdk.android.ble.manager.listeners.IBeaconListener;
import com.kontakt.sdk.android.common.profile.IBeaconDevice;
import com.kontakt.sdk.android.common.profile.IBeaconRegion;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import tools.Sync;

/** J28 QR code reader, J29 bed, J30 wristband, J31 bed by beacons, against stubs/server. */
@RunWith(RobolectricTestRunner.class)
public class LitBraceletTest {

    /** Logs in and opens the home screen, once WAMP is up. */
    private static MainActivity accueil(String identifiant, String mdp) {
        Attente.connexion(identifiant, mdp);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Attente.jusqua(() -> "Connected".equals(Sync.statut));
        return main;
    }

    /** Taps the home button labelled texte and opens what it starts. */
    private static Activity bouton(MainActivity main, int texte) {
        for (int l : new int[]{R.id.ll_line_1, R.id.ll_line_2, R.id.ll_line_3}) {
            ViewGroup ligne = main.findViewById(l);
            for (int i = 0; i < ligne.getChildCount(); i++) {
                ViewGroup cell = (ViewGroup) ligne.getChildAt(i);
                if (cell.getChildCount() == 2 && main.getString(texte).contentEquals(((TextView) cell.getChildAt(1)).getText())) {
                    cell.getChildAt(0).performClick();
                    return ouvre(shadowOf(main).getNextStartedActivity());
                }
            }
        }
        throw new AssertionError("pas de bouton " + main.getString(texte));
    }

    private static Activity accueil_puis(String identifiant, String mdp, int texte) {
        return bouton(accueil(identifiant, mdp), texte);
    }

    private static Activity ouvre(Intent intent) {
        try {
            return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static Intent lit(String code, QRCodeReaderActivity qr) {
        qr.handleResult(new Result(code, null, null, BarcodeFormat.QR_CODE));
        return shadowOf(qr).getNextStartedActivity();
    }

    private static IBeaconDevice balise(String id, double dist) {
        return new IBeaconDevice() {
            public String getUniqueId() { return id; }
            public String getName() { return "balise " + id; }
            public double getDistance() { return dist; }
        };
    }

    /** Hands the beacons to the listener the screen set on the Kontakt stand-in, then lets its 2.5 s scan end. */
    private static void voit(LitPatActivity a, IBeaconDevice... balises) throws Exception {
        Field f = LitPatActivity.class.getDeclaredField("proximityManager");
        f.setAccessible(true);
        Object pm = f.get(a);
        f = pm.getClass().getDeclaredField("ibeacon_listener");
        f.setAccessible(true);
        for (IBeaconDevice b : balises) ((IBeaconListener) f.get(pm)).onIBeaconDiscovered(b, new IBeaconRegion() { });
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
    }

    private static String message(Activity a) {
        return ((TextView) a.findViewById(R.id.tv_msg_err)).getText().toString();
    }

    private static String ligne(Activity a, int i) {
        ListView lv = a.findViewById(R.id.lv_taches);
        if (lv.getAdapter() == null || lv.getAdapter().getCount() <= i) return null;
        return ((TextView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.tv_l1_contenu)).getText().toString();
    }

    private static void attend_message(Activity a, String attendu) {
        Attente.jusqua(() -> attendu.equals(message(a)));
    }

    @Test
    public void le_lecteur_ouvre_le_lit_le_bracelet_ou_le_patient_lu() {
        QRCodeReaderActivity qr = (QRCodeReaderActivity) accueil_puis("pdubois", "branc21", R.string.TR_BTN_QRCODE);

        qr.handleResult(new Result("{\"inconnu\":1}", null, null, BarcodeFormat.QR_CODE));
        assertEquals(qr.getString(R.string.TR_QRCODE_1), ShadowToast.getTextOfLatestToast());
        assertFalse(qr.isFinishing());

        Intent it = lit("{\"id_ambu\":5001,\"id_site\":3}", qr);
        assertEquals(BraceletPatActivity.class.getName(), it.getComponent().getClassName());
        assertEquals(5001, it.getIntExtra("id_ambu", 0));
        it = lit("{\"pat\":\"7001\"}", qr);
        assertEquals(FormulairesActivity.class.getName(), it.getComponent().getClassName());
        assertEquals("7001", it.getStringExtra("pat"));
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
        assertEquals("Identité : DURAND Marie", ligne(lit, 0));
        assertEquals("Lit : Ambulat 4001 L", ligne(lit, 4));

        shadowOf(lit).clickMenuItem(R.id.menu_accueil);
        Intent it = shadowOf(lit).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), it.getComponent().getClassName());
        assertTrue(lit.isFinishing());
    }

    @Test
    public void chaque_reponse_en_erreur_du_lit_a_son_message() {
        QRCodeReaderActivity qr = (QRCodeReaderActivity) accueil_puis("pdubois", "branc21", R.string.TR_BTN_QRCODE);
        LitPatActivity sans_patient = (LitPatActivity) ouvre(lit("{\"id_lit\":4002,\"id_site\":3}", qr));
        attend_message(sans_patient, sans_patient.getString(R.string.TR_LIT_PAT_6));
        LitPatActivity inconnu = (LitPatActivity) ouvre(lit("{\"id_lit\":4999,\"id_site\":3}", qr));
        attend_message(inconnu, inconnu.getString(R.string.TR_LIT_PAT_7));

        // the retry of a bed goes back to the reader
        inconnu.findViewById(R.id.b_retry).performClick();
        assertEquals(QRCodeReaderActivity.class.getName(), shadowOf(inconnu).getNextStartedActivity().getComponent().getClassName());

        // the answer never reaches this device (it listens on another topic): the wait ends on TR_LIT_PAT_9
        Sync.id_util = 0;
        LitPatActivity muet = (LitPatActivity) ouvre(lit("{\"id_lit\":4001,\"id_site\":3}", qr));
        Attente.jusqua(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
            return muet.getString(R.string.TR_LIT_PAT_9).equals(message(muet));
        });

        muet.getSharedPreferences("prefs_cnx", 0).edit().clear().commit();
        qr = (QRCodeReaderActivity) accueil_puis("sleroy", "util31", R.string.TR_BTN_QRCODE);
        LitPatActivity refuse = (LitPatActivity) ouvre(lit("{\"id_lit\":4001,\"id_site\":3}", qr));
        attend_message(refuse, String.format(refuse.getString(R.string.TR_LIT_PAT_8), 403));
    }

    @Test
    public void le_bracelet_lu_affiche_son_patient_ou_le_message_de_l_erreur() {
        QRCodeReaderActivity qr = (QRCodeReaderActivity) accueil_puis("pdubois", "branc21", R.string.TR_BTN_QRCODE);
        BraceletPatActivity bracelet = (BraceletPatActivity) ouvre(lit("{\"id_ambu\":5001,\"id_site\":3}", qr));
        Attente.jusqua(() -> ligne(bracelet, 0) != null);
        assertEquals("Identité : GARNIER Paul", ligne(bracelet, 0));
        assertEquals("Bracelet : Bracelet 5001", ligne(bracelet, 4));

        BraceletPatActivity sans_patient = (BraceletPatActivity) ouvre(lit("{\"id_ambu\":5002,\"id_site\":3}", qr));
        attend_message(sans_patient, sans_patient.getString(R.string.TR_BRACELET_PAT_6));
        BraceletPatActivity inconnu = (BraceletPatActivity) ouvre(lit("{\"id_ambu\":5999,\"id_site\":3}", qr));
        attend_message(inconnu, inconnu.getString(R.string.TR_BRACELET_PAT_7));
        inconnu.findViewById(R.id.b_retry).performClick();
        assertEquals(QRCodeReaderActivity.class.getName(), shadowOf(inconnu).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void les_balises_vues_donnent_le_patient_du_lit_le_plus_proche() throws Exception {
        MainActivity main = accueil("pdubois", "branc21");
        LitPatActivity lit = (LitPatActivity) bouton(main, R.string.TR_BTN_BEACONS);
        assertTrue(lit instanceof BeaconFinderActivity);
        voit(lit, balise("bcn4002", 3.5), balise("bcn4001", 1.2), balise("bcn9999", 0.3), balise("bcn4001", 1.2));
        assertEquals(String.format(lit.getString(R.string.TR_LIT_PAT_11), 3), ShadowToast.getTextOfLatestToast());
        Attente.jusqua(() -> ligne(lit, 0) != null);
        assertEquals("Lit : Ambulat 4001 L", ligne(lit, 4));

        LitPatActivity aucune = (LitPatActivity) bouton(main, R.string.TR_BTN_BEACONS);
        voit(aucune, balise("bcn9999", 0.3));
        attend_message(aucune, aucune.getString(R.string.TR_LIT_PAT_7));
        // retry scans again and sends every beacon seen: the nearest known one is now bcn4002
        aucune.findViewById(R.id.b_retry).performClick();
        voit(aucune, balise("bcn4002", 2.0));
        attend_message(aucune, aucune.getString(R.string.TR_LIT_PAT_6));
    }
}
