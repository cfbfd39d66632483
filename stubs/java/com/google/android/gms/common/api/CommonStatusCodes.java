// Stand-in for Google Play services' com.google.android.gms.common.api.CommonStatusCodes, which is not served here: only the members this app calls.
package com.google.android.gms.common.api;

/** Status codes shared by the Google Play services APIs. */
public class CommonStatusCodes {

    /** The operation can succeed once the user resolves a problem (see {@link ResolvableApiException}). */
    public static final int RESOLUTION_REQUIRED = 6;

    protected CommonStatusCodes() {
    }
}
