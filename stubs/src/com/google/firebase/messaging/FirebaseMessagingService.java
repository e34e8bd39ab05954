package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for the Firebase Cloud Messaging SDK's service, which no registry serves: written from
 * its one caller, fr.syverio.amicare_s.MyFirebaseMessagingService.
 * A push service delivers nothing by itself: a test builds the service (e.g. with
 * Robolectric.setupService) and calls onNewToken(token) or onMessageReceived(new RemoteMessage(...))
 * on it.
 */
public class FirebaseMessagingService extends Service {

    /** Called when a new registration token is issued. Does nothing unless overridden. */
    public void onNewToken(String token) {
    }

    /** Called when a message arrives. Does nothing unless overridden. */
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
