/*
 * Stand-in for the Kontakt.io SDK's scan period, which no registry serves: an active scanning
 * time and a passive (pause) time, in milliseconds.
 */
package com.kontakt.sdk.android.ble.configuration;

public final class ScanPeriod {

    private final long active_period;
    private final long passive_period;

    private ScanPeriod(long active_period, long passive_period) {
        this.active_period = active_period;
        this.passive_period = passive_period;
    }

    public static ScanPeriod create(long active_period, long passive_period) {
        if (active_period <= 0 || passive_period < 0) {
            throw new IllegalArgumentException("periode de scan invalide");
        }
        return new ScanPeriod(active_period, passive_period);
    }

    public long getActivePeriod() {
        return active_period;
    }

    public long getPassivePeriod() {
        return passive_period;
    }
}
