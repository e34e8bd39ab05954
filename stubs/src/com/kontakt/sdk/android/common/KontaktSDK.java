/*
 * Stand-in for the Kontakt.io Android SDK entry point, which no registry serves: written from its
 * one caller, LitPatActivity. It keeps the API key and the logging settings it is given; the
 * stand-in scanner (ProximityManager) needs neither.
 */
package com.kontakt.sdk.android.common;

import com.kontakt.sdk.android.common.log.LogLevel;

import java.util.EnumSet;

public final class KontaktSDK {

    private static KontaktSDK instance;

    private final String api_key;
    private boolean debug_logging = false;
    private final EnumSet<LogLevel> log_levels = EnumSet.noneOf(LogLevel.class);

    private KontaktSDK(String api_key) {
        this.api_key = api_key;
    }

    /** Sets up the SDK with the given API key and returns it for the chained settings. */
    public static synchronized KontaktSDK initialize(String api_key) {
        instance = new KontaktSDK(api_key);
        return instance;
    }

    public KontaktSDK setDebugLoggingEnabled(boolean enabled) {
        debug_logging = enabled;
        return this;
    }

    public KontaktSDK setLogLevelEnabled(LogLevel level, boolean enabled) {
        if (enabled) log_levels.add(level);
        else log_levels.remove(level);
        return this;
    }
}
