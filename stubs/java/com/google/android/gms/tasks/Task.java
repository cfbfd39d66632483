// Stand-in for Google Play services' com.google.android.gms.tasks.Task, which is not served here: only the members this app calls.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

/**
 * The outcome of an asynchronous operation. The stand-in's operations finish at once, so every task is
 * already complete (see {@link Tasks}); listeners added to it are called on the main thread, as the real
 * library does by default.
 */
public class Task<TResult> {

    private static Handler sMainHandler;

    private final TResult mResult;
    private final Exception mException;

    Task(TResult result, Exception exception) {
        mResult = result;
        mException = exception;
    }

    public Task<TResult> addOnSuccessListener(final OnSuccessListener<? super TResult> listener) {
        if (mException == null) {
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onSuccess(mResult);
                }
            });
        }
        return this;
    }

    public Task<TResult> addOnFailureListener(final OnFailureListener listener) {
        if (mException != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onFailure(mException);
                }
            });
        }
        return this;
    }

    public Task<TResult> addOnCompleteListener(final OnCompleteListener<TResult> listener) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(Task.this);
            }
        });
        return this;
    }

    private static synchronized void post(Runnable runnable) {
        if (sMainHandler == null) {
            sMainHandler = new Handler(Looper.getMainLooper());
        }
        sMainHandler.post(runnable);
    }
}
