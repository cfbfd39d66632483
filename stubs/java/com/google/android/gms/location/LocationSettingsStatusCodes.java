// Stand-in for Google Play services' com.google.android.gms.location.LocationSettingsStatusCodes, which is not served here: only the members this app calls.
package com.google.android.gms.location;

import com.google.android.gms.common.api.CommonStatusCodes;

/** Status codes of the location settings check. */
public final class LocationSettingsStatusCodes extends CommonStatusCodes {

    /** The settings are not met and cannot be changed from the app. */
    public static final int SETTINGS_CHANGE_UNAVAILABLE = 8502;

    private LocationSettingsStatusCodes() {
    }
}
