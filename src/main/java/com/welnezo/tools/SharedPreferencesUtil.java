/*
 * All four accessors open the same private preferences file through getPrefs, and callers choose
 * the keys. Reads return the given default when a key is absent. Writes use apply, which updates
 * the in-memory values at once and saves to disk in the background, so a read right after a write
 * already sees the new value.
 */
package com.welnezo.tools;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Passwords, verify states and the warning flag, kept in the app's "com.welnezo.preferences" file.
 */
public class SharedPreferencesUtil {
    private static final String PREFS_NAME = "com.welnezo.preferences";

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static String getPrefString(Context context, String key, String defaultValue) {
        return getPrefs(context).getString(key, defaultValue);
    }

    public static void setPrefString(Context context, String key, String value) {
        // apply reports no failure to the caller; a caller that must know the disk write succeeded
        // would need commit instead.
        getPrefs(context).edit().putString(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        return getPrefs(context).getBoolean(key, defaultValue);
    }

    public static void setBoolean(Context context, String key, boolean value) {
        getPrefs(context).edit().putBoolean(key, value).apply();
    }
}
