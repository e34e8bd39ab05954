/*
 * Robolectric tests of the alerts screen. The list of alert types comes either from the file that
 * the home screen syncs or from a file the test writes itself. envoie taps a row, keeps the
 * confirmation text and answers yes; Attente then waits for the result dialog. The first test
 * sends a type and expects the "sent" dialog. The second checks the empty placeholder, then three
 * ways a send fails: a type the server has removed, no network, and a wrong stored password, which
 * ends on LaunchActivity.
 */
package fr.syverio.amicare_s;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import tools.Data;

/** J27 alerts: the types synced by the home screen, sending one to stubs/server; as cbernard. */
@RunWith(RobolectricTestRunner.class)
public class AlertesActivityTest {

    /**
     * The row view is built straight from the adapter at position i, with no on-screen layout, and
     * the text of the given view id is read from it.
     */
    private static String ligne(ListView lv, int i, int id) {
        return ((TextView) lv.getAdapter().getView(i, null, lv).findViewById(id)).getText().toString();
    }

    /** Taps row i and answers yes to the confirmation; returns the confirmation's text. */
    private static String envoie(ListView lv, int i) {
        // The item click goes to the list's listener, which opens the confirmation; the positive
        // button then sends.
        shadowOf(lv).performItemClick(i);
        AlertDialog confirmation = ShadowAlertDialog.getLatestAlertDialog();
        String question = shadowOf(confirmation).getMessage().toString();
        confirmation.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return question;
    }

    @Test
    public void une_alerte_choisie_est_recue_par_le_serveur() {
        Attente.connexion("cbernard", "medecin12");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The home screen's sync writes the alert types; the test waits for that file before
        // opening the screen.
        Attente.jusqua(() -> Data.existe("alertes_infos.json", main));
        AlertesActivity a = Robolectric.buildActivity(AlertesActivity.class, Attente.bouton(main, R.string.TR_BTN_ALERTES)).setup().get();
        ListView lv = a.findViewById(R.id.list_alertes);
        assertEquals(2, lv.getAdapter().getCount());
        assertEquals("Douleur", ligne(lv, 1, R.id.tv_l1_titre));
        assertEquals("Douleur non soulagée", ligne(lv, 1, R.id.tv_l1_contenu));

        // The confirmation is TR_ALERTES_2 formatted with the type's name.
        assertEquals(a.getString(R.string.TR_ALERTES_2, "Douleur"), envoie(lv, 1));
        Attente.dialogue(a, R.string.TR_ENVOYE);
        assertEquals(a.getString(R.string.TR_ALERTES_3), Attente.message_dialogue());
    }

    @Test
    public void un_type_retire_sans_reseau_ou_refuse_rien_n_est_envoye() throws Exception {
        Attente.connexion("cbernard", "medecin12");
        // Opened without any synced file, the list has one placeholder row whose tv_vide holds
        // TR_ALERTES_1.
        AlertesActivity vide = Robolectric.buildActivity(AlertesActivity.class).setup().get();
        ListView lv_vide = vide.findViewById(R.id.list_alertes);
        assertEquals(vide.getString(R.string.TR_ALERTES_1), ligne(lv_vide, 0, R.id.tv_vide));

        // a list synced earlier, holding a type the server has since removed
        try (FileOutputStream os = vide.openFileOutput("alertes_infos.json", Context.MODE_PRIVATE)) {
            // Two types are written, sly_ser 2 and 9; the screen below reads them when it is
            // created.
            os.write(("[{\"sly_ser\":2,\"sly_nom\":\"Douleur\",\"sly_hosp\":3},"
                    + "{\"sly_ser\":9,\"sly_nom\":\"Agitation\",\"sly_hosp\":3}]").getBytes(StandardCharsets.UTF_8));
        }
        AlertesActivity a = Robolectric.buildActivity(AlertesActivity.class).setup().get();
        ListView lv = a.findViewById(R.id.list_alertes);
        // Row 0 holds the file's second entry, so the list order is not the file's order.
        assertEquals("Agitation", ligne(lv, 0, R.id.tv_l1_titre));
        envoie(lv, 0);
        // Sending the removed type gives the generic error dialog.
        Attente.dialogue(a, R.string.TR_ERREUR);
        assertEquals(a.getString(R.string.TR_ERR_MSG), Attente.message_dialogue());

        ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is now disconnected, so sending the remaining type yields the
        // TR_LAUNCH_6 dialog.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
        envoie(lv, 1);
        Attente.dialogue(a, R.string.TR_LAUNCH_6);

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        // commit writes synchronously, so the next send already uses the wrong password.
        a.getSharedPreferences("prefs_cnx", Context.MODE_PRIVATE).edit().putString("mdp", "faux").commit();
        envoie(lv, 1);
        // Both the error message and a started activity are awaited, since they can come in either
        // order; the started activity must be LaunchActivity.
        Attente.jusqua(() -> a.getString(R.string.TR_ERR_MSG).equals(Attente.message_dialogue()) && shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(LaunchActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }
}
