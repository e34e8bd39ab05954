/*
 * Drives the settings screen opened by the home screen's bt_config button. The helpers open
 * ParamActivity from a home screen whose first sync is done, reach its ParamFragment and tap
 * preferences by key. The first test changes the language and the home buttons shown. The second
 * has the version item download an update once storage permission is granted. The third logs out
 * and checks that the account's files are gone and that another doctor's first login syncs his own
 * data. After each test the default locale is put back, so a language switch does not carry into
 * later tests.
 */
package fr.syverio.amicare_s;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.ListAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import tools.Data;
import tools.Version;

/** J8 settings (bt_config -> ParamActivity/ParamFragment) and J5's version item, against stubs/server. */
@RunWith(RobolectricTestRunner.class)
public class ParamActivityTest {

    /**
     * The default locale as it was when the test instance was built; fin restores it.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void fin() {
        Attente.fin_des_taches();
        Locale.setDefault(locale);
    }

    /** Waits for the home screen's first sync, taps bt_config and opens the settings it starts. */
    private static ActivityController<ParamActivity> parametres(ActivityController<MainActivity> accueil) {
        MainActivity a = accueil.get();
        // Polling for date_der_synchro means the first sync has stored its date, which the
        // pref_syncData summary must then show.
        Attente.jusqua(() -> PreferenceManager.getDefaultSharedPreferences(a).contains("date_der_synchro"));
        a.findViewById(R.id.bt_config).performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(ParamActivity.class.getName(), i.getComponent().getClassName());
        // The home screen is paused as if the settings covered it; resuming it later is what makes
        // it react to the changed preferences.
        accueil.pause();
        ActivityController<ParamActivity> p = Robolectric.buildActivity(ParamActivity.class, i).setup();
        // Running the posted main-looper work lets the fragment build its preferences before
        // callers look them up.
        shadowOf(Looper.getMainLooper()).idle();
        return p;
    }

    private static ParamFragment fragment(ParamActivity p) {
        // The fragment is found in the platform FragmentManager, under the container fl_param.
        return (ParamFragment) p.getFragmentManager().findFragmentById(R.id.fl_param);
    }

    /** Taps the item of key cle in a preference screen's list. */
    private static void clic(PreferenceScreen ecran, String cle) {
        // The root adapter lists the screen's preferences in display order, so the loop's index is
        // the position handed to onItemClick.
        ListAdapter l = ecran.getRootAdapter();
        for (int i = 0; i < l.getCount(); i++)
            if (cle.equals(((Preference) l.getItem(i)).getKey())) {
                // The position selects the preference; parent and view are left null, and the same
                // index is passed as id.
                ecran.onItemClick(null, null, i, i);
                return;
            }
        // A key that is not listed fails the test, with the key as message, instead of tapping
        // nothing.
        throw new AssertionError(cle);
    }

    @Test
    public void les_parametres_changent_la_langue_et_les_modules_de_l_accueil() {
        Attente.connexion("jmartin", "medecin11");
        ActivityController<MainActivity> accueil = Robolectric.buildActivity(MainActivity.class).setup();
        ParamActivity p = parametres(accueil).get();
        ParamFragment f = fragment(p);
        PreferenceScreen racine = f.getPreferenceScreen();

        // The sync-date item's summary must be exactly the stored date_der_synchro.
        assertEquals(PreferenceManager.getDefaultSharedPreferences(p).getString("date_der_synchro", null), f.findPreference("pref_syncData").getSummary());
        assertTrue(f.findPreference("pref_syncVersion").getSummary().toString().startsWith("1.0 ( "));

        // modules: the videos button off
        clic(racine, "pref_syncModules");
        // The first tap opens the modules sub-screen, and this tap switches the videos button off
        // in it.
        clic((PreferenceScreen) f.findPreference("pref_syncModules"), "pref_btn_videos");

        // language: English
        clic(racine, "pref_langue");
        // One second of main-looper time lets the language list dialog appear before one of its
        // items is clicked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the list dialog's first frame
        // Item 1 of the language list is the one that stores "en", as the next check shows.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("en", PreferenceManager.getDefaultSharedPreferences(p).getString("pref_langue", null));
        // Choosing a language finishes the settings and starts ParamActivity again.
        assertTrue(p.isFinishing());
        assertEquals(ParamActivity.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());

        // back home: it restarts in English, without the videos button
        accueil.resume();
        // On resume after the change, the home screen finishes and queues a fresh MainActivity,
        // which is built from that intent below.
        assertTrue(accueil.get().isFinishing());
        Intent i = shadowOf(accueil.get()).getNextStartedActivity();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, i).setup();
        MainActivity a = c.get();
        assertEquals("en", a.getResources().getConfiguration().locale.getLanguage());
        // English is language code 2 for tools.Misc.recup_lang.
        assertEquals(2, tools.Misc.recup_lang());
        // Eight buttons in grid order; Videos is missing because it was switched off above.
        assertArrayEquals(new String[]{"Agenda", "Annuaire", "Mes documents", "Messages", "Formulaires", "Chat", "Profil", "Alertes"},
                Attente.grille(a).keySet().toArray());

