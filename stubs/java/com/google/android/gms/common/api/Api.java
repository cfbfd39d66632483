// Stand-in for Google Play services' com.google.android.gms.common.api.Api, which is not served here: only the members this app calls.
package com.google.android.gms.common.api;

/** Names an API that a GoogleApiClient is built with. */
public final class Api {

    private final String mName;

    public Api(String name) {
        mName = name;
    }

    @Override
    public String toString() {
        return mName;
    }
}
