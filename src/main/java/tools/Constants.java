/*
 * Process-wide configuration: app identity values, server host and chat socket URLs, preference
 * and file names, date patterns, web-service path templates and small code values shared across
 * the app. Most entries are constants, but HOST and CHAT_URL are mutable statics that choix_pays
 * or fixe_pays rewrite; anything reading them before either call gets the defaults declared here.
 * choix_pays picks the region from the SIM country and stores it in preferences, and fixe_pays
 * later restores that stored choice. The TLS members expose the platform's default trust managers
 * and hostname verifier.
 */
package tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class Constants {

    public static boolean DEMO = false;

    //numéro de l'appli
    public static int NUM_APP = 1;
    public static String APP = "AmiCare S Android";
    public static final String NOM_APP = "AmiCareS";
    public static String NOM_BIN = "AmiCareS.apk";
    public static String def_mail_pat = "contact@mail.example";
    public static String def_tel_pat = "0100000000";


    //KONTAKT
    public static final String KEY_API_KONTAKT = "YOUR_KONTAKT_API_KEY";

    public final static String CHANNEL_ID = "1111";
    public final static String CHANNEL_NAME = "AmiCare";


    public static final String HOST_FR = "https://fr.server.example";
    public static final String HOST_ZH = "https://cn.server.example";

    /**
     * Default host until fixe_url replaces it with HOST_FR or HOST_ZH.
     */
    public static String HOST = "https://www.server.example";

    public static final String CHAT_FR = "wss://fr.server.example/ws";
    public static final String CHAT_ZH = "wss://cn.server.example/ws";

    /**
     * Kept in step with HOST by fixe_url; it keeps its previous value when fixe_url gets a URL
     * other than the two region hosts.
     */
    public static String CHAT_URL = "wss://www.server.example/ws";


    //Codes pays appel réseaux
    public static final int CODE_FRA = 1;
    /**
     * CODE_FRA and this value are what choix_pays stores under the "serveur" key of PREFS_CNX;
     * fixe_pays treats any stored value other than this one as France, and uses this one when
     * nothing is stored.
     */
    public static final int CODE_CHINA = 0;

    public static final String PREFS_VER = "prefs_ver";
    public static final String PREFS_DATA = "pref_data";
    public static final String PREFS_CNX = "prefs_cnx";
    public static final String REP_IMG_MED = "/images/";
    public static final String REP_DOC = "/images/doc_pat/";
    public static final String TYPE_MED = "M";
    public static final String TYPE_BRANC = "B";

    //valeurs d'affichage dates
    public static final String FORMAT_DATE_1 = "MM/dd/yyyy";
    /**
     * Long display form produced by Format.format_isodatetime.
     */
    public static final String FORMAT_DATE_AFF_1 = "EEEE dd MMM yyyy HH:mm";
    /**
     * 24-hour patterns used by Format.format_datechat for non-Chinese languages: time only for
     * today, day, month and time otherwise.
     */
    public static final String FORMAT_DATE_AFF_2 = "HH:mm";
    public static final String FORMAT_DATE_AFF_3 = "dd MMM HH:mm";
    /**
     * 12-hour patterns with an am/pm marker, used by Format.format_datechat for Chinese.
     */
    public static final String FORMAT_DATE_AFF_5 = "hh:mm aa";
    public static final String FORMAT_DATE_AFF_6 = "dd MMM hh:mm aa";
    public static final String FORMAT_DATE_AFF_4 = "dd/MM HH:mm";
    /**
     * Compact form with no separators or zone, parsed in the device's default zone wherever it is
     * used here; a time of 14:30:00 appears as "T143000" after the date digits.
     */
    public static final String FORMAT_DATE_ISODATETIME = "yyyyMMdd'T'HHmmss";

    //NOMS FICHIERS CHAINES MEMORISATION

    public static final String FILE_HOSP_INFOS = "med_hosp.json";
    public static final String FILE_CHAT_CNX = "chat_cnx.json";
    /**
     * Takes an int through String.format, e.g. 12 gives chat_dial_12.json.
     */
    public static final String FILE_CHAT_MSG = "chat_dial_%d.json";
    public static final String FILE_CHAT_DIAL = "chat_dial.json";

    public static final String FILE_MED_MSG = "pat_messages.json";

    // les médecins
    public static final String FILE_MED_ANNUAIRE = "med_annuaire.json";// annuaire médecins
    public static final String FILE_FORM_MED = "form_med.json";
    /**
     * Read by AgdMockEventResource as a top-level JSON array of events.
     */
    public static final String FILE_EVENT_MED = "events_med.json";// liste des events med
    public static final String FILE_MED_DOC = "med_documents.json";// liste des documents
    /**
     * Read by AgdMockEventResource, which uses its "fiche" object for event colours.
     */
    public static final String FILE_UTIL_INFOS = "util_infos.json";// infos utilisateurs

    /**
     * Read by AgdMockEventResource as an object whose "rdv_conf" array holds confirmed
     * appointments.
     */
    public static final String FILE_RDV_MED = "rdv_med.json";

    // structures
    public static final String FILE_FORM_TYPE = "form_type.json";// liste types formulaires

    public static final String FILE_ALT_INFOS = "alertes_infos.json";// infos sur les alertes


    public static final String FILE_FORM_NT = "form_nt.json";

    public static final String FILE_DATA = "donnees_amicare.json";


    //DEBUT CONSTANTES WEBSERVICES
    //

    public static final String WS_APP_VERSION  = "/services/app/%s/version";

    /**
     * Paths containing %d take an int through String.format, e.g. WS_PAT_FICHE with 42 gives
     * /services/patient/42; WS_APP_VERSION takes a string through %s.
     */
    public static final String WS_PAT_FICHE = "/services/patient/%d";

    public static final String WS_PAT_COMPTE = "/services/patient";
    public static final String WS_PAT_DET = "/services/patient/fiche/%d";
    public static final String WS_SYNC_DATA_GEN = "/services/sync";
    public static final String WS_SYNC_MED_INFOS = "/services/sync/medecin/infos";
    public static final String WS_SYNC_MSG = "/services/sync/medecin/messages";
    public static final String WS_SYNC_ANNU_MED = "/services/sync/medecin/annuaire";
    public static final String WS_SYNC_FORM_MED = "/services/sync/medecin/form";
    public static final String WS_SYNC_RDV_MED = "/services/sync/medecin/rdv";
    public static final String WS_SYNC_EVENT_MED = "/services/sync/medecin/events";
    public static final String WS_SYNC_DOC = "/services/sync/medecin/documents";
    public static final String WS_SYNC_FORM_TYPE = "/services/sync/formulaires/types";
    public static final String WS_SYNC_ALT_INFOS = "/services/sync/alertes/types";
    public static final String WS_SYNC_UTIL_INFOS = "/services/sync/util/infos";
    public static final String WS_HOSP_INFOS = "/services/medecins/%d/hopitaux";



    public static final String WS_LIT_PAT = "/services/patient/lit";

    public static final String WS_BRACELET_PAT = "/services/patient/bracelet";



    public static final String WS_USER_RECUPMDP = "/patient/post_form/recup_mdp_med.php";

    public static final String WS_REGISTER_GCM = "/services/mobile/compte";

    public static final String WS_PAT_SIH = "/services/patient/fiche/ihm/%d";
    // Formulaires
    public static final String WS_BASE_FORM = "/services/formulaires/%d";

    public static final String WS_FORM_TRANSM = "/services/formulaires/transmission";
    // Alertes
    public static final String WS_ALERTE = "/services/alertes";

    // RDV confirmés
    public static final String WS_RDV_ANN = "/services/rdv/%d/medecin/annule";
    // RDV traités
    public static final String WS_RDV_ARCH = "/services/rdv/%d/medecin/archive";
    // Documents
    public static final String WS_DOC_ARCH = "/services/documents/%d";
    public static final String WS_DOC_LU = "/services/documents/%d/lu";
    //Init
    public static final String WS_UTIL_CONNEC = "/services/util/connexion";
    // Photo medecin
    public static final String WS_MED_PHOTO = "/services/medecin/%d/photo";
    // Chat user infos
    public static final String WS_CHAT_INFO_UT = "/services/tchat/info/utilisateur";
    // Chat force file
    public static final String WS_CHAT_FICHIER = "/services/tchat/%d/fichier";
    // Chat force contact
    public static final String WS_FORCE_CHAT = "/services/tchat/contact/force";
    // Beacon détecte
    public static final String WS_BEACON_DETECTE = "/services/beacon/detecte";
    // Checkin
    public static final String WS_USER_CHECKIN = "/services/medecin/checkin";
    //FIN CONSTANTES WEBSERVICES
    //

    public static final int SENS_DESC = 0;
    public static final int SENS_ASC = 1;
    // Compléments messagerie
    public static final String TYPE_MARK_MSG = "M"; // message à marquer lu
    public static final String TYPE_MARK_DOC = "D"; // document à marquer lu

    // Langages
    public static final int LANG_FR = 1;
    public static final int LANG_EN = 2;
    public static final int LANG_ZH = 3;
    public static final int LANG_JA = 4;
    public static final int LANG_DE = 5;


    //certificats
    public static TrustManager[] trustManagers = defaultTrustManagers();

    /**
     * Captured when the class loads; later calls to HttpsURLConnection.setDefaultHostnameVerifier
     * do not change what hostnameVerifier delegates to.
     */
    private static final HostnameVerifier DEFAULT_HOSTNAME_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

    /**
     * Delegates each check to that captured verifier, so it accepts exactly the hosts the platform
     * default accepted at class load.
     */
    public static HostnameVerifier hostnameVerifier = new HostnameVerifier() {
        @Override
        public boolean verify(String s, SSLSession sslSession) {
            return DEFAULT_HOSTNAME_VERIFIER.verify(s, sslSession);
        }
    };

    /**
     * Initialising the factory with a null KeyStore makes it use the platform's default trusted
     * certificates; the result is built once, for the static trustManagers field.
     */
    private static TrustManager[] defaultTrustManagers() {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            return tmf.getTrustManagers();
        } catch (GeneralSecurityException e) {
            // The failure is rethrown unchecked; during static initialisation this surfaces as
            // ExceptionInInitializerError and leaves Constants unusable.
            throw new IllegalStateException(e);
        }
    }


    /**
     * Picks the region from the SIM's ISO country code: a code containing "fr" or "be" selects the
     * French servers, and anything else, an empty code included, selects the Chinese ones. The
     * choice is saved as "serveur" in PREFS_CNX so that fixe_pays can restore it.
     */
    public static void choix_pays(Context context) {
        // tdm du pays pour préciser langue
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String pays_tdm = manager.getSimCountryIso();

        // On regarde si c'est un numéro FR ou chinois
        SharedPreferences settings = context.getSharedPreferences(PREFS_CNX, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        if (pays_tdm.contains("fr") || pays_tdm.contains("be")) {
            fixe_url(HOST_FR);
            editor.putInt("serveur", CODE_FRA);
        } else {
            fixe_url(HOST_ZH);
            editor.putInt("serveur", CODE_CHINA);
        }
        // apply writes the preference asynchronously; HOST and CHAT_URL are already updated in
        // memory by this point.
        editor.apply();


        Log.i("test", HOST);


    }

    public static void fixe_pays(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_CNX, Context.MODE_PRIVATE);
        // Falls back to CODE_CHINA when no choice is stored, so a device where choix_pays never
        // ran uses the Chinese servers.
        int code_ser = settings.getInt("serveur", CODE_CHINA);
        if (code_ser == CODE_CHINA) {
            fixe_url(HOST_ZH);
        } else {
            fixe_url(HOST_FR);
        }


        Log.i("test", HOST);
    }

    /**
     * Sets HOST and, by exact match against the two region hosts, CHAT_URL; any other URL changes
     * HOST only.
     */
    private static void fixe_url(String url) {

        HOST = url;

        if (url.equals(Constants.HOST_FR)) {
            Constants.CHAT_URL = Constants.CHAT_FR;
        } else {
            if (url.equals(Constants.HOST_ZH)) {
                Constants.CHAT_URL = Constants.CHAT_ZH;
            }
        }
    }
}
