/*
 * Stand-in for the Kontakt.io SDK's connection callback, which no registry serves: called once
 * the scanner is ready (see ProximityManager.connect).
 */
package com.kontakt.sdk.android.ble.connection;

public interface OnServiceReadyListener {

    void onServiceReady();
}
