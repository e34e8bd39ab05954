/*
 * Robolectric tests of the forms flow as one doctor: the forms list, choosing a form type and a
 * patient, and filling a form in a WebView online or offline. accueil logs in and waits until the
 * sync after login has written med_hosp.json, form_type.json and form_med.json; each later screen
 * is built by ouvre from the intent the previous one started. reseau switches the simulated Wi-Fi
 * on or off, and the tests call the page's "app" JavaScript interface directly in place of the
 * page's own script. en_attente opens a form online once so its page copies are stored, then
 * submits PAGE offline, leaving a pending form in form_nt.json. form_serveur reads back a synced
 * form from form_med.json by its server id.
 */
package fr.syverio.amicare_s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import tools.Data;

/** J22 forms list, J23 new form (type and patient), J24 filling a form; as cbernard against stubs/server. */
@RunWith(RobolectricTestRunner.class)
public class FormulairesTest {

    /** What the page's envoi() hands to window.app.submit for a new form filled offline. */
    private static final String PAGE = "{\"id_form\":{\"valeur\":-1,\"occur\":0},\"id_pat\":{\"valeur\":%s,\"occur\":0},"
            + "\"form_type\":{\"valeur\":1,\"occur\":0},\"emet\":{\"valeur\":\"12\",\"occur\":0},\"poids\":{\"valeur\":\"70\",\"occur\":0},"
            + "\"taille\":{\"valeur\":\"180\",\"occur\":0},\"tension\":{\"valeur\":\"%s\",\"occur\":0}}";

    /**
     * Returns only once all three JSON files exist in app storage, so each test starts from synced
     * types, hospital data and forms.
     */
    private MainActivity accueil() {
        Attente.connexion("cbernard", "medecin12");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Attente.jusqua(() -> Data.existe("med_hosp.json", main) && Data.existe("form_type.json", main) && Data.existe("form_med.json", main));
        return main;
    }

    /**
     * The cast is unchecked because the class comes from the intent's component name at run time;
     * if the caller's T does not match, a ClassCastException is thrown at the caller's assignment.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Activity> T ouvre(Intent intent) {
        try {
            return Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
        } catch (ClassNotFoundException e) {
            // A missing class fails the test as an AssertionError, so callers need not declare the
            // checked exception.
            throw new AssertionError(e);
        }
    }

    /**
     * Makes the active network a Wi-Fi one, connected or disconnected; code reading
     * getActiveNetworkInfo sees this state until the next call.
     */
    private static void reseau(boolean present) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(present ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, present ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    private static List<String> lignes(ListView lv) {
        List<String> l = new ArrayList<>();
        // Each row is inflated afresh with a null convertView; a list with no adapter gives an
        // empty list.
        for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++)
            l.add(((TextView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.tv_l1_titre)).getText().toString());
        return l;
    }

    private static WebView page(Activity f) {
        return f.findViewById(R.id.wv_form);
    }

    private static FormulairesActivity.WebViewJavaScriptInterface app(Activity f) {
        // The object the activity registered on the WebView under the name "app", i.e. what the
        // page reaches as window.app; tests call its methods directly.
        return (FormulairesActivity.WebViewJavaScriptInterface) shadowOf(page(f)).getJavascriptInterface("app");
    }

    /** The offline page has loaded: the activity's client pushes its data into it. */
    private static void page_chargee(Activity f) {
        // Robolectric's WebView runs no page and fires no callback by itself, so the client's
        // onPageFinished is called by hand to trigger what the activity pushes into the page.
        shadowOf(page(f)).getWebViewClient().onPageFinished(page(f), "about:blank");
    }

    /** The server's form id in the page the activity loaded online. */
    private static int id_form(Activity f) {
        // Polls until the last loaded URL carries an all-digit id_form value, then extracts it:
        // "...biom.php?id_form=42&form_type=1" gives 42.
        Attente.jusqua(() -> String.valueOf(shadowOf(page(f)).getLastLoadedUrl()).matches(".*id_form=\\d+.*"));
        return Integer.parseInt(shadowOf(page(f)).getLastLoadedUrl().replaceAll(".*id_form=(\\d+).*", "$1"));
    }

