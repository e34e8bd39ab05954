/*
 * Robolectric tests of the doctors' directory, opened from the home screen after the directory
 * file and two specialties are loaded. noms reads the shown names row by row, specialite toggles a
 * specialty in the spinner's multi-choice dialog and confirms, and contact opens a doctor's
 * contact dialog by name. The first test checks the filters, the call and mail intents and the
 * start of a chat. The second checks that a doctor matching two specialties is listed once, that a
 * call without permission shows a toast, and that a chat without network shows an alert.
 */
package fr.syverio.amicare_s;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import controller.SpecialiteCtl;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import tools.Data;

/** J19 the directory, from the home "annuaire" button, against stubs/server. */
@RunWith(RobolectricTestRunner.class)
public class AnnuaireActivityTest {

    /** Logs in, waits for the directory and the specialties, taps the home "annuaire" button. */
    private static AnnuaireActivity annuaire(String identifiant, String mdp) {
        Attente.connexion(identifiant, mdp);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The helper waits on two conditions: the synced file and the static
        // SpecialiteCtl.specialites list holding exactly 2 entries.
        Attente.jusqua(() -> Data.existe("med_annuaire.json", main) && SpecialiteCtl.specialites != null && SpecialiteCtl.specialites.size() == 2);
        Intent intent = Attente.bouton(main, R.string.TR_BTN_ANNUAIRE);
        assertEquals(AnnuaireActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(AnnuaireActivity.class, intent).setup().get();
    }

    private static List<String> noms(ListView lv) {
        List<String> l = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            l.add(((TextView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.tv_l1_titre)).getText().toString());
        return l;
    }

    /** Ticks the specialty at position i of the spinner's dialog, then OK. */
    private static void specialite(AnnuaireActivity a, int i) {
        a.findViewById(R.id.sp_annuaire).performClick();
        // Idling the main looper lets the spinner's dialog appear before it is taken as the latest
        // alert dialog.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The click toggles item i, so calling specialite twice with the same index ticks it and
        // then unticks it.
        d.getListView().performItemClick(null, i, i);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the doctor nom and returns the contact dialog. */
    private static Dialog contact(AnnuaireActivity a, String nom) {
        ListView lv = a.findViewById(R.id.lv_annuaire);
        lv.performItemClick(null, noms(lv).indexOf(nom), 0);
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals(nom, ((TextView) d.findViewById(R.id.tv_nom_med)).getText().toString());
        return d;
    }

    @Test
    public void l_annuaire_filtre_et_contacte_un_medecin() throws Exception {
        AnnuaireActivity a = annuaire("amercier", "medecin13");
        ListView lv = a.findViewById(R.id.lv_annuaire);
        assertEquals(List.of("BERNARD Claire", "MARTIN Jean", "VIDAL Hélène"), noms(lv));
        ((CheckBox) a.findViewById(R.id.cb_annuaire)).setChecked(true);
        // Ticking cb_annuaire adds a fourth doctor to the three shown by default.
        assertEquals(List.of("BERNARD Claire", "MARTIN Jean", "PETIT Luc", "VIDAL Hélène"), noms(lv));
        specialite(a, 1);
        // Specialty 1 keeps two of the four doctors.
        assertEquals(List.of("BERNARD Claire", "PETIT Luc"), noms(lv));

        // With CALL_PHONE granted, the phone button starts ACTION_CALL; the second test leaves it
        // ungranted and expects a toast instead.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        Dialog d = contact(a, "BERNARD Claire");
        // This doctor's second phone button is hidden.
        assertEquals(View.GONE, d.findViewById(R.id.bt_tel_2).getVisibility());
        d.findViewById(R.id.bt_tel_1).performClick();
        Intent appel = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, appel.getAction());
        assertEquals("tel:0100000012", appel.getDataString());
        d.findViewById(R.id.bt_mail_1).performClick();
        Intent mail = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals("mailto:claire.bernard@hopital.example", mail.getDataString());
        d.findViewById(R.id.bt_fermer).performClick();

        // The same index again unticks specialty 1, so the full list comes back and the third
        // doctor can be found.
        specialite(a, 1);
        d = contact(a, "VIDAL Hélène");
        d.findViewById(R.id.bt_tchat).performClick();
        Intent[] chat = new Intent[1];
        // Each getNextStartedActivity call takes an intent off the queue, so the loop keeps
        // polling until the chat activity's intent shows up.
        Attente.jusqua(() -> {
            chat[0] = shadowOf(a).getNextStartedActivity();
            return chat[0] != null && chat[0].getComponent() != null
                    && chat[0].getComponent().getClassName().equals(DetailsChatActivity.class.getName());
        });
        JSONObject dial = new JSONObject(chat[0].getStringExtra("dialogue"));
        // The chat is started with a "dialogue" JSON holding the other party's chat id.
        assertEquals("480014", dial.getString("suc_id_tchat_autre"));
    }

    @Test
    public void deux_specialites_listent_chaque_medecin_une_fois_appel_sans_permission_et_tchat_sans_reseau_signales() {
        AnnuaireActivity a = annuaire("jmartin", "medecin11");
        // Both specialties are ticked; a doctor who matches both must still appear only once in
        // the three names.
        specialite(a, 0);
        specialite(a, 1);
        assertEquals(List.of("BERNARD Claire", "MARTIN Jean", "VIDAL Hélène"), noms(a.findViewById(R.id.lv_annuaire)));

        Dialog d = contact(a, "MARTIN Jean");
        d.findViewById(R.id.bt_tel_3).performClick();
        // CALL_PHONE was not granted in this test, so the third phone button shows the TR_ANNU_6
        // toast.
        assertEquals(a.getString(R.string.TR_ANNU_6), ShadowToast.getTextOfLatestToast());

        ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
        // With the network disconnected, the chat button shows the TR_ANNU_8 alert instead of
        // starting a chat.
        d.findViewById(R.id.bt_tchat).performClick();
        assertEquals(a.getString(R.string.TR_ANNU_8), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
