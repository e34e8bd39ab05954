/*
 * Logged in as cbernard, opens the video list from the home button and checks its rows. It then
 * opens one video in DetailsVideoActivity and checks where the video plays from. Switching
 * sauv_vid on from the menu makes the next opening download a copy into Downloads, and later
 * openings play that file. A last case checks that an address that does not answer leaves no copy
 * behind.
 */
package fr.syverio.amicare_s;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** J25 videos: the list from the home button, playing one, keeping a copy when "sauv_vid" is on; as cbernard. */
@RunWith(RobolectricTestRunner.class)
public class VideosActivityTest {

    /**
     * Each call builds a new DetailsVideoActivity from the intent, so it shows what the activity
     * chooses at creation.
     */
    private static VideoView lecteur(Intent intent) {
        return Robolectric.buildActivity(DetailsVideoActivity.class, intent).setup().get().findViewById(R.id.vv_vid);
    }

    @Test
    public void une_video_se_lit_et_sa_copie_est_gardee_sur_demande() throws Exception {
        Attente.connexion("cbernard", "medecin12");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        VideosActivity videos = Robolectric.buildActivity(VideosActivity.class, Attente.bouton(main, R.string.TR_BTN_VIDEOS)).setup().get();
        ListView lv = videos.findViewById(R.id.list_videos);
        // Ten rows; row 1 is Allen, shown as "free", and row 2 is priced "5 rmb".
        assertEquals(10, lv.getAdapter().getCount());
        assertEquals("Allen", ((TextView) lv.getAdapter().getView(1, null, lv).findViewById(R.id.tv_titre)).getText().toString());
        assertEquals("free", ((TextView) lv.getAdapter().getView(1, null, lv).findViewById(R.id.tv_price)).getText().toString());
        assertEquals("5 rmb", ((TextView) lv.getAdapter().getView(2, null, lv).findViewById(R.id.tv_price)).getText().toString());

        shadowOf(lv).performItemClick(1);
        Intent allen = shadowOf(videos).getNextStartedActivity();
        // The copy is named after the video's serial: Allen's row gives 2.mp4, as vid_ser 99 gives
        // 99.mp4 further down.
        File copie = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "2.mp4");
        // With sauv_vid still off, the video streams from its server address, the space encoded as
        // %20, and no copy exists.
        assertEquals("https://cn.server.example/videos/A%20-%20allen-480p.mp4", shadowOf(lecteur(allen)).getVideoURIString());
        assertFalse(copie.exists());

        // The save menu item asks first; only the positive button sets sauv_vid, which is polled.
        shadowOf(videos).clickMenuItem(R.id.menu_sauv);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Attente.jusqua(() -> PreferenceManager.getDefaultSharedPreferences(videos).getBoolean("sauv_vid", false));
        byte[] serveur = Files.readAllBytes(Paths.get("stubs/server/files/video.mp4"));
        // The first opening after saving is switched on still streams from the server while the
        // copy downloads.
        assertEquals("https://cn.server.example/videos/A%20-%20allen-480p.mp4", shadowOf(lecteur(allen)).getVideoURIString());
        // The copy is complete once its length equals the served file's; only then are the bytes
        // compared.
        Attente.jusqua(() -> copie.length() == serveur.length);
        assertArrayEquals(serveur, Files.readAllBytes(copie.toPath()));

        VideoView local = lecteur(allen);
        // Once the copy is there, the player uses its path and no URI.
        assertEquals(copie.getPath(), shadowOf(local).getVideoPath());
        assertNull(shadowOf(local).getVideoURIString());

        // a video at an http address that does not answer: no empty copy is left, the next opening downloads again
        lecteur(new Intent(videos, DetailsVideoActivity.class).putExtra("vid_url", "http://cn.server.example/videos/v.mp4").putExtra("vid_ser", 99));
        // The unreachable http address is given serial 99. Once the tasks are done, no 99.mp4 may
        // be left, so the next opening starts the download again.
        Attente.fin_des_taches();
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "99.mp4").exists());
    }
}
