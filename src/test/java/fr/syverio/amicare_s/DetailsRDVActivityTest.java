/*
 * Checks an appointment's details screen against the server and offline. The first test logs in,
 * opens a confirmed appointment from the list and cancels it. It then refreshes to see it gone,
 * reopens it from the cancelled list and archives it, checking which buttons each status shows.
 * The second test builds the screen from a JSON extra, reports no network, and checks that
 * cancelling shows the error dialog and keeps the screen open.
 */
package fr.syverio.amicare_s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** J18 an appointment's details: cancel a confirmed one, archive a cancelled one, against stubs/server. */
@RunWith(RobolectricTestRunner.class)
public class DetailsRDVActivityTest {

    private static String texte(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Index of the first row whose patient line is nom, or -1. */
    private static int ligne(ListView lv, int id_contenu, String nom) {
        // Rows are built from the adapter. id_contenu says which text view holds the patient name,
        // since the two lists use different views.
        for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++) {
            View v = lv.getAdapter().getView(i, null, lv);
            TextView tv = v.findViewById(id_contenu);
            if (tv != null && tv.getText().toString().equals(nom)) return i;
        }
        return -1;
    }

    /** Taps the row of patient nom and opens the details the list starts. */
    private static DetailsRDVActivity ouvre(Activity liste, ListView lv, int id_contenu, String nom) {
        // The list's listener gets a null view and id 0, so only the position is real. A missing
        // name gives -1.
        lv.performItemClick(null, ligne(lv, id_contenu, nom), 0);
        // The intent the list started is built into a real details activity.
        return Robolectric.buildActivity(DetailsRDVActivity.class, shadowOf(liste).getNextStartedActivity()).setup().get();
    }

    /** Taps bouton, says yes to the question, waits for the screen to close. */
    private static void confirme(DetailsRDVActivity d, int bouton, int question) {
        d.findViewById(bouton).performClick();
        AlertDialog a = ShadowAlertDialog.getLatestAlertDialog();
        // The question text is checked before confirming. The wait then ends when the screen
        // finishes after the server answers.
        assertEquals(d.getString(question), shadowOf(a).getMessage().toString());
        a.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Attente.jusqua(d::isFinishing);
    }

    @Test
    public void annuler_puis_archiver_un_rdv_change_l_etat_du_serveur() {
        Attente.connexion("jmartin", "medecin11");
        ListeRDVActivity liste = Robolectric.buildActivity(ListeRDVActivity.class).setup().get();
        ListView lv = liste.findViewById(R.id.list_rdv);
        Attente.jusqua(() -> ligne(lv, R.id.tv_l1_contenu, "ROUX Emma") >= 0);

        DetailsRDVActivity d = ouvre(liste, lv, R.id.tv_l1_contenu, "ROUX Emma");
        assertEquals(d.getString(R.string.TR_DET_RDV_3), texte(d, R.id.tv_rdv_status));
        assertEquals("Contrôle", texte(d, R.id.tv_commentaire));
        // A confirmed appointment hides the archive button.
        assertEquals(View.GONE, d.findViewById(R.id.bt_archive).getVisibility());
        confirme(d, R.id.bt_annule, R.string.TR_DET_RDV_7);

        Toolbar tb = liste.findViewById(R.id.toolbar);
        // The refresh item exists only once the toolbar menu is built, hence the wait before
        // triggering it.
        Attente.jusqua(() -> tb.getMenu().findItem(R.id.menu_rafraichir) != null);
        tb.getMenu().performIdentifierAction(R.id.menu_rafraichir, 0);
        Attente.jusqua(() -> ligne(lv, R.id.tv_l1_contenu, "ROUX Emma") < 0);
        // Another appointment is still listed, so the list reloaded rather than emptied.
        assertTrue(ligne(lv, R.id.tv_l1_contenu, "DURAND Marie") >= 0);

        // The controller is kept so the screen can be paused and resumed.
        ActivityController<ListeRDVAnnActivity> c = Robolectric.buildActivity(ListeRDVAnnActivity.class).setup();
        ListView lva = c.get().findViewById(R.id.list_rdv_ann);
        Attente.jusqua(() -> ligne(lva, R.id.tv_l2_contenu, "ROUX Emma") >= 0);
        DetailsRDVActivity d2 = ouvre(c.get(), lva, R.id.tv_l2_contenu, "ROUX Emma");
        assertEquals(d2.getString(R.string.TR_DET_RDV_4), texte(d2, R.id.tv_rdv_status));
        assertEquals(View.VISIBLE, d2.findViewById(R.id.tv_date_annule).getVisibility());
        // INVISIBLE, unlike GONE, keeps the hidden cancel button's space.
        assertEquals(View.INVISIBLE, d2.findViewById(R.id.bt_annule).getVisibility());
        confirme(d2, R.id.bt_archive, R.string.TR_DET_RDV_8);

        // Pausing and resuming makes this screen fetch its list again.
        c.pause().resume();
        Attente.jusqua(() -> ligne(lva, R.id.tv_l2_contenu, "ROUX Emma") < 0 && ligne(lva, R.id.tv_l2_contenu, "FAURE Louis") >= 0);
    }

    @Test
    public void sans_reseau_l_annulation_est_refusee_avec_son_message() {
        // A minimal appointment with an empty comment, which the screen shows as TR_DET_RDV_6.
        Intent intent = new Intent().putExtra("rdv", "{\"rvc_ser\":601,\"rvc_date_deb\":\"20270111T090000\",\"rvc_date\":\"20261201T143000\","
                + "\"rvc_comm\":\"\",\"pai_nom\":\"DURAND\",\"pai_pnom\":\"Marie\"}");
        DetailsRDVActivity d = Robolectric.buildActivity(DetailsRDVActivity.class, intent).setup().get();
        assertEquals(d.getString(R.string.TR_DET_RDV_6), texte(d, R.id.tv_commentaire));
        ConnectivityManager cm = (ConnectivityManager) d.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is reported as disconnected mobile.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));

        d.findViewById(R.id.bt_annule).performClick();

        // The assertions run straight after the click with no wait, so the refusal and its dialog
        // are synchronous.
        assertEquals(d.getString(R.string.TR_LAUNCH_6), Attente.titre_dialogue());
        assertEquals(d.getString(R.string.TR_DET_RDV_11),
                Attente.message_dialogue());
        assertFalse(d.isFinishing());
    }
}
