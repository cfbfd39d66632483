// Stand-in for Google Play services' com.google.android.gms.common.api.ApiException, which is not served here: only the members this app calls.
package com.google.android.gms.common.api;

/** A failed Google Play services call, with its status code. */
public class ApiException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int mStatusCode;

    public ApiException(int statusCode, String message) {
        super(statusCode + ": " + message);
        mStatusCode = statusCode;
    }

    public int getStatusCode() {
        return mStatusCode;
    }
}
