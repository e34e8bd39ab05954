/*
 * Lets the user take a photo with the device camera, shows it, shrinks it on disk, and uploads it
 * as a multipart HTTPS POST together with the cache received from PID_DonneesActivity. The photo
 * button, or a newly granted camera permission, calls creer_photo to make the target file and
 * starts the camera with a FileProvider URI. onActivityResult then decodes, rotates and displays
 * the picture, and rewrites the file at a tenth of its size. The send button asks for confirmation
 * only once photo_prise is true, and the positive answer runs PhotoTask off the main thread.
 * path_photo, photo_prise and the view size read in onWindowFocusChanged are the state these steps
 * share.
 */
package fr.syverio.amicare_s;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

import tools.Cust_Dial;
import tools.Reseau;

/**
 * Cette page réalise l'interface de prises de photos
 */

public class PID_PhotoActivity extends AppCompatActivity {
    ImageView iv_photo;
    Bundle data;
    private Cust_Dial cust_dial = null;
    /**
     * Absolute path of the file the camera writes to; the same file is shrunk in place and then
     * uploaded.
     */
    String path_photo;
    /**
     * Set only after a successful camera result; the send button refuses to upload while it is
     * false.
     */
    boolean photo_prise = false;

    /**
     * Pixel size of the image view, read on focus changes; it stays 0 until then, which makes
     * onActivityResult fall back to a fixed sample size.
     */
    int cibleW = 0;
    int cibleH = 0;

