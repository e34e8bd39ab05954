package com.kontakt.sdk.android.ble.configuration.scan;

/**
 * Stand-in for the Kontakt.io SDK's scan modes, which no registry serves: only the mode
 * LitPatActivity asks for.
 */
public enum ScanMode {
    LOW_LATENCY
}
