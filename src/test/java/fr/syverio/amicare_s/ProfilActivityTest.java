package fr.syverio.amicare_s;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tools.Data;

/** J26 profile, from the home "profil" button; as hvidal, whose mail and phone are on her fiche. */
@RunWith(RobolectricTestRunner.class)
public class ProfilActivityTest {

    private static String texte(ProfilActivity p, int id) {
        return ((TextView) p.findViewById(id)).getText().toString();
    }

    @Test
    public void le_profil_montre_le_compte_synchronise() {
        Attente.connexion("hvidal", "medecin14");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Attente.jusqua(() -> Data.existe("util_infos.json", main));
        String profil = main.getString(R.string.TR_BTN_PROFIL);
        for (int ligne : new int[]{R.id.ll_line_1, R.id.ll_line_2, R.id.ll_line_3}) {
            LinearLayout ll = main.findViewById(ligne);
            for (int i = 0; i < ll.getChildCount(); i++) {
                ViewGroup rl = (ViewGroup) ll.getChildAt(i);
                if (rl.getChildCount() > 1 && profil.equals(((TextView) rl.getChildAt(1)).getText().toString())) rl.getChildAt(0).performClick();
            }
        }
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ProfilActivity.class.getName(), intent.getComponent().getClassName());

        ProfilActivity p = Robolectric.buildActivity(ProfilActivity.class, intent).setup().get();
        assertEquals("VIDAL", texte(p, R.id.tv_nom));
        assertEquals("Hélène", texte(p, R.id.tv_pnom));
        assertEquals("helene.vidal@hopital.example", texte(p, R.id.tv_mail));
        assertEquals("0100000014", texte(p, R.id.tv_tel));
        assertEquals("480014", texte(p, R.id.tv_id_chat));
    }
}
