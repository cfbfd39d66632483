// Stand-in for Google Play services' com.google.android.gms.common.api.ResolvableApiException, which is not served here: only the members this app calls.
package com.google.android.gms.common.api;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.IntentSender;

/** A failure the user can resolve through the screen its resolution intent opens. */
public class ResolvableApiException extends ApiException {

    private static final long serialVersionUID = 1L;

    private final transient PendingIntent mResolution;

    public ResolvableApiException(PendingIntent resolution, String message) {
        super(CommonStatusCodes.RESOLUTION_REQUIRED, message);
        mResolution = resolution;
    }

    /** Starts the resolution screen; its outcome comes back to the activity's onActivityResult with the request code. */
    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        activity.startIntentSenderForResult(mResolution.getIntentSender(), requestCode, null, 0, 0, 0);
    }
}
