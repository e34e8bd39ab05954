package fr.syverio.amicare_s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {

    @Test
    public void demarrage_affiche_le_formulaire_de_connexion() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MainApp);
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("fr.syverio.amicare_s");
        assertEquals(LaunchActivity.class.getName(), launcher.getComponent().getClassName());

        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class, launcher).setup().get();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.et_connec_id).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.et_connec_mdp).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_connec).getVisibility());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
