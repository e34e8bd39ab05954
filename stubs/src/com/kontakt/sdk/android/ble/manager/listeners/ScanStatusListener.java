/*
 * Stand-in for the Kontakt.io SDK's scan status listener, which no registry serves: the two
 * callbacks LitPatActivity overrides.
 */
package com.kontakt.sdk.android.ble.manager.listeners;

public interface ScanStatusListener {

    void onScanStart();

    void onScanStop();
}
