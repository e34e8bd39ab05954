/*
 * Stand-in for the Kontakt.io SDK's log levels, which no registry serves: only the level
 * LitPatActivity enables.
 */
package com.kontakt.sdk.android.common.log;

public enum LogLevel {
    DEBUG
}
