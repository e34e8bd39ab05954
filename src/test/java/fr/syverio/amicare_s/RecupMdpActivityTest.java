/*
 * Tests password recovery, opened by the login form's b_mdp_oub button. demande types an address
 * into a fresh recovery screen and taps send. The tests then check the dialog for a known, an
 * unknown and a malformed address.
 */
package fr.syverio.amicare_s;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J3 password recovery, from the login form's b_mdp_oub, against stubs/server. */
@RunWith(RobolectricTestRunner.class)
public class RecupMdpActivityTest {

    /**
     * A new LaunchActivity is built on each call, so each request starts from the login form. The
     * returned activity may still be waiting for the server's answer.
     */
    private RecupMdpActivity demande(String mail) {
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        launch.findViewById(R.id.b_mdp_oub).performClick();
        Intent intent = shadowOf(launch).getNextStartedActivity();
        assertEquals(RecupMdpActivity.class.getName(), intent.getComponent().getClassName());
        RecupMdpActivity activity = Robolectric.buildActivity(RecupMdpActivity.class, intent).setup().get();
        ((TextView) activity.findViewById(R.id.et_recup_mdp)).setText(mail);
        activity.findViewById(R.id.b_recup_mdp).performClick();
        return activity;
    }

    @Test
    public void une_adresse_connue_recoit_le_mot_de_passe() {
        RecupMdpActivity activity = demande("jean.martin@hopital.example");
        // A known address must give a dialog titled TR_ENVOYE with the message TR_RECUPMDP_3.
        Attente.dialogue(activity, R.string.TR_ENVOYE);
        assertEquals(activity.getString(R.string.TR_RECUPMDP_3), Attente.message_dialogue());
    }

    @Test
    public void une_adresse_inconnue_ou_mal_formee_est_signalee() {
        RecupMdpActivity activity = demande("personne@hopital.example");
        // The unknown-address message depends on the server's answer, so it is polled instead of
        // read once.
        Attente.jusqua(() -> activity.getString(R.string.TR_RECUPMDP_5).equals(Attente.message_dialogue()));

        RecupMdpActivity mal_formee = demande("pas-une-adresse");
        // The malformed address is checked right after the tap with no wait, so its message must
        // be shown synchronously by the click.
        assertEquals(mal_formee.getString(R.string.TR_CREACOMPTE_9), Attente.message_dialogue());
    }
}
