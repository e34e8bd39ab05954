/*
 * Logs in as hvidal, waits for the home screen's sync to write util_infos.json, and opens the
 * profile through the home profil button. It then checks that each field shows the synced
 * account's name, first name, mail, phone and chat id.
 */
package fr.syverio.amicare_s;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tools.Data;

/** J26 profile, from the home "profil" button; as hvidal, whose mail and phone are on her fiche. */
@RunWith(RobolectricTestRunner.class)
public class ProfilActivityTest {

    /**
     * Reads the displayed text of the view with that id; a view that is not a TextView throws
     * ClassCastException.
     */
    private static String texte(ProfilActivity p, int id) {
        return ((TextView) p.findViewById(id)).getText().toString();
    }

    @Test
    public void le_profil_montre_le_compte_synchronise() {
        Attente.connexion("hvidal", "medecin14");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The profile is built only after util_infos.json exists, so the synced account is on disk
        // when ProfilActivity is created.
        Attente.jusqua(() -> Data.existe("util_infos.json", main));
        Intent intent = Attente.bouton(main, R.string.TR_BTN_PROFIL);
        assertEquals(ProfilActivity.class.getName(), intent.getComponent().getClassName());

        ProfilActivity p = Robolectric.buildActivity(ProfilActivity.class, intent).setup().get();
        assertEquals("VIDAL", texte(p, R.id.tv_nom));
        assertEquals("Hélène", texte(p, R.id.tv_pnom));
        assertEquals("helene.vidal@hopital.example", texte(p, R.id.tv_mail));
        assertEquals("0100000014", texte(p, R.id.tv_tel));
        assertEquals("480014", texte(p, R.id.tv_id_chat));
    }
}
