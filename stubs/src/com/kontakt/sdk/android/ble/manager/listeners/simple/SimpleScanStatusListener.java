/*
 * Stand-in for the Kontakt.io SDK's no-op scan status listener, which no registry serves: the app
 * overrides what it needs.
 */
package com.kontakt.sdk.android.ble.manager.listeners.simple;

import com.kontakt.sdk.android.ble.manager.listeners.ScanStatusListener;

public class SimpleScanStatusListener implements ScanStatusListener {

    @Override
    public void onScanStart() {
    }

    @Override
    public void onScanStop() {
    }
}
