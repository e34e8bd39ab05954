/*
 * Static helpers used across the app: a network check, date formatting by device language, POST
 * body building, and reading login state from the private "prefs_cnx" preferences. Several methods
 * share the keys of that file: identifiant, mdp, id_compte, id_util and serveur. deconnexion ties
 * them together by deleting the cached user JSON files through vide_user, removing the login keys
 * and restarting LaunchActivity. It also reads the rotation angle from a photo's EXIF data and
 * applies it to a bitmap, and checks Google Play services.
 */
package tools;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import androidx.exifinterface.media.ExifInterface;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import fr.syverio.amicare_s.LaunchActivity;
import fr.syverio.amicare_s.R;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Misc {

    // vérifie que le réseau (WIFI ou data) est disponible
    public static boolean verifie_reseau(Activity activity) {
        // getActiveNetworkInfo returns null when no network is active, hence the null test before
        // isConnected.
        ConnectivityManager connMgr = (ConnectivityManager) activity.getSystemService(Activity.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
    }

    // formate une date en fonction de la locale
    public static String format_date_1(String date) {
        String s_date = "";
        // The input must be month/day/year with a four-digit year; the full-style output adds the
        // weekday and month name in the chosen locale.
        SimpleDateFormat sdf_iso = new SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH);
        try {
            Date date1 = sdf_iso.parse(date);
            // Chinese, Japanese and German each force their own locale; every other value, French
            // and English included, uses the device default locale.
            switch (recup_lang()) {
                default:
                    s_date = SimpleDateFormat.getDateInstance(DateFormat.FULL).format(date1);
                    break;
                case Constants.LANG_ZH:
                    s_date = SimpleDateFormat.getDateInstance(DateFormat.FULL, Locale.CHINA).format(date1);
                    break;
                case Constants.LANG_JA:
                    s_date = SimpleDateFormat.getDateInstance(DateFormat.FULL, Locale.JAPAN).format(date1);
                    break;
                case Constants.LANG_DE:
                    s_date = SimpleDateFormat.getDateInstance(DateFormat.FULL, Locale.GERMANY).format(date1);
                    break;
            }
        } catch (ParseException e) {

            // A string that does not match the pattern leaves s_date empty, so callers get ""
            // rather than an exception.
            e.printStackTrace();
        }
        return s_date;
    }

    public static String format_date_2(String date) {
        String s_date = "";
        // The input must be "yyyy-MM-dd HH:mm:ss", seconds included. A time of 14:05 comes out as
        // "14:05" in the day/month form and as "02:05" plus the AM/PM marker of the default locale
        // in the month/day form.
        SimpleDateFormat sdf_iso = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        SimpleDateFormat sdf_fr = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());
        SimpleDateFormat sdf_us = new SimpleDateFormat("MM/dd/yyyy hh:mm a", Locale.getDefault());

        try {
            Date date1 = sdf_iso.parse(date);
            // French and any unlisted value give the 24-hour day/month/year form; English,
            // Chinese, Japanese and German give the 12-hour month/day/year form.
            switch (recup_lang()) {
                case Constants.LANG_FR:
                default:
                    s_date = sdf_fr.format(date1);
                    break;
                case Constants.LANG_EN:
                case Constants.LANG_ZH:
                case Constants.LANG_JA:
                case Constants.LANG_DE:
                    s_date = sdf_us.format(date1);
                    break;
            }
        } catch (ParseException e) {

            // A parse failure returns "", as in format_date_1.
            e.printStackTrace();
        }
        return s_date;
    }

    // récupère la langue de la locale du téléphone
    public static int recup_lang() {
        int iLangue;
        // Only the language code is switched on; any code not listed falls back to LANG_FR.
        String lang = Locale.getDefault().getLanguage();

        switch (lang) {
            case "zh":
            case "zh_CN":
                iLangue = Constants.LANG_ZH;
                break;
            case "ja":
            case "ja_JP":
                iLangue = Constants.LANG_JA;
                break;
            case "de":
            case "de_DE":
                iLangue = Constants.LANG_DE;
                break;
            case "en":
            case "en_US":
            case "en_GB":
                iLangue = Constants.LANG_EN;
                break;
            default:
                iLangue = Constants.LANG_FR;
        }
        return iLangue;
    }

    // prep_post_param convertit un ContentValues en StringBuilder au format des paramètres POST
    public static StringBuilder prep_post_param(ContentValues values) {
        // Each key after the first gets a leading "&", tracked by i. For example, {nom="a b",
        // spe=3} gives "nom=a+b&spe=3", in whatever order keySet yields.
        StringBuilder postData = new StringBuilder();
        int i = 0;
        // Déballe les éléments d'un ContentValue et les insère dans un StringBuilder
        for (String key : values.keySet()) {
            try {
                if (i != 0) {
                    postData.append("&");
                }
                // These three keys are appended as integers without encoding; every other value is
                // URL-encoded as UTF-8, so spaces become "+".
                if (key.equals("spe") || key.equals("id_dossier") || key.equals("id_interface")) {
                    postData.append(key);
                    postData.append("=");
                    postData.append(values.getAsInteger(key));
                } else {
                    postData.append(key);
                    postData.append("=");
                    postData.append(URLEncoder.encode(values.getAsString(key), "UTF-8"));
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            i++;
        }
        return postData;
    }

    // vérifie à quel serveur l'utilisateur s'est connecté
    public static boolean est_chine(Context context) {
        boolean est_chine = false;
        SharedPreferences sp_cnx = context.getSharedPreferences("prefs_cnx", Context.MODE_PRIVATE);
        // The server falls back to CODE_FRA when nothing is stored, so only an explicitly saved
        // CODE_CHINA gives true.
        int serv = sp_cnx.getInt("serveur", Constants.CODE_FRA);
        if (serv == Constants.CODE_CHINA) {
            est_chine = true;
        }
        return est_chine;
    }

    public static boolean est_connect(Context context) {
        boolean est_connect = false;
        SharedPreferences sp_cnx = context.getSharedPreferences("prefs_cnx", Context.MODE_PRIVATE);
        // The user counts as logged in only when a non-zero account id, a login and a password are
        // all stored; deconnexion removes these keys.
        int id_cpt = sp_cnx.getInt("id_compte", 0);
        String idt = sp_cnx.getString("identifiant", null);
        String mdp = sp_cnx.getString("mdp", null);
        if (id_cpt != 0 && idt != null && mdp != null) {
            est_connect = true;
        }
        return est_connect;
    }

    public static boolean est_https() {
        URL host;
        Boolean isHttps = false;
        try {
            // A malformed Constants.HOST prints the stack trace and yields false, as does any
            // scheme other than "https".
            host = new URL(Constants.HOST);
            Log.i("??", Constants.HOST);
            if ("https".equals(host.getProtocol())) {
                isHttps = true;
            }
        } catch (MalformedURLException e) {

            e.printStackTrace();
        }
        return isHttps;
    }

    public static boolean est_portrait(Context context) {
        boolean est_portrait = true;
        // Every orientation except landscape, including undefined, is reported as portrait.
        int orientation = context.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            est_portrait = false;
        }

        return est_portrait;
    }

    public static boolean est_tablette(Context context) {
        boolean est_tablette = false;
        // The value comes from a boolean resource, so it follows the resource qualifiers that
        // match the device configuration.
        if (context.getResources().getBoolean(R.bool.est_tablette)) {
            est_tablette = true;
        }

        return est_tablette;
    }

    public static void vide_user(Context context) {
        Data.supprime("util_infos.json", context);
        Data.supprime("rdv_med.json", context);
        Data.supprime("chat_dial.json", context);
        // The pattern matches numbered files such as "chat_dial_12.json" but not "chat_dial.json",
        // which is deleted on its own above.
        for (String f : context.fileList()) if (f.matches("chat_dial_\\d+\\.json")) Data.supprime(f, context);
        Data.supprime("med_hosp.json", context);
        Data.supprime("events_med.json", context);
        Data.supprime("med_annuaire.json", context);
        Data.supprime("donnees_amicare.json", context);
        Data.supprime("med_documents.json", context);
        Data.supprime("pat_messages.json", context);
        Data.supprime("chat_cnx.json", context);
    }

    public static Integer recup_id_med(Context context) {
        SharedPreferences sp_cnx = context.getSharedPreferences("prefs_cnx", Context.MODE_PRIVATE);
        // Returns 0 when no user id has been stored.
        return sp_cnx.getInt("id_util", 0);
    }

    // renvoie une chaine de la forme "identifiant:mot_de_passe"
    public static String recup_userpass(Context context) {
        String userpass;
        SharedPreferences sp_cnx = context.getSharedPreferences("prefs_cnx", Context.MODE_PRIVATE);
        // A missing login or password becomes an empty part, so ":" is returned when neither is
        // stored.
        userpass = sp_cnx.getString("identifiant", "") + ":" + sp_cnx.getString("mdp", "");

        return userpass;
    }

    // déconnexion
    public static void deconnexion(Context context) {
        SharedPreferences sp_cnx = context.getSharedPreferences("prefs_cnx", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed_cnx = sp_cnx.edit();
        // Cached files are deleted before the login keys are removed; apply writes the preferences
        // asynchronously.
        vide_user(context);
        ed_cnx.remove("identifiant");
        ed_cnx.remove("id_compte");
        ed_cnx.remove("id_util");
        ed_cnx.remove("type");
        ed_cnx.remove("mdp");
        ed_cnx.remove("fcm_token_env");
        ed_cnx.apply();
        Intent intent = new Intent(context, LaunchActivity.class);
        // CLEAR_TASK together with NEW_TASK drops the existing activity stack, so Back cannot
        // return to logged-in screens, and NEW_TASK lets a non-Activity context start the
        // activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    // récupère l'angle de rotation d'une photo d'après ses données EXIF
    public static float recup_orient(String pic_path) {
        // Only the 90, 180 and 270 rotation tags map to an angle; normal, undefined, flipped or
        // transposed tags, and an unreadable file, give 0.
        float angle = 0;
        try {
            ExifInterface exif = new ExifInterface(pic_path);
            int orient = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
            Log.i(Constants.APP, "Orientation: " + orient);

            switch (orient) {

                case ExifInterface.ORIENTATION_ROTATE_90:
                    angle = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    angle = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    angle = 270;
                    break;
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        return angle;
    }

    public static Bitmap rotation_img(Bitmap img_source, float angle) {
        Matrix matrix = new Matrix();
        // For 90 or 270 degrees, width and height swap in the new bitmap; filtering is enabled for
        // smoother pixels.
        matrix.postRotate(angle);
        img_source = Bitmap.createBitmap(img_source, 0, 0, img_source.getWidth(), img_source.getHeight(), matrix, true);
        return img_source;
    }

    /**
     * Vérifie Google Play services
     */
    private boolean checkPlayServices(Context context, Activity activity) {
        // Returns true only when Play services report SUCCESS. A user-resolvable error shows the
        // system dialog with request code 9000 and returns false; any other error is logged and
        // returns false.
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(context);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(activity, resultCode, 9000).show();
            } else {
                Log.i(Constants.APP, "This device is not supported.");
            }
            return false;
        }
        return true;
    }
}
