/*
 * Wraps one private SharedPreferences file as a lazily built singleton bound to the application
 * context, offering string reads and writes only.
 */
package com.cymelix.xxvideoplayer.gcm_notification;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * String values kept in the app's SharedPreferences.
 */
public class PreferencesUtils {

    private static PreferencesUtils instance;
    private final Context context;
    private final SharedPreferences prefs;

    private PreferencesUtils(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("PreferencesUtils", Context.MODE_PRIVATE);
    }

    /** One instance for the app: a new one only when the application itself is another. */
    public static synchronized PreferencesUtils getInstance(Context context) {
        // Comparing against the application context rather than the caller's lets any Activity
        // passed in reuse the same instance, and the instance never holds an Activity.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new PreferencesUtils(context.getApplicationContext());
        }
        return instance;
    }

    public String getPrefString(String key) {
        // A missing key reads as the empty string, so callers can't tell it from a stored empty
        // value.
        return prefs.getString(key, "");
    }

    public void setPrefString(String key, String value) {
        // apply writes to disk asynchronously but updates the in-memory map at once, so a
        // following getPrefString in this process sees the value.
        prefs.edit().putString(key, value).apply();
    }
}
