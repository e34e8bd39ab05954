/*
 * Stand-in for the Kontakt.io SDK's proximity manager (the BLE beacon scanner), which no registry
 * serves: written from its one caller, LitPatActivity.
 *
 * It is a device and finds no beacon by itself. What it does:
 * - connect(listener) posts listener.onServiceReady() on the main Looper;
 * - startScanning() marks the scan as running and calls the scan status listener's onScanStart;
 *   the scan ends by itself after the active time of the configured ScanPeriod (one period, no
 *   repeat), or when stopScanning() is called; either way onScanStop is called once.
 *
 * How a test hands beacons: it reads the activity's private field "proximityManager" (this
 * object) by reflection, then this object's private field "ibeacon_listener" (the listener the
 * app set), and calls its onIBeaconDiscovered(beacon, region) with its own IBeaconDevice and
 * IBeaconRegion implementations, while the scan runs. The private field "scanning" tells whether
 * a scan is running.
 */
package com.kontakt.sdk.android.ble.manager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.kontakt.sdk.android.ble.configuration.ScanConfiguration;
import com.kontakt.sdk.android.ble.connection.OnServiceReadyListener;
import com.kontakt.sdk.android.ble.manager.listeners.IBeaconListener;
import com.kontakt.sdk.android.ble.manager.listeners.ScanStatusListener;

public class ProximityManager implements ProximityManagerContract {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ScanConfiguration configuration = new ScanConfiguration();

    private IBeaconListener ibeacon_listener;
    private ScanStatusListener scan_status_listener;
    private boolean scanning = false;

    private final Runnable fin_periode = new Runnable() {
        @Override
        public void run() {
            arrete_scan();
        }
    };

    /** No scan service is bound, so the context is not needed. */
    public ProximityManager(Context context) {
    }

    @Override
    public void connect(final OnServiceReadyListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onServiceReady();
            }
        });
    }

    @Override
    public ScanConfiguration configuration() {
        return configuration;
    }

    @Override
    public void setIBeaconListener(IBeaconListener listener) {
        ibeacon_listener = listener;
    }

    @Override
    public void setScanStatusListener(ScanStatusListener listener) {
        scan_status_listener = listener;
    }

    @Override
    public void startScanning() {
        if (scanning) return;
        scanning = true;
        if (scan_status_listener != null) scan_status_listener.onScanStart();
        handler.postDelayed(fin_periode, configuration.getScanPeriod().getActivePeriod());
    }

    @Override
    public void stopScanning() {
        arrete_scan();
    }

    private void arrete_scan() {
        handler.removeCallbacks(fin_periode);
        if (! scanning) return;
        scanning = false;
        if (scan_status_listener != null) scan_status_listener.onScanStop();
    }
}
