/*
 * Wraps android.util.Log so that messages are written only while the app is debuggable. init reads
 * FLAG_DEBUGGABLE from the app's own ApplicationInfo and stores the result. Each level method
 * passes through to the platform call and returns its result, or returns 0 without logging when
 * debug mode is off.
 */
package com.ixvabex.android.lib.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;

public class Log {
    /**
     * Starts true, so every message is logged until init runs.
     */
    private static boolean isDebugMode = true;

    public static void init(Context context) {
        PackageManager packageManager = context.getPackageManager();
        try {
            // Looks up this app's own package; if it is not found, the catch leaves isDebugMode
            // unchanged.
            ApplicationInfo info = packageManager.getApplicationInfo(context.getPackageName(), 0);
            // Masks the flags word and compares, so only the debuggable bit decides the mode.
            isDebugMode = (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) == ApplicationInfo.FLAG_DEBUGGABLE;
        } catch (NameNotFoundException e) {
        }
    }

    public static int d(String tag, String msg) {
        if (isDebugMode) {
            return android.util.Log.d(tag, msg);
        }
        return 0;
    }

    public static int d(String tag, String msg, Throwable tr) {
        if (isDebugMode) {
            return android.util.Log.d(tag, msg, tr);
        }
        return 0;
    }

    public static int e(String tag, String msg) {
        if (isDebugMode) {
            return android.util.Log.e(tag, msg);
        }
        return 0;
    }

    public static int e(String tag, String msg, Throwable tr) {
        if (isDebugMode) {
            return android.util.Log.e(tag, msg, tr);
        }
        return 0;
    }

    public static int i(String tag, String msg) {
        if (isDebugMode) {
            return android.util.Log.i(tag, msg);
        }
        return 0;
    }

    public static int i(String tag, String msg, Throwable tr) {
        if (isDebugMode) {
            return android.util.Log.i(tag, msg, tr);
        }
        return 0;
    }

    public static int v(String tag, String msg) {
        if (isDebugMode) {
            return android.util.Log.v(tag, msg);
        }
        return 0;
    }

    public static int v(String tag, String msg, Throwable tr) {
        if (isDebugMode) {
            return android.util.Log.v(tag, msg, tr);
        }
        return 0;
    }

    /**
     * This overload logs only the throwable, with no message text.
     */
    public static int w(String tag, Throwable tr) {
        if (isDebugMode) {
            return android.util.Log.w(tag, tr);
        }
        return 0;
    }

    public static int w(String tag, String msg, Throwable tr) {
        if (isDebugMode) {
            return android.util.Log.w(tag, msg, tr);
        }
        return 0;
    }

    public static int w(String tag, String msg) {
        if (isDebugMode) {
            return android.util.Log.w(tag, msg);
        }
        return 0;
    }
}
