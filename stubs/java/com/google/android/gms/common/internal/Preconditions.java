// Stand-in for Google Play services' com.google.android.gms.common.internal.Preconditions, which is not served here: only the members this app calls.
package com.google.android.gms.common.internal;

/** Argument checks. */
public final class Preconditions {

    private Preconditions() {
    }

    /** Returns the reference, or throws NullPointerException if it is null. */
    public static <T> T checkNotNull(T reference) {
        if (reference == null) {
            throw new NullPointerException("null reference");
        }
        return reference;
    }
}
