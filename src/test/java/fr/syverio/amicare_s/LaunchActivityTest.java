/*
 * Drives LaunchActivity through Robolectric and checks where each login attempt leads. A helper
 * builds the screen, fills the identifier and password fields and taps the connect button. Each
 * test then reads the result from the next started activity, from isFinishing and from the
 * "prefs_cnx" shared preferences. The app writes those preferences on a good login and reads them
 * back to skip the form. Tests that need the server's answer wait through Attente, because that
 * answer comes after the click returns.
 */
package fr.syverio.amicare_s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import tools.Constants;

/** J1 start and J2 log in, against stubs/server. */
@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {

    private LaunchActivity formulaire(String identifiant, String mdp) {
        // Returns straight after the click, so callers must wait themselves for anything that
        // depends on the server's answer.
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        ((TextView) activity.findViewById(R.id.et_connec_id)).setText(identifiant);
        ((TextView) activity.findViewById(R.id.et_connec_mdp)).setText(mdp);
        activity.findViewById(R.id.btn_connec).performClick();
        return activity;
    }

    @Test
    public void demarrage_affiche_le_formulaire_de_connexion() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MainApp);
        // The manifest's launcher intent must resolve to LaunchActivity, and the screen is then
        // built from that same intent.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("fr.syverio.amicare_s");
        assertEquals(LaunchActivity.class.getName(), launcher.getComponent().getClassName());

        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class, launcher).setup().get();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.et_connec_id).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.et_connec_mdp).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_connec).getVisibility());
        // No started activity means the form stays in front instead of forwarding to the home
        // screen.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void une_connexion_enregistree_ouvre_l_accueil() {
        // commit() writes synchronously, so the stored login is in place before setup() runs
        // onCreate, which reads it and forwards at once.
        RuntimeEnvironment.getApplication().getSharedPreferences("prefs_cnx", Context.MODE_PRIVATE).edit()
                .putString("identifiant", "jmartin").putString("mdp", "x").commit();

        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();

        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void le_bon_couple_ouvre_l_accueil_avec_le_compte_du_serveur() {
        TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        // The SIM country is set before the click because the server code saved under "serveur" is
        // checked against the French one below.
        shadowOf(tm).setSimCountryIso("fr");
        LaunchActivity activity = formulaire("jmartin", "medecin11");

        Attente.jusqua(activity::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        SharedPreferences prefs = activity.getSharedPreferences("prefs_cnx", Context.MODE_PRIVATE);
        assertEquals(11, prefs.getInt("id_compte", 0));
        assertEquals("M", prefs.getString("type", null));
        assertEquals("480011", prefs.getString("id_chat", null));
        assertEquals("jmartin", prefs.getString("identifiant", null));
        // a French SIM card keeps the French server, for the next screens too
        assertEquals(Constants.CODE_FRA, prefs.getInt("serveur", -1));
        // Re-reading the saved code into Constants shows that the stored value alone sets HOST to
        // the French host for later screens.
        Constants.fixe_pays(activity);
        assertEquals(Constants.HOST_FR, Constants.HOST);
    }

    @Test
    public void un_mauvais_couple_est_refuse() {
        LaunchActivity activity = formulaire("jmartin", "faux");

        Attente.dialogue(activity, R.string.TR_LAUNCH_9);
        // A refused pair leaves the screen open and stores no identifier.
        assertFalse(activity.isFinishing());
        assertNull(activity.getSharedPreferences("prefs_cnx", Context.MODE_PRIVATE).getString("identifiant", null));
    }

    @Test
    public void un_champ_vide_ou_pas_de_reseau_est_signale_sans_appel() {
        LaunchActivity activity = formulaire("jmartin", "");
        // No wait comes first here: an empty field is reported straight from the click.
        assertEquals(activity.getString(R.string.TR_LAUNCH_4), Attente.titre_dialogue());

        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A disconnected mobile network as the active one makes a valid pair stop at the
        // TR_LAUNCH_6 dialog.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
        activity = formulaire("jmartin", "medecin11");
        assertEquals(activity.getString(R.string.TR_LAUNCH_6), Attente.titre_dialogue());
        assertFalse(activity.isFinishing());
    }
}
