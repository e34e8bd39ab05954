/*
 * Stand-in for the Kontakt.io SDK's chainable scan configuration, which no registry serves: what
 * ProximityManagerContract.configuration() returns. LitPatActivity sets the three values below;
 * ProximityManager reads the scan period from it.
 */
package com.kontakt.sdk.android.ble.configuration;

import com.kontakt.sdk.android.ble.configuration.scan.ScanMode;

public final class ScanConfiguration {

    private ScanMode scan_mode = ScanMode.LOW_LATENCY;
    private ScanPeriod scan_period = ScanPeriod.create(10000, 0);
    private ActivityCheckConfiguration activity_check = ActivityCheckConfiguration.DEFAULT;

    public ScanConfiguration scanMode(ScanMode scan_mode) {
        this.scan_mode = scan_mode;
        return this;
    }

    public ScanConfiguration scanPeriod(ScanPeriod scan_period) {
        this.scan_period = scan_period;
        return this;
    }

    public ScanConfiguration activityCheckConfiguration(ActivityCheckConfiguration activity_check) {
        this.activity_check = activity_check;
        return this;
    }

    public ScanPeriod getScanPeriod() {
        return scan_period;
    }
}
