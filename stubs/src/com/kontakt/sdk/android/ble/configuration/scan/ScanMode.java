/*
 * Stand-in for the Kontakt.io SDK's scan modes, which no registry serves: only the mode
 * LitPatActivity asks for.
 */
package com.kontakt.sdk.android.ble.configuration.scan;

public enum ScanMode {
    LOW_LATENCY
}
