/*
 * Robolectric tests of the document list reached from the home screen's documents button.
 * documents() logs in, grants storage permissions, builds MainActivity and opens DocListeActivity
 * from the intent its button fires, returning the controller so tests can pause and resume it.
 * lignes reads each row's title and puts a "*" before bold (unread) ones, so tests can check both
 * order and read state. Attente.jusqua polls until background loading has produced the expected
 * rows or dialogs, since the list fills asynchronously.
 */
package fr.syverio.amicare_s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Environment;
import android.webkit.MimeTypeMap;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** J20 the documents, from the home "mes documents" button, against stubs/server. */
@RunWith(RobolectricTestRunner.class)
public class DocListeActivityTest {

    /** Each row's title, with a "*" before it when bold (unread). */
    private static List<String> lignes(ListView lv) {
        List<String> l = new ArrayList<>();
        // The adapter is checked on every pass because the list may have none yet; with a null
        // adapter the result is an empty list rather than an exception.
        for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++) {
            // getView with a null convertView inflates a fresh row, so the title comes from a new
            // view each call, not from what is currently on screen.
            TextView tv = lv.getAdapter().getView(i, null, lv).findViewById(R.id.list_title);
            String t = tv.getText().toString();
            // Only a typeface whose style is exactly BOLD counts; a null typeface, or BOLD_ITALIC,
            // gives no star.
            boolean gras = tv.getTypeface() != null && tv.getTypeface().getStyle() == Typeface.BOLD;
            // Text after the first newline is kept; with no newline indexOf gives -1 and
            // substring(0) keeps it all. E.g. a bold "x\nAnalyse.pdf" gives "*Analyse.pdf".
            l.add((gras ? "*" : "") + t.substring(t.indexOf('\n') + 1));
        }
        return l;
    }

    private static ActivityController<DocListeActivity> documents(String identifiant, String mdp) {
        Attente.connexion(identifiant, mdp);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent intent = Attente.bouton(main, R.string.TR_BTN_DOCS);
        // The list is reached through the home button, not a direct intent, so this checks that
        // the button targets DocListeActivity.
        assertEquals(DocListeActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(DocListeActivity.class, intent).setup();
    }

    @Test
    public void ouvrir_un_document_le_marque_lu_et_le_confie_a_une_visionneuse() throws Exception {
        Attente.oublier_racines_fileprovider();
        // The shadow MimeTypeMap knows no extension until one is added, so without this the viewer
        // intent's type could not be "application/pdf".
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
        ActivityController<DocListeActivity> c = documents("jmartin", "medecin11");
        DocListeActivity a = c.get();
        assertEquals(a.getString(R.string.TR_BTN_DOCS), a.getSupportActionBar().getTitle());
        ListView lv = a.findViewById(R.id.lv_documents);
        Attente.jusqua(() -> lignes(lv).contains("*Analyse.pdf"));
        List<String> l = lignes(lv);
        // Expected order: unread Ordonnance first, and the read Compte-rendu (no star) somewhere
        // after unread Analyse.
        assertTrue(l.toString(), l.indexOf("*Ordonnance.pdf") == 0 && l.indexOf("Compte-rendu.pdf") > l.indexOf("*Analyse.pdf"));

        // Only the position matters here; the clicked view may be null.
        lv.performItemClick(null, l.indexOf("*Analyse.pdf"), 0);
        Intent[] lance = new Intent[1];
        // getNextStartedActivity consumes each intent it returns, so the one that matched is kept
        // in the array for the asserts below.
        Attente.jusqua(() -> (lance[0] = shadowOf(a).getNextStartedActivity()) != null && Intent.ACTION_VIEW.equals(lance[0].getAction()));
        Intent vue = lance[0];
        assertEquals(Intent.ACTION_VIEW, vue.getAction());
        // The document is handed over as a content URI with read permission granted, and its
        // downloaded copy under documents/ in external storage must not be empty.
        assertEquals("content://fr.syverio.amicare_s.provider/documents/Analyse.pdf", vue.getDataString());
        assertEquals("application/pdf", vue.getType());
        assertTrue((vue.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        File f = new File(Environment.getExternalStorageDirectory(), "documents/Analyse.pdf");
        assertTrue(f.length() > 0);

        // Pausing then resuming reloads the list; the row must lose its star, proving that opening
        // it marked it read.
        c.pause().resume();
        Attente.jusqua(() -> lignes(lv).contains("Analyse.pdf"));
    }

    @Test
    public void supprimer_le_dernier_document_vide_la_liste() {
        ActivityController<DocListeActivity> c = documents("hvidal", "medecin14");
        ListView lv = c.get().findViewById(R.id.lv_documents);
        Attente.jusqua(() -> lignes(lv).equals(List.of("Courrier.pdf")));

        // The long-click listener is called directly with a freshly inflated first row; the
        // confirm dialog's positive button then deletes.
        lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getAdapter().getView(0, null, lv), 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Removing the only document leaves the list with no adapter at all, not an empty one.
        Attente.jusqua(() -> lv.getAdapter() == null);
        c.pause().resume();
        // After the resume's reload and every background task have finished, the deleted document
        // must not come back.
        Attente.fin_des_taches();
        assertTrue(lignes(lv).isEmpty());
    }

    @Test
    public void un_document_absent_du_serveur_est_signale() {
        DocListeActivity a = documents("jmartin", "medecin11").get();
        ListView lv = a.findViewById(R.id.lv_documents);
        Attente.jusqua(() -> lignes(lv).contains("Perdu.pdf"));

        lv.performItemClick(null, lignes(lv).indexOf("Perdu.pdf"), 0);
        Attente.jusqua(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        // A listed document the server cannot supply ends in an AlertDialog whose message is
        // TR_DOCS_4.
        assertEquals(a.getString(R.string.TR_DOCS_4), ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }
}