        // three more off, five left: the third row, now unused, keeps none of its buttons
        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(a).edit();
        // Three more buttons are switched off directly in the preferences, and a pause and resume
        // makes the home screen reread them.
        for (String b : new String[]{"pref_btn_chat", "pref_btn_profil", "pref_btn_alertes"}) e.putBoolean(b, false);
        // commit writes synchronously, so the values are stored before the resume below reads
        // them.
        e.commit();
        c.pause().resume();
        assertArrayEquals(new String[]{"Agenda", "Annuaire", "Mes documents", "Messages", "Formulaires"}, Attente.grille(a).keySet().toArray());
    }

    @Test
    public void l_element_version_propose_la_mise_a_jour_et_la_telecharge() throws Exception {
        Attente.oublier_racines_fileprovider();
        Attente.connexion("pdubois", "branc21");
        ActivityController<MainActivity> accueil = Robolectric.buildActivity(MainActivity.class).setup();
        // The pdubois login makes the home screen show a MainActivity.Version_Dial; the test waits
        // for it and closes it with bt_ok before opening the settings.
        Attente.jusqua(() -> ShadowDialog.getLatestDialog() instanceof MainActivity.Version_Dial);
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_ok).performClick();
        ParamActivity p = parametres(accueil).get();

        clic(fragment(p).getPreferenceScreen(), "pref_syncVersion");
        Attente.jusqua(() -> ShadowDialog.getLatestDialog() instanceof Version.VersionDialog);
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals(p.getString(R.string.TR_VERSION_4), shadowOf(d).getTitle());

        // the download asks for the storage first, and goes on once it is granted
        d.findViewById(R.id.bt_download).performClick();
        // The download's request holds at least two permissions, and entry 1 must be external
        // storage write.
        String[] demande = shadowOf(p).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, demande[1]);
        // The permission screen is recorded as a started activity. Taking it here leaves the
        // download's VIEW intent as the next one to check.
        shadowOf(p).getNextStartedActivity(); // the permission screen
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(demande);
        // The grant is recorded in the application, and the callback is then called directly with
        // request code 1 and a granted result for each of the first two permissions.
        p.onRequestPermissionsResult(1, demande, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // peek leaves the intent queued, so the next line can take the install intent once the
        // download has finished.
        Attente.jusqua(() -> shadowOf(p).peekNextStartedActivity() != null && Intent.ACTION_VIEW.equals(shadowOf(p).peekNextStartedActivity().getAction()));
        Intent i = shadowOf(p).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", i.getType());
        // The APK is offered through the content provider under the maj path, typed as a package
        // archive.
        assertEquals("content://fr.syverio.amicare_s.provider/maj/AmiCareS.apk", i.getData().toString());
        // The file saved in the app's external files folder must match the server's APK byte for
        // byte.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/files/AmiCareS.apk")),
                Files.readAllBytes(new File(p.getExternalFilesDir(null), "AmiCareS.apk").toPath()));
    }

    @Test
    public void la_deconnexion_revient_au_formulaire_sans_les_fichiers_du_compte() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Attente.connexion("jmartin", "medecin11");
        ActivityController<MainActivity> accueil = Robolectric.buildActivity(MainActivity.class).setup();
        String[] fichiers = {"util_infos.json", "rdv_med.json", "med_hosp.json", "events_med.json", "med_annuaire.json",
                "donnees_amicare.json", "med_documents.json", "pat_messages.json", "chat_dial.json", "chat_cnx.json"};
        // Each of the ten account files written by the first sync must exist before the logout, so
        // that their removal proves something.
        for (String f : fichiers) Attente.jusqua(() -> Data.existe(f, app));
        Attente.fin_des_taches();
        // a conversation's messages, as the chat keeps them
        try (FileOutputStream os = app.openFileOutput(String.format("chat_dial_%d.json", 1), 0)) {
            // Writing chat_dial_1.json (mode 0 is MODE_PRIVATE) gives the logout a
            // per-conversation file, which the chat_dial_ prefix check below must see removed.
            os.write("[]".getBytes());
        }
        ParamActivity p = parametres(accueil).get();

        clic(fragment(p).getPreferenceScreen(), "pref_deco");
        assertTrue(p.isFinishing());
        Intent i = shadowOf(p).getNextStartedActivity();
        assertEquals(LaunchActivity.class.getName(), i.getComponent().getClassName());
        // No listed account file and no chat_dial_ file may remain after the logout.
        for (String f : app.fileList()) assertFalse(f, Arrays.asList(fichiers).contains(f) || f.startsWith("chat_dial_"));
        assertFalse(tools.Misc.est_connect(app));
        LaunchActivity l = Robolectric.buildActivity(LaunchActivity.class, i).setup().get();
        // While logged out, the login form stays open instead of finishing.
        assertFalse(l.isFinishing());

        // another doctor logs in on the same device: the home's first start syncs his forms
        assertEquals(2, new JSONArray(Data.lire("form_med.json", app)).length());
        // form_med.json survives the logout with jmartin's two forms; hvidal's first home start
        // must replace it with his empty list.
        Attente.connexion("hvidal", "medecin14");
        Robolectric.buildActivity(MainActivity.class).setup();
        // The file is trimmed before the comparison, so whitespace around the empty array still
        // passes.
        Attente.jusqua(() -> Data.lire("form_med.json", app).trim().equals("[]"));
    }
}
