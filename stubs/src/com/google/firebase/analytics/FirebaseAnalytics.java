package com.google.firebase.analytics;

import android.content.Context;

/**
 * Stand-in for the Firebase Analytics SDK, which no registry serves: LaunchActivity only calls
 * getInstance(Context) and logs no event, so this is the one shared instance and records nothing.
 */
public final class FirebaseAnalytics {

    private static FirebaseAnalytics instance;

    private FirebaseAnalytics() {
    }

    /** The single instance shared by the whole application. */
    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }
}
