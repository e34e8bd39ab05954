/*
 * Builds the settings screen from R.xml.parametres and fills in the parts known only at run time:
 * the language summary, the APK file date, the last synchronisation date, one checkbox per custom
 * button, and a logout entry kept only when connected. Changing the language replaces the default
 * locale and restarts the host activity. Tapping the version entry starts Version.VerifVersionTask
 * with this fragment as delegate. finish_verifVersionResponse then closes the progress dialog and
 * compares the server's version with the installed one.
 */
package fr.syverio.amicare_s;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import controller.BoutonCust;

import java.io.File;
import java.net.URL;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import tools.Cust_Dial;
import tools.Misc;
import tools.Preferences;
import tools.Version;

public class ParamFragment extends PreferenceFragment implements Version.VerifVersionResponse {

    public Cust_Dial c_dial;
    /**
     * Keeps the dialog returned by aff_prog_dial in verif_version so that
     * finish_verifVersionResponse can dismiss it; the callback relies on verif_version having set
     * it.
     */
    public Dialog p_dial;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.parametres);

        c_dial = new Cust_Dial();

        //********** Langue *****************
        final ListPreference p_lang = (ListPreference) findPreference("pref_langue");
        // At start the summary shows the entry label for the stored value, while the change
        // listener later shows the raw value.
        p_lang.setSummary(p_lang.getEntry());
        p_lang.setOnPreferenceChangeListener(p_langues_listener);

        //********** Version de l'APK *****************
        try {
            Preference p_ver = findPreference("pref_syncVersion");

            // The lookup uses a fixed package name; if it fails, the rest of this block is
            // skipped, so the version entry gets neither the date nor its click listener.
            ApplicationInfo info = getActivity().getPackageManager().getApplicationInfo("fr.syverio.amicare_s", 0);
            String SourceDir = info.sourceDir;
            File myFile = new File(SourceDir);
            // The modification time of the installed APK file is what appears as the date in the
            // summary.
            long installed_time = myFile.lastModified();
            Date installd_date = new Date(installed_time);
            p_ver.setSummary(p_ver.getSummary() + " ( " + installd_date.toLocaleString() + " ) ");

            p_ver.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    verif_version();
                    return true;
                }
            });
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        //********** Date dernière synchro *****************
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());

        Preference p_sync = findPreference("pref_syncData");
        // Read from the default shared preferences; if no date was ever stored, the summary from
        // the XML stays.
        if (settings.contains("date_der_synchro")) p_sync.setSummary(settings.getString("date_der_synchro", ""));

        PreferenceScreen p_sync_mod = (PreferenceScreen) findPreference("pref_syncModules");
        Preferences.recup_instance();
        int nb_modules = Preferences.recup_instance().getBtnCust().size();
        // Each custom button gets a checkbox keyed by its nom_pref, so its checked state is saved
        // under that key. The title is the string resource whose name is b.texte, and val_def
        // applies until the user changes it.
        for (int i = 0; i < Preferences.recup_instance().getBtnCust().size(); i ++) {
            BoutonCust b = Preferences.recup_instance().getBtnCust().get(i);
            CheckBoxPreference c_pref = new CheckBoxPreference(getActivity());
            c_pref.setKey(b.nom_pref);

            c_pref.setTitle(getResources().getIdentifier(b.texte, "string", getActivity().getPackageName()));
            c_pref.setDefaultValue(b.val_def);
            p_sync_mod.addPreference(c_pref);
        }

        //********** Préférence de déconnexion *****************
        Preference pref_deco = findPreference("pref_deco");
        // When not connected, the logout entry is removed entirely rather than disabled.
        if (!Misc.est_connect(getActivity())) getPreferenceScreen().removePreference(pref_deco);
        else {
            pref_deco.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // After logging out, the host activity closes, which leaves the settings.
                    Misc.deconnexion(getActivity());
                    getActivity().finish();
                    return true;
                }
            });
        }
    }

    private Preference.OnPreferenceChangeListener p_langues_listener = new Preference.OnPreferenceChangeListener(){
        @Override
        public boolean onPreferenceChange(Preference preference, Object objValue){
            ListPreference alp = (ListPreference) preference;
            String p_lang = objValue.toString();
            // Shows the value as given, not its entry label.
            alp.setSummary(p_lang);

            // Only a real change restarts the screen; picking the current language just updates
            // the summary. For example, with a default locale in "fr", choosing "en" sets an
            // English locale, updates the base context's resources and reopens the activity.
            if (!Locale.getDefault().getLanguage().equals(p_lang)) {
                Configuration config = new Configuration();
                Locale loc = new Locale(p_lang);
                Locale.setDefault(loc);
                config.locale = loc;
                getActivity().getBaseContext().getResources().updateConfiguration(config, null);
                redemarre();
            }
            // Returning true lets the ListPreference store the new value.
            return true;
        }
    };

    private void redemarre() {
        // The same intent reopens the activity before the old one finishes, so the screen is
        // rebuilt with the new resources.
        startActivity(getActivity().getIntent());
        getActivity().finish();
    }

    public void verif_version() {
        // Without a network nothing happens and no progress dialog is shown.
        if (Misc.verifie_reseau(getActivity())) {
            p_dial = c_dial.aff_prog_dial(getActivity(), R.string.TR_PARAM_19);

            Version.VerifVersionTask vvt = new Version.VerifVersionTask();
            vvt.delegate = this;
            vvt.cont = getActivity();

            // On Honeycomb and later the task runs on the thread pool instead of the serial
            // executor, so it does not wait behind other AsyncTasks.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                vvt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new URL[0]);
            else
                vvt.execute(new URL[0]);
        }
    }

    @Override
    public void finish_verifVersionResponse(String reponse) {
        p_dial.dismiss();
        // The dialog is closed first, so it goes away on every outcome; a null, empty or "false"
        // reply ends here with nothing shown.
        if (reponse == null || reponse.isEmpty() || reponse.trim().contentEquals("false")) return;

        try {
            JSONObject obj = new JSONObject(reponse);
            PackageInfo pinfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            // Any difference from the installed versionName counts, not only a newer server
            // version.
            if (!obj.getString("svm_version").equals(pinfo.versionName)) {
                SharedPreferences settings = getActivity().getSharedPreferences("prefs_ver", Context.MODE_PRIVATE);
                // The flag is read from the "prefs_ver" file but not set here; while it is true,
                // no dialog is shown.
                boolean deja_notif = settings.getBoolean("deja_notif", false);

                if (!deja_notif) {
                    Version.VersionDialog vd = new Version.VersionDialog(getActivity(), reponse);
                    vd.setTitle(R.string.TR_VERSION_4);
                    // The dialog is shown only while the activity is not finishing.
                    if (!getActivity().isFinishing()) vd.show();
                }
            }
        } catch (JSONException | PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
