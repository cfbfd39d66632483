package jp.co.garvebex.sdk.push.utils;

import android.util.Log;

import jp.co.garvebex.sdk.push.PushSDKManager;

/**
 * Logging of the push SDK: android.util.Log, written only while the SDK runs in debug mode
 * ({@link PushSDKManager#isIsDebug()}).
 */
public class PushSDKLog {

    private PushSDKLog() {
    }

    public static void v(String tag, String msg) {
        if (PushSDKManager.isIsDebug()) {
            Log.v(tag, String.valueOf(msg));
        }
    }

    public static void d(String tag, String msg) {
        if (PushSDKManager.isIsDebug()) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void i(String tag, String msg) {
        if (PushSDKManager.isIsDebug()) {
            Log.i(tag, String.valueOf(msg));
        }
    }

    public static void e(String tag, String msg) {
        if (PushSDKManager.isIsDebug()) {
            Log.e(tag, String.valueOf(msg));
        }
    }
}
