package tools;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network checks before a call to the server.
 */
public class Reseau {

    // vérifie que le réseau (WIFI ou data) est disponible
    public static boolean verif_co(Activity activity) {
        return Misc.verifie_reseau(activity);
    }

    // vérifie que le réseau actif est un réseau local (WIFI ou ETHERNET)
    public static boolean verif_lan(Activity activity) {
        ConnectivityManager connMgr = (ConnectivityManager) activity.getSystemService(Activity.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected()
                && (networkInfo.getType() == ConnectivityManager.TYPE_WIFI
                || networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET));
    }
}
