// Stand-in for Google Play services' com.google.android.gms.tasks.OnCompleteListener, which is not served here: only the members this app calls.
package com.google.android.gms.tasks;

import android.support.annotation.NonNull;

/** Called when a {@link Task} completes, whether it succeeded or failed. */
public interface OnCompleteListener<TResult> {
    void onComplete(@NonNull Task<TResult> task);
}
