// Stand-in for Google Play services' com.google.android.gms.tasks.OnSuccessListener, which is not served here: only the members this app calls.
package com.google.android.gms.tasks;

/** Called with the result when a {@link Task} succeeds. */
public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
