/*
 * A static wrapper around one private SharedPreferences file whose name comes from
 * PushSDKConstant. init must run first with any Context, and it keeps the application context. The
 * String getter and setter reopen the file through refresh on each call. The other typed getters
 * and setters use the cached instance and do nothing if init never ran. Each setter commits
 * synchronously. When the store is not initialised, getters ignore their default and return null,
 * false or 0.
 */
package jp.co.garvebex.sdk.push.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class CustomSharedPreferences {
    private static SharedPreferences sharedPre;
    private static SharedPreferences.Editor editor;
    private static Context appContext = null;

    public static boolean contains(String key) {
        return sharedPre != null ? sharedPre.contains(key) : false;
    }

    /**
     * A null context is ignored and the store stays uninitialised.
     */
    public static void init(Context context) {
        if (context != null) {
            appContext = context.getApplicationContext();
            // Falls back to the given context when it has no application context, so the store
            // still works.
            if (appContext == null) {
                appContext = context;
                PushSDKLog.e("error", "appContext === NULL");
            }

            sharedPre = appContext.getSharedPreferences(
                    PushSDKConstant.Preference_Key.CUSTOM_SHAREDPREFERNCES, Context.MODE_PRIVATE);
            editor = sharedPre.edit();
        }
    }

    public static boolean isInited() {
        return appContext != null && sharedPre != null;
    }

    /**
     * Re-fetches the preferences and a fresh editor from the saved context, or clears both when
     * init never ran.
     */
    private static void refresh() {
        if (appContext != null) {
            sharedPre = appContext.getSharedPreferences(
                    PushSDKConstant.Preference_Key.CUSTOM_SHAREDPREFERNCES, Context.MODE_PRIVATE);
            editor = sharedPre.edit();
        } else {
            editor = null;
            sharedPre = null;
        }
    }

    /**
     * The setters are synchronized on the class, so put and commit pairs from different threads do
     * not interleave on the shared editor.
     */
    public synchronized static void setPreferences(String key, String value) {
        refresh();
        if (editor != null) {
            editor.putString(key, value);
            editor.commit();
        }
    }

    public static String getPreferences(String key, String defaultValue) {
        refresh();
        // Returns null, not defaultValue, when init never ran.
        return sharedPre != null ? sharedPre.getString(key, defaultValue) : null;
    }

    public synchronized static void setPreferences(String key, boolean value) {
        if (editor != null) {
            editor.putBoolean(key, value);
            editor.commit();
        }
    }

    public static boolean getPreferences(String key, boolean defaultValue) {
        // Returns false, not defaultValue, when the store is not initialised; the int, long and
        // float getters return 0 in that case.
        return sharedPre != null ? sharedPre.getBoolean(key, defaultValue) : false;
    }

    public synchronized static void setPreferences(String key, int value) {
        if (editor != null) {
            editor.putInt(key, value);
            editor.commit();
        }
    }

    public static int getPreferences(String key, int defaultValue) {
        return sharedPre != null ? sharedPre.getInt(key, defaultValue) : 0;
    }

    public synchronized static void setPreferences(String key, long value) {
        if (editor != null) {
            editor.putLong(key, value);
            editor.commit();
        }
    }

    public static long getPreferences(String key, long defaultValue) {
        return sharedPre != null ? sharedPre.getLong(key, defaultValue) : 0;
    }

    public synchronized static void setPreferences(String key, float value) {
        if (editor != null) {
            editor.putFloat(key, value);
            editor.commit();
        }
    }

    public static float getPreferences(String key, float defaultValue) {
        return sharedPre != null ? sharedPre.getFloat(key, defaultValue) : 0;
    }

    public synchronized static void removePreferences(String key) {
        if (editor != null) {
            editor.remove(key);
            editor.commit();
        }
    }
}