    /** The form FormPatActivity opens for patient pat, filled without network after an online opening kept the page. */
    private Intent en_attente(MainActivity main, String pat, String tension) {
        Intent form = new Intent(main, FormulairesActivity.class).putExtra("pat", pat).putExtra("formtype", 1);
        // This first, online opening makes the app store the en and zh copies of the page; both
        // files are awaited before the network is cut.
        ouvre(form);
        Attente.jusqua(() -> Data.existe("biom_form_en.php", main) && Data.existe("biom_form_zh.php", main));
        reseau(false);
        // With no network the same intent now opens the stored copy, and PAGE's id_form of -1
        // makes submit save a new pending form.
        FormulairesActivity f = ouvre(form);
        app(f).submit(String.format(PAGE, pat, tension));
        // The network is restored before returning, so the list the caller opens next can sync.
        reseau(true);
        // Submitting finishes the form and starts the list; that started intent is what the caller
        // opens.
        return shadowOf(f).getNextStartedActivity();
    }

    /** The form ser in form_med.json, as the app's last sync wrote it. */
    private static JSONObject form_serveur(Context c, int ser) {
        try {
            JSONArray a = new JSONArray(Data.lire("form_med.json", c));
            // Linear scan on sfh_ser; null when no form has that id, which callers poll on with
            // jusqua. Malformed JSON fails the test.
            for (int i = 0; i < a.length(); i++) if (a.getJSONObject(i).getInt("sfh_ser") == ser) return a.getJSONObject(i);
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
        return null;
    }

    // ---- J22 ----

    @Test
    public void la_liste_montre_les_formulaires_en_attente_puis_les_envoie() {
        MainActivity main = accueil();
        ListeFormActivity liste = ouvre(en_attente(main, "7102", "13/8 élevée"));
        ListView lv = liste.findViewById(R.id.list_form);
        // Pending rows show TR_FORMS_7 and the patient id; the TR_FORMS_25 label also appears on a
        // row for the same patient once the list has loaded.
        String attente = "   7102  ( " + liste.getString(R.string.TR_FORMS_7) + " ID 7102 )";
        String incomplet = "   7102  ( " + liste.getString(R.string.TR_FORMS_25) + " )";
        Attente.jusqua(() -> lignes(lv).stream().anyMatch(l -> l.endsWith(incomplet)));
        // The pending form must be listed first.
        assertTrue(lignes(lv).get(0).endsWith(attente));
        // Row count kept to check that sending replaces the pending row instead of adding one.
        int nb = lignes(lv).size();

        shadowOf(liste).clickMenuItem(R.id.menu_synchro);
        // The sync menu asks for confirmation first; the positive button starts sending.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Once sent, the form's row ends with just the patient id; form_nt.json must be an empty
        // JSON array and form_med.json must hold the submitted tension text.
        Attente.jusqua(() -> lignes(lv).stream().anyMatch(l -> l.endsWith("   7102")));
        assertEquals("[]", Data.lire("form_nt.json", liste));
        assertTrue(Data.lire("form_med.json", liste).contains("13/8 élevée"));
        assertEquals(nb, lignes(lv).size());
        assertFalse(lignes(lv).stream().anyMatch(l -> l.endsWith(attente)));
    }

    @Test
    public void sans_reseau_ou_refuse_le_formulaire_reste_en_attente() {
        MainActivity main = accueil();
        ListeFormActivity liste = ouvre(en_attente(main, "7103", "12/7"));
        ListView lv = liste.findViewById(R.id.list_form);
        // More than one row means the pending form and the synced server forms are both listed.
        Attente.jusqua(() -> lignes(lv).size() > 1);
        // Pending data saved to prove that failed syncs leave it untouched.
        String attente = Data.lire("form_nt.json", liste);

        reseau(false);
        shadowOf(liste).clickMenuItem(R.id.menu_synchro);
        // Offline, the sync menu shows TR_FORMS_10 at once, without a confirmation step.
        assertEquals(liste.getString(R.string.TR_FORMS_10), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // Tapping the last row while offline shows TR_FORMS_8.
        shadowOf(lv).performItemClick(lignes(lv).size() - 1);
        assertEquals(liste.getString(R.string.TR_FORMS_8), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        reseau(true);
        // A wrong stored password makes the server refuse the sync; the dialog must show
        // TR_FORMS_14 and form_nt.json must be unchanged.
        liste.getSharedPreferences("prefs_cnx", Context.MODE_PRIVATE).edit().putString("mdp", "faux").commit();
        shadowOf(liste).clickMenuItem(R.id.menu_synchro);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Attente.jusqua(() -> liste.getString(R.string.TR_FORMS_14).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        assertEquals(attente, Data.lire("form_nt.json", liste));
    }

    // ---- J23 ----

    @Test
    public void un_patient_connu_ouvre_un_formulaire_du_type_choisi() throws Exception {
        MainActivity main = accueil();
        ListeFormActivity liste = ouvre(Attente.bouton(main, R.string.TR_BTN_FORMS));
        shadowOf(liste).clickMenuItem(R.id.menu_ajout);
        // The add menu opens the types list; row 1 is the type whose id turns out to be 2, as the
        // loaded URL below shows.
        ListeFormTypeActivity types = ouvre(shadowOf(liste).getNextStartedActivity());
        ListView lv = types.findViewById(R.id.list_form);
        assertEquals("Suivi post-opératoire", lignes(lv).get(1));
        shadowOf(lv).performItemClick(1);
        FormPatActivity pat = ouvre(shadowOf(types).getNextStartedActivity());

        // Manual entry: checking a known id shows tv_pat_exist and fills the name from the server.
        pat.findViewById(R.id.bt_pat_manuel).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ((TextView) d.findViewById(R.id.et_pat_id)).setText("7001");
        d.findViewById(R.id.b_verif).performClick();
        Attente.jusqua(() -> d.findViewById(R.id.tv_pat_exist).getVisibility() == View.VISIBLE);
        assertEquals("DURAND", ((TextView) d.findViewById(R.id.et_pat_nom)).getText().toString());
        d.findViewById(R.id.b_valid).performClick();

        FormulairesActivity f = ouvre(shadowOf(pat).getNextStartedActivity());
        int id = id_form(f);
        // The online page's URL carries the new server id and the chosen type 2.
        assertTrue(shadowOf(page(f)).getLastLoadedUrl().startsWith("https://cn.server.example/form/3/biom.php?id_form=" + id + "&form_type=2"));
        // Opening the list again syncs form_med.json; the new form must name patient 7001 with
        // sfh_sfo_p 2.
        ListeFormActivity apres = ouvre(new Intent(main, ListeFormActivity.class));
        Attente.jusqua(() -> form_serveur(apres, id) != null);
        assertEquals("7001", form_serveur(apres, id).getString("sfh_pat"));
        assertEquals(2, form_serveur(apres, id).getInt("sfh_sfo_p"));
    }

    @Test
    public void un_patient_inconnu_est_cree_puis_reconnu() throws Exception {
        MainActivity main = accueil();
        FormPatActivity pat = ouvre(new Intent(main, FormPatActivity.class).putExtra("formtype", 1));
        pat.findViewById(R.id.bt_pat_manuel).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        // an id too long for a patient's is refused
        ((TextView) d.findViewById(R.id.et_pat_id)).setText("99999999999");
        d.findViewById(R.id.b_verif).performClick();
        // The too-long id yields an error dialog with TR_FORMS_5, and the loading dialog must
        // already be closed.
        Attente.dialogue(pat, R.string.TR_ERREUR);
        assertEquals(pat.getString(R.string.TR_FORMS_5), Attente.message_dialogue());
        assertFalse(pat.charge_dial.isShowing());

        ((TextView) d.findViewById(R.id.et_pat_id)).setText("8101");
        d.findViewById(R.id.b_verif).performClick();
        // An unknown id shows tv_pat_unknown; filling name, first name and birth date then
        // validating creates the patient and closes the dialog.
        Attente.jusqua(() -> d.findViewById(R.id.tv_pat_unknown).getVisibility() == View.VISIBLE);
        ((TextView) d.findViewById(R.id.et_pat_nom)).setText("NOUVEAU");
        ((TextView) d.findViewById(R.id.et_pat_pnom)).setText("Paul");
        ((TextView) d.findViewById(R.id.et_pat_dn)).setText("12/05/1985");
        d.findViewById(R.id.b_valid).performClick();
        Attente.jusqua(() -> !d.isShowing());

        FormulairesActivity f = ouvre(shadowOf(pat).getNextStartedActivity());
        int id = id_form(f);
        ListeFormActivity liste = ouvre(new Intent(main, ListeFormActivity.class));
        Attente.jusqua(() -> form_serveur(liste, id) != null);
        // The server form created for the new patient carries its id.
        assertEquals("8101", form_serveur(liste, id).getString("sfh_pat"));

        pat.findViewById(R.id.bt_pat_manuel).performClick();
        Dialog d2 = ShadowDialog.getLatestDialog();
        ((TextView) d2.findViewById(R.id.et_pat_id)).setText("8101");
        // A second check of the same id now finds the patient just created, with the name given.
        d2.findViewById(R.id.b_verif).performClick();
        Attente.jusqua(() -> d2.findViewById(R.id.tv_pat_exist).getVisibility() == View.VISIBLE);
        assertEquals("NOUVEAU", ((TextView) d2.findViewById(R.id.et_pat_nom)).getText().toString());
    }

    @Test
    public void un_patient_deja_enregistre_n_est_pas_recree() {
        MainActivity main = accueil();
        FormPatActivity pat = ouvre(new Intent(main, FormPatActivity.class).putExtra("formtype", 1));
        pat.findViewById(R.id.bt_pat_manuel).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ((TextView) d.findViewById(R.id.et_pat_id)).setText("8102");
        d.findViewById(R.id.b_verif).performClick();
        Attente.jusqua(() -> d.findViewById(R.id.tv_pat_unknown).getVisibility() == View.VISIBLE);
        // the id is changed after the check to one the server already has
        ((TextView) d.findViewById(R.id.et_pat_id)).setText("7001");
        d.findViewById(R.id.b_valid).performClick();

        Attente.dialogue(pat, R.string.TR_ERREUR);
        // Validation re-checks the id: one the server has gives TR_FORMS_22, closes the loading
        // dialog and keeps the entry dialog open for correction.
        assertEquals(pat.getString(R.string.TR_FORMS_22), Attente.message_dialogue());
        assertFalse(pat.charge_dial.isShowing());
        assertTrue(d.isShowing());
    }

    @Test
    public void hors_ligne_ou_par_qr_code_le_patient_passe_au_formulaire() {
        // No login is needed here: offline entry and the QR path start the form without asking the
        // server.
        FormPatActivity pat = ouvre(new Intent(RuntimeEnvironment.getApplication(), FormPatActivity.class).putExtra("formtype", 2));

        reseau(false);
        pat.findViewById(R.id.bt_pat_manuel).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ((TextView) d.findViewById(R.id.et_pat_id)).setText("7002");
        // Offline, validating skips any check and starts the form with the typed id as a String
        // extra and the type from FormPatActivity's intent.
        d.findViewById(R.id.b_valid).performClick();
        Intent hors_ligne = shadowOf(pat).getNextStartedActivity();
        assertEquals(FormulairesActivity.class.getName(), hors_ligne.getComponent().getClassName());
        assertEquals("7002", hors_ligne.getStringExtra("pat"));
        assertEquals(2, hors_ligne.getIntExtra("formtype", 0));

        pat.findViewById(R.id.bt_pat_qrcode).performClick();
        QRCodeReaderActivity lecteur = ouvre(shadowOf(pat).getNextStartedActivity());
        // The reader is fed a JSON QR text with a "pat" key; the form it starts carries that id
        // and still type 2.
        lecteur.handleResult(new Result("{\"pat\":\"7001\"}", null, null, BarcodeFormat.QR_CODE));
        Intent qr = shadowOf(lecteur).getNextStartedActivity();
        assertEquals(FormulairesActivity.class.getName(), qr.getComponent().getClassName());
        assertEquals("7001", qr.getStringExtra("pat"));
        assertEquals(2, qr.getIntExtra("formtype", 0));
    }

    // ---- J24 ----

    @Test
    public void un_formulaire_s_ouvre_en_ligne_et_se_remplit_hors_ligne() throws Exception {
        MainActivity main = accueil();
        Intent form = new Intent(main, FormulairesActivity.class).putExtra("pat", "7002").putExtra("formtype", 1);
        FormulairesActivity en_ligne = ouvre(form);
        int id = id_form(en_ligne);
        // Online, the form loads the server page for the new id and type 1, with nothing else in
        // the URL.
        assertEquals("https://cn.server.example/form/3/biom.php?id_form=" + id + "&form_type=1", shadowOf(page(en_ligne)).getLastLoadedUrl());
        Attente.jusqua(() -> Data.existe("biom_form_en.php", main) && Data.existe("biom_form_zh.php", main));
        // The zh copy must hold this text, which is checked again after the language switch below.
        assertTrue(Data.lire("biom_form_zh.php", main).contains("患者编号"));

        reseau(false);
        FormulairesActivity f = ouvre(form);
        // Offline, the stored en copy is loaded as page data instead of a URL.
        assertEquals(Data.lire("biom_form_en.php", main), shadowOf(page(f)).getLastLoadData().data);
        page_chargee(f);
        // After load, the activity passes the patient to the page through a javascript: URL
        // calling aj_pat.
        assertEquals("javascript:aj_pat(\"7002\");", shadowOf(page(f)).getLastLoadedUrl());
        app(f).submit(String.format(PAGE, "7002", "11/7"));

        // The first pending form gets sfh_ser 0, sfh_pat as a number, sfh_transmis false, and the
        // page's JSON kept as sfh_content.
        JSONObject nt = new JSONArray(Data.lire("form_nt.json", f)).getJSONObject(0);
        assertEquals(0, nt.getInt("sfh_ser"));
        assertEquals(7002, nt.getInt("sfh_pat"));
        assertFalse(nt.getBoolean("sfh_transmis"));
        assertEquals("11/7", nt.getJSONObject("sfh_content").getJSONObject("tension").getString("valeur"));
        // Submitting finishes the form and starts the forms list.
        assertTrue(f.isFinishing());
        assertEquals(ListeFormActivity.class.getName(), shadowOf(f).getNextStartedActivity().getComponent().getClassName());

        // the network is there but the server does not answer (its name is not found): the offline copy is filled
        reseau(true);
        // sans_serveur runs the block while the server name cannot be resolved; fin_des_taches
        // lets the failed online attempt finish before the loaded data is checked.
        Attente.sans_serveur(() -> {
            FormulairesActivity sans_serveur = ouvre(form);
            Attente.fin_des_taches();
            assertEquals(Data.lire("biom_form_en.php", main), shadowOf(page(sans_serveur)).getLastLoadData().data);
        });
    }

    @Test
    public void les_appels_de_la_page_suivent_leurs_regles() throws Exception {
        MainActivity main = accueil();
        en_attente(main, "7104", "10/6");
        ListeFormActivity liste = ouvre(en_attente(main, "7105", "10/6"));
        JSONArray nt = new JSONArray(Data.lire("form_nt.json", main));
        // Each new pending form takes the next sfh_ser: the second one, for 7105, gets 1.
        assertEquals(1, nt.getJSONObject(1).getInt("sfh_ser"));

        // a pending form reopens offline with its saved data; saving it again updates it in place
        ListView lv = liste.findViewById(R.id.list_form);
        // Clicks the row ending with "ID 7104 )", the pending form saved first.
        shadowOf(lv).performItemClick(lignes(lv).indexOf(lignes(lv).stream().filter(l -> l.endsWith("ID 7104 )")).findFirst().get()));
        FormulairesActivity f = ouvre(shadowOf(liste).getNextStartedActivity());
        page_chargee(f);
        // A reopened pending form gets aj_emet with the saved emet value ("12" in PAGE) after
        // load, rather than aj_pat.
        assertEquals("javascript:aj_emet('12')", shadowOf(page(f)).getLastLoadedUrl());
        // id_form 0 equals the sfh_ser of 7104's pending form, so it is updated in place: still
        // two entries, tension now 14/9.
        app(f).submit(String.format(PAGE, "7104", "14/9").replace("\"valeur\":-1", "\"valeur\":0"));
        nt = new JSONArray(Data.lire("form_nt.json", main));
        assertEquals(2, nt.length());
        assertEquals("14/9", nt.getJSONObject(0).getJSONObject("sfh_content").getJSONObject("tension").getString("valeur"));

        // a form opened online, with the server's id, saved offline: a new pending form, the others untouched
        app(f).submit(String.format(PAGE, "7106", "9/5").replace("\"valeur\":-1", "\"valeur\":555"));
        nt = new JSONArray(Data.lire("form_nt.json", main));
        // 555 matches no pending sfh_ser, so a third entry is added with the next number, 2, and
        // the first keeps 14/9.
        assertEquals(3, nt.length());
        assertEquals("14/9", nt.getJSONObject(0).getJSONObject("sfh_content").getJSONObject("tension").getString("valeur"));
        assertEquals(2, nt.getJSONObject(2).getInt("sfh_ser"));
        assertEquals(7106, nt.getJSONObject(2).getInt("sfh_pat"));

        // change_lang reloads the chosen language's copy with the form's data; getFileContents reads assets only
        app(f).change_lang(3, "1");
        // The language reload runs on the main looper, which is idled before the page data is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(page(f)).getLastLoadData().data.contains("患者编号"));
        // A file absent from the assets gives an empty string, not an exception.
        assertEquals("", app(f).getFileContents("absent.js"));
        // back finishes the form and starts the forms list, as submit does.
        app(f).back();
        assertTrue(f.isFinishing());
        assertEquals(ListeFormActivity.class.getName(), shadowOf(f).getNextStartedActivity().getComponent().getClassName());
    }
}
