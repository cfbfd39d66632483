// Stand-in for Google Play services' com.google.android.gms.common.ConnectionResult, which is not served here: only the members this app calls.
package com.google.android.gms.common;

/** Why a GoogleApiClient could not connect. The stand-in's client always connects, so none is ever made by it. */
public final class ConnectionResult {

    private final int mErrorCode;

    public ConnectionResult(int errorCode) {
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
