/*
 * Keeps app-wide state for activities and analytics. Activities report resume, pause and destroy,
 * so the application remembers the last resumed activity through a soft reference and whether the
 * app is in the foreground. createLaunchIntent uses this to reopen the same activity class, or
 * SplashActivity when none is held. onCreate starts logging, Google Analytics and a Tracker
 * session, which onTerminate ends. The two synchronized getters lazily build the static analytics
 * objects, and they rely on onCreate having run first.
 */
package com.ixvabex.android.reagepro.music;

import android.app.Activity;
import android.content.Intent;

import com.ixvabex.android.lib.app.DynamicResourceApplication;
import com.ixvabex.android.lib.utils.Log;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.ref.SoftReference;

import jp.co.mk_group.mkportal.R;

public class CustomApplication extends DynamicResourceApplication {
	
	
	/**
	 * Only onDestroyActivity sets this back to null. isLaunched tests only for null, so it stays
	 * true after the referent has been collected.
	 */
	private SoftReference<Activity> _currentActivity;
	private boolean _isForegrand;
	
	private final PrintStream emptyStream = new PrintStream(new OutputStream() {
	    public void write(int b) throws IOException {}
	});
    private void resetStreams(PrintStream out, PrintStream err) {
        System.setOut(out);
        System.setErr(err);
    }
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Both streams are saved, pointed at the discarding stream, then restored at once, so
		// after this block System.out and System.err are unchanged.
		PrintStream out = System.out;
		PrintStream err = System.err;
		System.setOut(emptyStream);
		System.setErr(emptyStream);
		resetStreams(out, err);
		
		Log.init(this);
	    // getDefaultTracker dereferences sAnalytics, so it depends on this assignment.
	    sAnalytics = GoogleAnalytics.getInstance(this);
	    Tracker.startSession(getApplicationContext());
	    
	}
	
	@Override
	public void onTerminate() {
		Tracker.endSession();
		super.onTerminate();
	}
	
	
	private static GoogleAnalytics sAnalytics;
	private static com.google.android.gms.analytics.Tracker sTracker;
    private static FirebaseAnalytics sFirebaseAnalytics;
	
	public Intent createLaunchIntent() {
		if(_currentActivity == null || _currentActivity.get() == null) {
			return new Intent(getApplicationContext(),SplashActivity.class);
		}
		

		return new Intent(getApplicationContext(),_currentActivity.get().getClass());
	}
	
	public boolean isLaunched() {
		return _currentActivity != null;
	}
	
	
	public boolean isForegraund() {
		return _isForegrand;
	}
	
	/**
	 * Only the same instance clears the reference, so destroying an older activity after a newer
	 * one resumed keeps the newer one.
	 */
	public void onDestroyActivity(Activity activity) {
		if(_currentActivity != null && _currentActivity.get() != null) {
			if(_currentActivity.get() == activity) {
				_currentActivity = null;
			}
		}
	}
	
	void onResumeActivity(Activity activity) {
		_currentActivity = new SoftReference<Activity>(activity);
		_isForegrand = true;
		
	}
	
	void onPauseActivity(Activity activity,boolean isForegraund) {
		_isForegrand = isForegraund;
		
	}
	
	public Activity getCurrentActivity(){
		if(_currentActivity != null && _currentActivity.get() != null) {
			return _currentActivity.get();
		}
		return null;
		
	}



    /**
     * Gets the default analytics tracker for this application.
     * @return tracker
     */
    synchronized public com.google.android.gms.analytics.Tracker getDefaultTracker() {
        // Built on the first call from the tracking ID resource, with a 300-second session
        // timeout; synchronized, so concurrent callers share one tracker.
        if (sTracker == null) {
        	sTracker = sAnalytics.newTracker(getString(R.string.ga_trackingId));
        	
        	sTracker.enableAutoActivityTracking(true);
        	sTracker.enableExceptionReporting(true);
        	sTracker.setSessionTimeout(300);
        	sTracker.setScreenName("");
        }
        
        return sTracker;
    }

    synchronized public FirebaseAnalytics getFirebaseAnalytics() {
        if(sFirebaseAnalytics == null) {
            sFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        }
        return sFirebaseAnalytics;
    }

}