    /**
     * Request code for the storage permissions; onRequestPermissionsResult acts on code 1 only, so
     * the answer to this request starts nothing.
     */
    private static final int STORAGE_PERM = 3;
    /**
     * Ties onActivityResult to the camera launch; the camera permission request also uses the
     * literal 1, but its answer arrives through a different callback.
     */
    static final int REQUEST_IMAGE_CAPTURE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pid_photo);
        // Set here too: the camera's result may come before the window has focus.
        iv_photo = findViewById(R.id.iv_pid_photo_2);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        data = getIntent().getExtras();
        cust_dial = new Cust_Dial();

        // The storage permissions are asked for up front because the photo file lives under the
        // external storage directory; the answer is not waited for.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    STORAGE_PERM);
        }

        Button bt_photo = findViewById(R.id.bt_photo);
        bt_photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without the camera permission, the request below hands over to
                // onRequestPermissionsResult, which starts the camera itself once the permission
                // is granted, so the user does not have to tap again.
                if(ContextCompat.checkSelfPermission(PID_PhotoActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // Ensure that there's a camera activity to handle the intent
                    if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                        // Create the File where the photo should go
                        File photoFile = creer_photo();
                        // Continue only if the File was successfully created
                        if (photoFile != null) {
                            // getUriForFile looks up the provider by this authority and fails if
                            // none matches or the file lies outside its configured paths; the
                            // camera app writes through this URI rather than the raw path.
                            Uri photoURI = FileProvider.getUriForFile(PID_PhotoActivity.this, getPackageName() + ".provider", photoFile);
                            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                            // With EXTRA_OUTPUT set, the full image goes to the file, which is why
                            // onActivityResult works from path_photo and not from the returned
                            // intent.
                            startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
                        }
                    }
                }
                else
                {
                    String[] perms ={Manifest.permission.CAMERA};
                    ActivityCompat.requestPermissions(PID_PhotoActivity.this, perms, 1);
                }
            }
        });

        Button bt_env = findViewById(R.id.bt_env);
        bt_env.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // photo_prise stays false until a camera result arrives, so this warning covers
                // both no attempt and a cancelled capture.
                if (!photo_prise) {
                    cust_dial.aff_dial(PID_PhotoActivity.this, R.string.TR_PHOTOID_14, R.string.TR_PHOTOID_15, R.string.TR_OK);
                }
                else {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(PID_PhotoActivity.this);
                    alertDialogBuilder.setMessage(getResources().getString(R.string.TR_PHOTOID_16))
                            .setNegativeButton(R.string.TR_NON, choix_dial)
                            .setPositiveButton(R.string.TR_OUI, choix_dial).show();
                }
            }
        });
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults)
    {
        // Only the camera request made with code 1 is handled; a refusal, or an empty result array
        // from an interrupted request, does nothing.
        if(requestCode == 1) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                // Same launch steps as the photo button, repeated so that a fresh grant goes
                // straight to the camera.
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                    // Create the File where the photo should go
                    File photoFile = creer_photo();
                    // Continue only if the File was successfully created
                    if (photoFile != null) {
                        Uri photoURI = FileProvider.getUriForFile(PID_PhotoActivity.this, getPackageName() + ".provider", photoFile);
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                        startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
                    }
                }
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs on every focus change, so the target size is read again each time, for example when
        // the camera app returns.
        iv_photo = findViewById(R.id.iv_pid_photo_2);

        cibleW = iv_photo.getWidth();
        cibleH = iv_photo.getHeight();
    }

    /**
     * Declared after onCreate but initialised when the instance is built, before onCreate runs, so
     * the dialog buttons get a non-null listener.
     */
    private DialogInterface.OnClickListener choix_dial = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    // Without a network the upload is not started and a message is shown instead.
                    if (Reseau.verif_lan(PID_PhotoActivity.this)) {
                        PhotoTask photoTask = new PhotoTask();
                        // The task needs this activity as the context for its progress dialog, so
                        // it must be set before execute.
                        photoTask.context = PID_PhotoActivity.this;
                        photoTask.execute();
                    }
                    else
                        Toast.makeText(PID_PhotoActivity.this, R.string.TR_PHOTOID_17, Toast.LENGTH_LONG).show();
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    dialog.dismiss();
                    break;
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK) {

            // If the activity was recreated while the camera was open, the field is lost, so the
            // path saved by creer_photo in the PHOTO preferences is used instead.
            if (path_photo == null) path_photo = getSharedPreferences("PHOTO", Context.MODE_PRIVATE).getString("path_photo", "");

            // Get the dimensions of the bitmap
            BitmapFactory.Options bmOptions = new BitmapFactory.Options();
            // This first pass only reads the image size into outWidth and outHeight, without
            // allocating pixels.
            bmOptions.inJustDecodeBounds = true;

            BitmapFactory.decodeFile(path_photo, bmOptions);

            int photoW = bmOptions.outWidth;
            int photoH = bmOptions.outHeight;

            // Determine how much to scale down the image
            int scaleFactor;
            if (cibleW != 0 && cibleH != 0) {
                // Taking the smaller ratio keeps the decoded image at least as large as the view:
                // a 4000 x 3000 photo and a 1000 x 600 view give min(4, 5) = 4, about 1000 x 750.
                // Integer division yields 0 when the view is larger than the photo, and the
                // decoder treats that like 1.
                scaleFactor = Math.min(photoW / cibleW, photoH / cibleH);
            } else {
                // Used before the view size is known; the decoder rounds a sample size down to a
                // power of two, so 3 acts as 2.
                scaleFactor = 3;
            }

            // Decode the image file into a Bitmap sized to fill the view
            bmOptions.inJustDecodeBounds = false;
            bmOptions.inSampleSize = scaleFactor;
            // From Android 5.0 on, this flag is ignored.
            bmOptions.inPurgeable = true;

            Bitmap bitmap = BitmapFactory.decodeFile(path_photo, bmOptions);

            try {
                ExifInterface exif = new ExifInterface(path_photo);
                // A missing orientation tag reads as 0, which, like every value other than the two
                // checked below, leaves the bitmap unturned.
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
                Matrix matrix = new Matrix();

                int rotation = 0;
                if (orientation == ExifInterface.ORIENTATION_ROTATE_90)
                    rotation = 90;

                if (orientation == ExifInterface.ORIENTATION_ROTATE_270)
                    rotation = 270;

                if (rotation != 0) {
                    matrix.postRotate(rotation);
                    // Rotating builds a new bitmap with width and height swapped, so both the view
                    // and the scaled copy below get the upright image.
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                }

            } catch (IOException e) {
                e.printStackTrace();
            }

            iv_photo.setImageBitmap(bitmap);

            // Each side is cut to a tenth of the displayed bitmap, so 1000 x 750 becomes 100 x 75.
            Bitmap bitmap_cache = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / 10, bitmap.getHeight() / 10, false); //Ajustéau cache

            try {
                // The camera's file is overwritten in place with this JPEG at quality 50, and this
                // smaller file is what PhotoTask later reads from path_photo; if the write fails,
                // photo_prise is still set below.
                FileOutputStream foStream = new FileOutputStream(path_photo);
                bitmap_cache.compress(Bitmap.CompressFormat.JPEG, 50, foStream);
                foStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // From now on the send button opens the confirmation dialog instead of the warning.
            photo_prise = true;
        }
    }

    public File creer_photo() {
        try {
            // The prefix carries the capture time to the second; createTempFile adds a unique part
            // between prefix and ".jpg", so two photos in the same second get different names.
            String imageFileName = "JPEG_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.FRANCE).format(new Date());
            // This local holds the directory and hides the field of the same name, which is why
            // the field is set through this below.
            String path_photo = Environment.getExternalStorageDirectory().getAbsolutePath() + "/photos/";
            File storageDir = new File(path_photo);
            // The result is ignored; if the directory cannot be made, createTempFile throws, the
            // method returns null and no camera is started.
            storageDir.mkdirs();
            File photo = File.createTempFile(
                    imageFileName,  /* prefix */
                    ".jpg",         /* suffix */
                    storageDir      /* directory */
            );
            // Keep the path, also in the preferences, for when the camera returns
            this.path_photo = photo.getAbsolutePath();
            Log.i("PATH PHOTO", this.path_photo);
            SharedPreferences preferences = getSharedPreferences("PHOTO", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("path_photo", this.path_photo);
            // apply writes to disk in the background, but the in-memory value is already visible
            // to the later read in onActivityResult.
            editor.apply();

            return photo;
        }
        catch(IOException i_exc) {
            i_exc.printStackTrace();
        }
        return null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // If MainActivity is already in the back stack, CLEAR_TOP removes the activities above it
        // instead of stacking a new copy.
        if (id == R.id.menu_accueil) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setClass(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return true;
        }

        // The Up arrow enabled in onCreate just closes this screen.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs the upload on a background thread between showing and dismissing a progress dialog; the
     * URL parameters are unused, and the target comes from the cache.
     */
    class PhotoTask extends AsyncTask<URL, Integer, String> {
        private Context context;
        private ProgressDialog prog_dial;

        @Override
        protected void onPreExecute() {
            // Indeterminate and not cancelable, so the user cannot dismiss it during the upload;
            // the send button is also disabled until onPostExecute.
            prog_dial = ProgressDialog.show(context, "", getResources().getString(R.string.TR_PHOTOID_18), true, false);
            Button bt_env = findViewById(R.id.bt_env);
            bt_env.setEnabled(false);
        }

        @Override
        protected String doInBackground(URL... params) {
            HttpsURLConnection httpsUrlConnection;
            List<String> reponse = new ArrayList<>();
            try {
                // The cache extra is the JSON string passed on by PID_DonneesActivity; its "url"
                // is the upload target.
                JSONObject cache = new JSONObject(data.getString("cache"));
                URL url = new URL(cache.getString("url"));

                // The boundary varies with the time in milliseconds. It goes in the Content-Type
                // header and opens each part, and the same value with a trailing "--" closes the
                // body.
                String boundary = "===" + System.currentTimeMillis() + "===";
                httpsUrlConnection = (HttpsURLConnection) url.openConnection();
                httpsUrlConnection.setUseCaches(false);
                httpsUrlConnection.setDoInput(true);
                httpsUrlConnection.setDoOutput(true);
                httpsUrlConnection.setRequestMethod("POST");
                httpsUrlConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

                OutputStream httpsOS = httpsUrlConnection.getOutputStream();

                // Text parts go through this UTF-8 writer, while the file bytes are written
                // straight to httpsOS below.
                PrintWriter printWriter = new PrintWriter(new OutputStreamWriter(httpsOS, StandardCharsets.UTF_8));

                String fileName = "PHIDDTY";
                printWriter.append("--").append(boundary).append("\r\n");
                printWriter.append("Content-Disposition: form-data; name=\"PHIDDTY\"; filename=\"").append(fileName).append("\"").append("\r\n");
                printWriter.append("Content-Type: image/jpeg").append("\r\n");
                printWriter.append("Content-Transfer-Encoding: binary").append("\r\n");
                printWriter.append("\r\n");
                // Flushing here pushes the part headers onto the stream before the raw image
                // bytes; without it, the buffered headers would land after the image.
                printWriter.flush();

                InputStream inputStream=new FileInputStream(new File(path_photo));

                byte[] buffer = new byte[4096];
                int bytesRead = -1;
                // Copies the file in 4096-byte chunks until read returns -1, so the photo is
                // streamed rather than loaded whole.
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    httpsOS.write(buffer, 0, bytesRead);
                }
                httpsOS.flush();
                inputStream.close();

                // The CRLF ends the file part before the next boundary line.
                printWriter.append("\r\n");
                printWriter.flush();

                Iterator<String> iterator = cache.keys();
                /* Process to add the form data*/
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    // Every other cache key, such as sw, ver, id and the fields tagged 'c',
                    // becomes its own text part; url and id_cam are not sent.
                    if (!key.equals("url") && !key.equals("id_cam")) {
                        String val = cache.getString(key);
                        printWriter.append("--").append(boundary).append("\r\n");
                        printWriter.append("Content-Disposition: form-data; name=\"").append(key).append("\"").append("\r\n");
                        printWriter.append("Content-Type: text/plain").append("\r\n");
                        printWriter.append("Content-Transfer-Encoding: binary").append("\r\n");
                        printWriter.append("\r\n");
                        printWriter.append(val);
                        printWriter.append("\r\n");
                        printWriter.flush();
                    }
                }

                // Closing the writer also closes the connection's output stream, so the body is
                // complete before the response is read.
                printWriter.append("--").append(boundary).append("--").append("\r\n");
                printWriter.close();

                // Get server response
                int responseCode = httpsUrlConnection.getResponseCode();
                // Any status other than 200 becomes an IOException, so it takes the same "" return
                // as a network or JSON failure.
                if (responseCode == HttpsURLConnection.HTTP_OK) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(httpsUrlConnection.getInputStream()));

                    String line;
                    while ((line = in.readLine()) != null) {
                        reponse.add(line);
                    }
                    in.close();
                } else {
                    throw new IOException("Server returned non-OK status: " + responseCode);
                }
                httpsUrlConnection.disconnect();
            } catch (IOException | JSONException e) {
                e.printStackTrace();
                return "";
            }
            // The list's toString wraps the lines in brackets, so even a 200 reply with no body
            // yields "[]", which onPostExecute treats as success.
            return reponse.toString();
        }

        @Override
        protected void onPostExecute(String s) {
            // Runs on the main thread, so the dialog and the button can be touched here.
            prog_dial.dismiss();
            Button bt_env = findViewById(R.id.bt_env);
            bt_env.setEnabled(true);

            // "" is a failed upload: the screen stays, so that the photo can be sent again.
            if (s.isEmpty()) {
                Toast.makeText(PID_PhotoActivity.this, R.string.TR_PHOTOID_19, Toast.LENGTH_LONG).show();
                return;
            }

            // Created on the main thread, so the Handler posts there; on success the screen stays
            // visible for three seconds before closing.
            Handler handler = new Handler();
            final Runnable r = new Runnable()
            {
                public void run()
                {
                    finish();
                }
            };
            handler.postDelayed(r, 3000);
        }
    }
}
