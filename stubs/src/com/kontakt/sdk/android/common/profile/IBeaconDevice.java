/*
 * Stand-in for the Kontakt.io SDK's iBeacon device, which no registry serves: the getters
 * LitPatActivity reads. A test implements it to describe a beacon it hands to the app's
 * IBeaconListener (see ProximityManager).
 */
package com.kontakt.sdk.android.common.profile;

public interface IBeaconDevice {

    String getUniqueId();

    String getName();

    /** Estimated distance in metres. */
    double getDistance();
}
