package fr.syverio.amicare_s;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import tools.Constants;

/** Waits for the app's background work (AsyncTasks, WAMP) against stubs/server, and reads its dialogs. */
final class Attente {

    private Attente() {
    }

    /** Runs the main looper until the condition holds, for at most 20 s. */
    static void jusqua(BooleanSupplier condition) {
        long fin = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > fin) fail("condition non remplie en 20 s");
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The home grid's cells, label -> cell (icon, label, then the markers). */
    static Map<String, ViewGroup> grille(Activity main) {
        Map<String, ViewGroup> g = new LinkedHashMap<>();
        for (int l : new int[]{R.id.ll_line_1, R.id.ll_line_2, R.id.ll_line_3}) {
            ViewGroup ligne = main.findViewById(l);
            for (int i = 0; i < ligne.getChildCount(); i++) {
                ViewGroup c = (ViewGroup) ligne.getChildAt(i);
                if (c.getChildCount() > 1) g.put(((TextView) c.getChildAt(1)).getText().toString(), c);
            }
        }
        return g;
    }

    /** Taps the home grid's button labelled texte, and returns the intent it starts. */
    static Intent bouton(Activity main, int texte) {
        ViewGroup c = grille(main).get(main.getString(texte));
        if (c == null) fail("pas de bouton " + main.getString(texte));
        c.getChildAt(0).performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    /** Title of the last Cust_Dial dialog shown, or null. */
    static String titre_dialogue() {
        return texte_dialogue(R.id.dialog_title);
    }

    /** Message of the last Cust_Dial dialog shown, or null (a progress dialog has none). */
    static String message_dialogue() {
        return texte_dialogue(R.id.dialog_message);
    }

    private static String texte_dialogue(int id) {
        Dialog d = ShadowDialog.getLatestDialog();
        TextView tv = d == null ? null : (TextView) d.findViewById(id);
        return tv == null ? null : tv.getText().toString();
    }

    /** Waits until the last Cust_Dial dialog has the title of resid. */
    static void dialogue(Activity activity, int resid) {
        String attendu = activity.getString(resid);
        jusqua(() -> attendu.equals(titre_dialogue()));
    }

    /** FileProvider keeps the roots it read in a static map: drops those of an earlier test's storage. */
    static void oublier_racines_fileprovider() throws ReflectiveOperationException {
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
    }

    /** A step of a test, which may throw. */
    interface Etape {
        void run() throws Exception;
    }

    /** Runs etape with no server to reach (its name is not found, as without network), then puts the address back. */
    static void sans_serveur(Etape etape) throws Exception {
        String hote = Constants.HOST;
        Constants.HOST = "https://hors-ligne.example";
        try {
            etape.run();
        } finally {
            Constants.HOST = hote;
        }
    }

    /**
     * Lets the AsyncTasks under way end (their answers reach the main looper). Seen idle twice,
     * 50 ms apart: a task just taken from the queue is not counted active yet.
     */
    static void fin_des_taches() {
        ThreadPoolExecutor p = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        for (int i = 0; i < 2; i++) {
            jusqua(() -> p.getActiveCount() == 0 && p.getQueue().isEmpty());
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Logs in through LaunchActivity's form, as a user does, and returns its prefs_cnx. An earlier
     * test's tasks end first, so that none answers (a 401 logs out) into this test.
     */
    static SharedPreferences connexion(String identifiant, String mdp) {
        fin_des_taches();
        LaunchActivity launch = org.robolectric.Robolectric.buildActivity(LaunchActivity.class).setup().get();
        ((TextView) launch.findViewById(R.id.et_connec_id)).setText(identifiant);
        ((TextView) launch.findViewById(R.id.et_connec_mdp)).setText(mdp);
        launch.findViewById(R.id.btn_connec).performClick();
        jusqua(launch::isFinishing);
        return RuntimeEnvironment.getApplication().getSharedPreferences("prefs_cnx", Context.MODE_PRIVATE);
    }
}
