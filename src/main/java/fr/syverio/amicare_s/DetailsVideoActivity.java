/*
 * Plays one video named by the "vid_url" and "vid_ser" extras. A non-empty copy at
 * Downloads/<vid_ser>.mp4 is played first; otherwise the URL is streamed with spaces encoded as
 * %20. When the "sauv_vid" preference is on and no copy exists yet, an empty file is created and
 * DownloadTask fills it in the background for later launches. A progress dialog stays up until the
 * player is prepared or fails, and the playback position is carried across instance-state save and
 * restore.
 */
package fr.syverio.amicare_s;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;


public class DetailsVideoActivity extends AppCompatActivity {

    private MediaController mediaControls;
    private VideoView myVideoView;
    /**
     * Milliseconds into the video; 0 on a fresh start, set from saved state in
     * onRestoreInstanceState and used by onPrepared.
     */
    private int position = 0;
    private ProgressDialog progressDialog;
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    private static String[] PERMISSIONS_STORAGE = {
            android.Manifest.permission.READ_EXTERNAL_STORAGE,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_details_video);
        String urlVideo = null;

        Intent intent = getIntent();
        urlVideo = intent.getStringExtra("vid_url");
        // With no "vid_ser" extra the id is 0, so the local copy is looked up as "0.mp4".
        int id_vid=intent.getIntExtra("vid_ser",0);
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (mediaControls == null) {
            mediaControls = new MediaController(this);}
        myVideoView = (VideoView) findViewById(R.id.vv_vid);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading...");
        progressDialog.setCancelable(true);
        progressDialog.show();

        try {
            myVideoView.setMediaController(mediaControls);
            if (prefs.getBoolean("sauv_vid",false)){
                File file=new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),id_vid+".mp4");
                // The length test matters because the file created for a pending download stays
                // empty until the rename, so an unfinished copy is streamed instead.
                if (file.exists() && file.length() > 0){
                    myVideoView.setVideoPath(file.getPath());
                } else {
                    Log.i("test",file.getAbsolutePath());
                    // requestPermissions does not wait for the user's answer, so the lines below
                    // run at once. An exception from createNewFile ends in the catch below, after
                    // the stream URI is already set.
                    verifyStoragePermissions(this);
                    myVideoView.setVideoURI(Uri.parse(urlVideo.replace(" ", "%20")));
                    // The download starts only if this call created the file; it returns false
                    // when the file already exists.
                    if (file.createNewFile()){
                        DownloadTask downloadTask=new DownloadTask();
                        downloadTask.file=file;
                        downloadTask.url=urlVideo;
                        // THREAD_POOL_EXECUTOR runs the download beside other AsyncTasks instead
                        // of queueing it on the default serial executor.
                        downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
            } else {
                // With saving off, an existing copy is still preferred, but none is created.
                File file=new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),id_vid+".mp4");
                if (file.exists() && file.length() > 0){
                    myVideoView.setVideoPath(file.getPath());
                } else {
                    myVideoView.setVideoURI(Uri.parse(urlVideo.replace(" ", "%20")));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        myVideoView.requestFocus();
        // Both branches start playback; the seek is what resumes a restored position, and it is a
        // no-op at 0.
        myVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            // Close the progress bar and play the video
            public void onPrepared(MediaPlayer mp) {
                progressDialog.dismiss();
                myVideoView.seekTo(position);
                if (position == 0) {
                    myVideoView.start();
                } else {
                    myVideoView.start();
                }
            }
        });
        // Returning false leaves VideoView to continue with its own error handling after the
        // dialog is closed.
        myVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                                           @Override
                                           public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
                                               progressDialog.dismiss();
                                               Log.i("test","tets");
                                               return false;
                                           }
                                       });
    }

    /**
     * Only write permission is checked; if it is missing, both read and write are requested under
     * code 1.
     */
    public static void verifyStoragePermissions(Activity activity) {
        // Check if we have write permission
        int permission = ActivityCompat.checkSelfPermission(activity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permission != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(
                    activity,
                    PERMISSIONS_STORAGE,
                    REQUEST_EXTERNAL_STORAGE
            );
        }
    }

    /**
     * The position is stored before pausing so that onRestoreInstanceState can seek back to it.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        // Store current position.
        savedInstanceState.putInt("Position",myVideoView.getCurrentPosition());
        myVideoView.pause();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        // Get saved position.
        position = savedInstanceState.getInt("Position");
        myVideoView.seekTo(position);
        myVideoView.start();
        myVideoView.resume();
    }

    /**
     * Copies the remote file, http or https, into file in 1 KB chunks, through a ".part" file
     * that takes file's name once whole: until then file stays empty and the video is streamed.
     * file and url must be set before executing. On IOException the partial file is deleted, so
     * the next launch streams again instead of playing a truncated copy.
     */
    class DownloadTask extends AsyncTask<URL, Integer, String> {
        File file=null;
        String url=null;

        @Override
        protected String doInBackground(URL... urls) {
            File part = new File(file.getPath() + ".part");
            try {
                HttpURLConnection connection=(HttpURLConnection) new URL(Uri.parse(url.replace(" ", "%20")).toString()).openConnection();
                try (FileOutputStream fos = new FileOutputStream(part); InputStream is = connection.getInputStream()) {
                    byte[] buffer = new byte[1024];
                    int len1 = 0;
                    // read returns -1 at end of stream, which ends the loop.
                    while ((len1 = is.read(buffer)) > 0) {
                        fos.write(buffer, 0, len1);
                    }
                } finally {
                    connection.disconnect();
                }
                if (!part.renameTo(file)) throw new IOException("renameTo " + file);
            } catch (IOException e) {
                e.printStackTrace();
                part.delete();
                // Removing the empty file as well lets createNewFile succeed on the next launch
                // and start a new download.
                if (!file.delete()){
                    e.printStackTrace();
                }

            }
            // The result is unused, since no onPostExecute is overridden.
            return "";
        }

    }


}
