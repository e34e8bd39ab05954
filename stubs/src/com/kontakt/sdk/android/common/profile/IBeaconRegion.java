/*
 * Stand-in for the Kontakt.io SDK's iBeacon region, which no registry serves. LitPatActivity
 * receives it in onIBeaconDiscovered and reads nothing from it.
 */
package com.kontakt.sdk.android.common.profile;

public interface IBeaconRegion {
}
