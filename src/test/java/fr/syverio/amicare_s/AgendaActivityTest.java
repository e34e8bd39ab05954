/*
 * Robolectric tests that open the agenda from the home screen's appointments button and check what
 * its day view shows. The agenda helper logs in, waits until the synced files exist and starts
 * AgendaActivity from the intent that the button produced. choisit sets a day through the
 * toolbar's date picker, contenu reads the shown day through the DayView's content description,
 * and geste sends synthetic touch sequences to swipe between days or tap an event. The second test
 * switches the default time zone to UTC+9 and restores it afterwards.
 */
package fr.syverio.amicare_s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ViewSwitcher;

import androidx.appcompat.widget.Toolbar;

import com.google.code.yadview.DayView;
import com.google.code.yadview.DayViewResources;
import com.google.code.yadview.Event;

import java.util.List;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import tools.AgdMockEventResource;
import tools.Data;

/** J16 the agenda, from the home "rdv" button, against stubs/server. */
@RunWith(RobolectricTestRunner.class)
public class AgendaActivityTest {

    /** Logs in as jmartin, waits for the agenda's files, taps the home "rdv" button. */
    private static AgendaActivity agenda() {
        Attente.connexion("jmartin", "medecin11");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The agenda reads these three files, so the test polls until all of them exist before
        // opening it.
        Attente.jusqua(() -> Data.existe("rdv_med.json", main) && Data.existe("events_med.json", main) && Data.existe("util_infos.json", main));
        Intent intent = Attente.bouton(main, R.string.TR_BTN_RDV);
        assertEquals(AgendaActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(AgendaActivity.class, intent).setup().get();
    }

    /** Picks the day in the date picker of the menu. */
    private static void choisit(AgendaActivity agenda, int annee, int mois, int jour) {
        Toolbar tb = agenda.findViewById(R.id.toolbar);
        // The calendar menu item may be added after setup, so the test waits for it before acting
        // on it.
        Attente.jusqua(() -> tb.getMenu().findItem(R.id.menu_calendar) != null);
        tb.getMenu().performIdentifierAction(R.id.menu_calendar, 0);
        // Months are zero-based, so (2027, 0, 11) is 11 January 2027; the picker is taken as the
        // latest dialog shown.
        DatePickerDialog dp = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dp.updateDate(annee, mois, jour);
        dp.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
    }

    private static DayView jour(AgendaActivity a) {
        return (DayView) ((ViewSwitcher) a.findViewById(R.id.view_switcher)).getCurrentView();
    }

    private static String contenu(AgendaActivity a) {
        CharSequence cd = jour(a).getContentDescription();
        // A null description becomes "", so the contains checks fail or keep polling instead of
        // throwing.
        return cd == null ? "" : cd.toString();
    }

    /** A gesture through dispatchTouchEvent: x goes through the given points, 10 ms apart. */
    private static void geste(View v, float y, float... x) {
        long t0 = SystemClock.uptimeMillis();
        for (int i = 0; i < x.length; i++) {
            // The first point is DOWN, the last is UP and any in between are MOVE; with exactly
            // two points the gesture is a tap.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == x.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Every event shares downTime t0; point i is stamped t0 + 10·i ms, so four points span
            // 30 ms.
            MotionEvent e = MotionEvent.obtain(t0, t0 + 10 * i, action, x[i], y, 0);
            v.dispatchTouchEvent(e);
            e.recycle();
        }
    }

    @Test
    public void l_agenda_montre_le_jour_choisi_change_de_jour_et_ouvre_un_rdv() throws Exception {
        AgendaActivity agenda = agenda();

        choisit(agenda, 2027, 0, 11);
        Attente.jusqua(() -> contenu(agenda).contains("09:00 DURAND M."));
        assertTrue(contenu(agenda).contains("13:00 DURAND M. Pose de prothèse"));
        assertTrue(((android.widget.TextView) agenda.findViewById(R.id.rs_date_curr)).getText().toString().contains("11"));
        // the day's load logs no patient's name
        assertFalse(ShadowLog.getLogs().stream().anyMatch(l -> (l.tag.equals("test") || l.tag.equals("tt")) && l.msg.contains("DURAND")));

        DayView v = jour(agenda);
        // The finger moves 240 px to the left, from 300 to 60; the wait after it expects the day
        // that holds the meeting and none of the first day's appointments.
        geste(v, 200, 300, 200, 100, 60);
        Attente.jusqua(() -> contenu(agenda).contains("08:00 Réunion de service"));
        assertFalse(contenu(agenda).contains("DURAND"));
        // The mirror swipe, 60 to 300, must bring back the first day.
        geste(v, 200, 60, 160, 260, 300);
        Attente.jusqua(() -> contenu(agenda).contains("09:00 DURAND M."));

        DayViewResources res = new DayViewResources(agenda);
        // The y of 09:00: each minute is (hourHeight + hourGap)/60 px, so 540 minutes give
        // 9·(h+g); for example h=50 and g=1 give 459, plus 5 px into the block, minus the view's
        // scroll.
        float y = 9 * 60 * (res.getHourHeight() + res.getHourGap()) / 60f + 5 - v.getScrollY();
        float x = res.getHoursMargin() + 10;
        // Two points at the same spot make a tap just right of the hour column.
        geste(v, y, x, x);
        Intent details = shadowOf(agenda).getNextStartedActivity();
        assertEquals(DetailsRDVActivity.class.getName(), details.getComponent().getClassName());
        // The tapped 09:00 appointment is passed as JSON, and its rvc_ser must be 601.
        assertEquals(601, new JSONObject(details.getStringExtra("rdv")).getInt("rvc_ser"));
    }

    @Test
    public void un_rdv_tot_le_matin_reste_sur_son_jour_hors_de_l_heure_utc() {
        // The default zone is saved and restored in finally, so the later tests run in their usual
        // zone even if this one fails.
        TimeZone avant = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        try {
            AgendaActivity agenda = agenda();
            choisit(agenda, 2027, 0, 12);
            Attente.jusqua(() -> contenu(agenda).contains("08:00 Réunion de service"));
            choisit(agenda, 2027, 0, 11);
            Attente.jusqua(() -> contenu(agenda).contains("09:00 DURAND M."));
            // The meeting on the 12th must not leak into the 11th, even though in UTC it falls on
            // the 11th.
            assertFalse(contenu(agenda).contains("Réunion"));

            // the events come sorted by their start (Jan 12 08:00 is still Jan 11 in UTC)
            List<Event> ev = new AgdMockEventResource(agenda).get(0, 0, null);
            // Each start is compared as day·1440 + minutes; for example day 10 at 480 minutes
            // gives 14880. The long keeps the product from overflowing, and the title becomes the
            // failure message.
            for (int i = 1; i < ev.size(); i++)
                assertTrue(ev.get(i).getTitle(), ev.get(i - 1).getStartDay() * 1440L + ev.get(i - 1).getStartTime()
                        <= ev.get(i).getStartDay() * 1440L + ev.get(i).getStartTime());
        } finally {
            TimeZone.setDefault(avant);
        }
    }
}
