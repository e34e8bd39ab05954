/*
 * Checks the appointment lists end to end. The agenda's toolbar menu opens the confirmed list, a
 * row opens its details, and the list's own menu opens the cancelled list. An emptied list falls
 * back to one message row. Each row is read by building its adapter view and joining every
 * TextView text with '|', so checks match substrings or exact "text|" strings. Each screen is
 * built from the intent its predecessor started. Waits go on the adapter contents, because the
 * lists fill in only once the data has arrived.
 */
package fr.syverio.amicare_s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import tools.Data;

/** J17 the confirmed and cancelled appointment lists, from the agenda's menu, against stubs/server. */
@RunWith(RobolectricTestRunner.class)
public class ListeRDVActivityTest {

    private static void menu(Activity a, int id) {
        // The menu item may not exist yet when setup() returns, so it is waited for.
        // performIdentifierAction then runs the same handler as a tap on it.
        Toolbar tb = a.findViewById(R.id.toolbar);
        Attente.jusqua(() -> tb.getMenu().findItem(id) != null);
        tb.getMenu().performIdentifierAction(id, 0);
    }

    private static void textes(View v, StringBuilder sb) {
        // Goes depth first in child order, adding each TextView's text followed by '|'. A row
        // whose texts are A then B reads "A|B|".
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('|');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) textes(((ViewGroup) v).getChildAt(i), sb);
    }

    /** The text of each row the list's adapter draws. */
    private static List<String> lignes(ListView lv) {
        List<String> l = new ArrayList<>();
        // The adapter null check makes this return an empty list while the screen has not set an
        // adapter yet. Wait conditions on its size are then simply false instead of throwing.
        for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++) {
            StringBuilder sb = new StringBuilder();
            // A null convertView makes the adapter build a fresh row each time, whatever is on
            // screen.
            textes(lv.getAdapter().getView(i, null, lv), sb);
            l.add(sb.toString());
        }
        return l;
    }

    @Test
    public void la_liste_s_ouvre_de_l_agenda_et_montre_les_confirmes_puis_les_annules() throws Exception {
        Attente.connexion("jmartin", "medecin11");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits for rdv_med.json so the agenda opened next has appointments to show.
        Attente.jusqua(() -> Data.existe("rdv_med.json", main));
        // The agenda is built from the intent that the home screen's appointment button starts.
        AgendaActivity agenda = Robolectric.buildActivity(AgendaActivity.class, Attente.bouton(main, R.string.TR_BTN_RDV)).setup().get();

        menu(agenda, R.id.menu_liste_rdv);
        Intent intent = shadowOf(agenda).getNextStartedActivity();
        assertEquals(ListeRDVActivity.class.getName(), intent.getComponent().getClassName());
        ListeRDVActivity liste = Robolectric.buildActivity(ListeRDVActivity.class, intent).setup().get();
        ListView lv = liste.findViewById(R.id.list_rdv);
        Attente.jusqua(() -> lignes(lv).size() >= 2);
        List<String> l = lignes(lv);
        assertTrue(l.get(0), l.get(0).contains("DURAND Marie") && l.get(0).contains("11 janv. 2027 09:00"));
        assertTrue(l.get(1), l.get(1).contains("GARNIER Paul"));

        // Row 0 passes its appointment to DetailsRDVActivity as JSON in the "rdv" extra, read back
        // below.
        lv.performItemClick(null, 0, 0);
        Intent details = shadowOf(liste).getNextStartedActivity();
        assertEquals(DetailsRDVActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(601, new JSONObject(details.getStringExtra("rdv")).getInt("rvc_ser"));

        menu(liste, R.id.menu_liste_rdv_ann);
        ListeRDVAnnActivity annules = Robolectric.buildActivity(ListeRDVAnnActivity.class, shadowOf(liste).getNextStartedActivity()).setup().get();
        ListView lva = annules.findViewById(R.id.list_rdv_ann);
        Attente.jusqua(() -> lignes(lva).stream().anyMatch(s -> s.contains("FAURE Louis")));
        // The prefix fixes a cancelled row's order: cancellation time, appointment time, then the
        // patient's name, each followed by '|'.
        assertTrue(lignes(lva).stream().anyMatch(s -> s.startsWith("Annulé le lundi 14 déc. 2026 09:00|mercredi 13 janv. 2027 10:00|FAURE Louis")));
    }

    /** Opens the list's only appointment and confirms bouton (cancel or archive) on it. */
    private static void confirme(Activity liste, ListView lv, int bouton) {
        lv.performItemClick(null, 0, 0);
        // The details screen is built from the intent the list itself started, so it gets the
        // row's own appointment.
        DetailsRDVActivity d = Robolectric.buildActivity(DetailsRDVActivity.class, shadowOf(liste).getNextStartedActivity()).setup().get();
        d.findViewById(bouton).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waiting until the details screen finishes makes sure the action's answer has come before
        // the caller reloads the list.
        Attente.jusqua(d::isFinishing);
    }

    @Test
    public void une_liste_vide_montre_son_message() {
        Attente.connexion("cbernard", "medecin12");
        // The controller is kept so that this screen can be paused and resumed later, which
        // reloads its list.
        ActivityController<ListeRDVAnnActivity> ca = Robolectric.buildActivity(ListeRDVAnnActivity.class).setup();
        ListeRDVAnnActivity annules = ca.get();
        ListView lva = annules.findViewById(R.id.list_rdv_ann);
        Attente.jusqua(() -> lva.getAdapter() != null);
        // An empty cancelled list is expected as exactly one row holding TR_LISTE_RDV_ANN_2.
        List<String> vide_ann = List.of(annules.getString(R.string.TR_LISTE_RDV_ANN_2) + "|");
        assertEquals(vide_ann, lignes(lva));

        // her only appointment cancelled, then archived: each list, emptied, shows its message, whose row opens nothing
        ActivityController<ListeRDVActivity> c = Robolectric.buildActivity(ListeRDVActivity.class).setup();
        ListView lv = c.get().findViewById(R.id.list_rdv);
        Attente.jusqua(() -> lignes(lv).size() == 1 && lignes(lv).get(0).contains("MOREL Lina"));
        confirme(c.get(), lv, R.id.bt_annule);
        // Pausing and resuming reruns the list's loading, so the cancelled appointment leaves the
        // confirmed list.
        c.pause().resume();
        Attente.jusqua(() -> lignes(lv).equals(List.of(c.get().getString(R.string.TR_LISTE_RDV_2) + "|")));
        while (shadowOf(c.get()).getNextStartedActivity() != null) ; // the login's home screen
        lv.performItemClick(null, 0, 0);
        // Tapping the message row starts nothing, unlike an appointment row.
        assertNull(shadowOf(c.get()).getNextStartedActivity());

        ca.pause().resume();
        // The appointment cancelled above must now appear in the cancelled list after its reload.
        // Archiving it then empties that list too.
        Attente.jusqua(() -> lignes(lva).size() == 1 && lignes(lva).get(0).contains("MOREL Lina"));
        confirme(annules, lva, R.id.bt_archive);
        ca.pause().resume();
        Attente.jusqua(() -> lignes(lva).equals(vide_ann));
        lva.performItemClick(null, 0, 0);
        assertNull(shadowOf(annules).getNextStartedActivity());
    }
}
