/*
 * Stand-in for the Kontakt.io SDK's beacon activity check settings, which no registry serves:
 * LitPatActivity only passes DEFAULT to the configuration, and the stand-in scanner, which never
 * reports a beacon as lost, reads nothing from it.
 */
package com.kontakt.sdk.android.ble.configuration;

public final class ActivityCheckConfiguration {

    public static final ActivityCheckConfiguration DEFAULT = new ActivityCheckConfiguration();

    private ActivityCheckConfiguration() {
    }
}
