/*
 * Stand-in for the Kontakt.io SDK's proximity manager contract, which no registry serves: the
 * members LitPatActivity calls. See ProximityManager.
 */
package com.kontakt.sdk.android.ble.manager;

import com.kontakt.sdk.android.ble.configuration.ScanConfiguration;
import com.kontakt.sdk.android.ble.connection.OnServiceReadyListener;
import com.kontakt.sdk.android.ble.manager.listeners.IBeaconListener;
import com.kontakt.sdk.android.ble.manager.listeners.ScanStatusListener;

public interface ProximityManagerContract {

    void connect(OnServiceReadyListener listener);

    ScanConfiguration configuration();

    void setIBeaconListener(IBeaconListener listener);

    void setScanStatusListener(ScanStatusListener listener);

    void startScanning();

    void stopScanning();
}
