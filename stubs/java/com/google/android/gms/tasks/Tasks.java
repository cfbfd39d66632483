// Stand-in for Google Play services' com.google.android.gms.tasks.Tasks, which is not served here: only the members this app calls.
package com.google.android.gms.tasks;

/** Makes completed {@link Task}s. */
public final class Tasks {

    private Tasks() {
    }

    /** A task that has succeeded with the given result. */
    public static <TResult> Task<TResult> forResult(TResult result) {
        return new Task<TResult>(result, null);
    }

    /** A task that has failed with the given exception. */
    public static <TResult> Task<TResult> forException(Exception e) {
        if (e == null) {
            throw new NullPointerException("Exception must not be null");
        }
        return new Task<TResult>(null, e);
    }
}
