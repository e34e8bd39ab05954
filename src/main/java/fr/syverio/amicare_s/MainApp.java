/*
 * Sets up crash reporting and multidex when the base context is attached, keeps a static handle to
 * the application, and starts or stops ChatService on request.
 */
package fr.syverio.amicare_s;

import android.content.Context;
import android.content.Intent;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

import tools.ChatService;

/**
 * SILENT mode sends crash reports to formUri without showing anything to the user.
 */
@ReportsCrashes(
    formUri = "https://crash-reports.example/exceptions/catch",
    mode = ReportingInteractionMode.SILENT)
public class MainApp extends MultiDexApplication {

    private static MainApp mInstance;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);

        // initialize ACRA
        ACRA.init(this);

        MultiDex.install(this);

        // Set at attach time, so getInstance returns null only before the application is attached.
        mInstance = this;
    }

    public static synchronized MainApp getInstance() {
        return mInstance;
    }

    public void startChatService() {
        Intent i = new Intent(getBaseContext(), ChatService.class);
        startService(i);
    }

    public void stopChatService() {
        Intent i = new Intent(getBaseContext(), ChatService.class);
        stopService(i);
    }

}
