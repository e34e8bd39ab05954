package fr.syverio.amicare_s;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import tools.Constants;
import tools.Version;

/**
 * Receives FCM token refreshes and incoming messages; messages are only logged, never displayed.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        Log.d(Constants.APP, "Refreshed token");

        Log.d("AmiCare", "Refreshed token");

        //préférence des données du compte
        SharedPreferences prefs_cnx = getSharedPreferences("prefs_cnx",  Context.MODE_PRIVATE);
        SharedPreferences.Editor editPrefs = prefs_cnx.edit();

        //réinitialisation de l'état de téléchargement
        editPrefs.putBoolean("fcm_token_env",false);
        // fcm_token_env goes back to false together with the new token, marking the token as not
        // yet sent.
        editPrefs.putString("fcm_token",token);
        // apply writes to disk in the background, but the reads below already see the new values.
        editPrefs.apply();

        //téléchargement de l'identifiant de connexion
        int id_connexion = prefs_cnx.getInt("id_compte",0);

        //si le compte est identifié
        if (id_connexion !=0){
            //envoi du token sur le serveur
            sendRegistrationToServer(token);
        }
    }

    //envoi du numéro de registration FCM au serveur
    private void sendRegistrationToServer (String regid) {
        final Version.RegisterTask appelTask = new Version.RegisterTask();

        //récupération de la préférence avec les données du compte
        SharedPreferences prefs_cnx  =  getSharedPreferences("prefs_cnx",  Context.MODE_PRIVATE);

        //création des donnés à envoyer au serveur
        appelTask.type_op = "A";
        appelTask.regid = regid;
        appelTask.type = "M";
        // ref is 0 when no account id has been saved.
        appelTask.ref = prefs_cnx.getInt("id_compte",0);

        //appelle la méthode asynchrone ayant créé l'instance
        appelTask.execute();

    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(Constants.APP, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(Constants.APP, "Message data payload: " + remoteMessage.getData());
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d(Constants.APP, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }
}
