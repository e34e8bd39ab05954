/*
 * Checks the messages screen reached from the home grid while logged in as jmartin. The test
 * follows the intent the messages button produces and waits until the list holds the two messages
 * from the server. It then checks their order, that only the newer one is bold, and the dialog a
 * tap opens.
 */
package fr.syverio.amicare_s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Typeface;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J21 the messages, from the home "messages" button, against stubs/server. */
@RunWith(RobolectricTestRunner.class)
public class MsgListeActivityTest {

    @Test
    public void les_messages_s_affichent_du_plus_recent_les_non_lus_en_gras() {
        Attente.connexion("jmartin", "medecin11");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent intent = Attente.bouton(main, R.string.TR_MESSAGES);
        assertEquals(MsgListeActivity.class.getName(), intent.getComponent().getClassName());
        MsgListeActivity a = Robolectric.buildActivity(MsgListeActivity.class, intent).setup().get();
        ListView lv = a.findViewById(R.id.lv_messages);
        // The list fills after setup has returned, so the test polls until the adapter exists and
        // has exactly two rows; reading earlier would find a null adapter.
        Attente.jusqua(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 2);

        TextView recent = lv.getAdapter().getView(0, null, lv).findViewById(R.id.list_title);
        TextView ancien = lv.getAdapter().getView(1, null, lv).findViewById(R.id.list_title);
        // Each title ends with a newline and then the subject, so endsWith checks only the
        // subject. This assertion passes the whole text as its message, so a failure prints it.
        assertTrue(recent.getText().toString(), recent.getText().toString().endsWith("\nBloc opératoire"));
        assertTrue(ancien.getText().toString().endsWith("\nPlanning"));
        assertEquals(Typeface.BOLD, recent.getTypeface().getStyle());
        // A row whose typeface was never set has a null typeface, which this line counts as normal
        // style.
        assertEquals(Typeface.NORMAL, ancien.getTypeface() == null ? Typeface.NORMAL : ancien.getTypeface().getStyle());

        // a tapped message shows its title and text
        lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
        // Tapping row 0 must open a dialog with that message's subject as title and its text as
        // body.
        assertEquals("Bloc opératoire", Attente.titre_dialogue());
        assertEquals("Salle 3 fermée lundi matin.", Attente.message_dialogue());
    }
}
