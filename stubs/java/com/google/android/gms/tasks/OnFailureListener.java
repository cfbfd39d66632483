// Stand-in for Google Play services' com.google.android.gms.tasks.OnFailureListener, which is not served here: only the members this app calls.
package com.google.android.gms.tasks;

import android.support.annotation.NonNull;

/** Called with the exception when a {@link Task} fails. */
public interface OnFailureListener {
    void onFailure(@NonNull Exception e);
}
