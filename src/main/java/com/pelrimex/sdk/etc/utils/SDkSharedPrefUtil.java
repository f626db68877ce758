/*
 * Gives static access to the private preferences file "EtcAppCfg". init must run before any getter
 * or setter, because preferences stays null until then. Setters write with apply, so the disk
 * write happens asynchronously.
 */
package com.pelrimex.sdk.etc.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings (brand, activation mode, device model...).
 */
public class SDkSharedPrefUtil {

    private static SharedPreferences preferences;

    public static void init(Context context) {
        preferences = context.getSharedPreferences("EtcAppCfg", Context.MODE_PRIVATE);
    }

    /** "" for a missing key. */
    public static String getString(String key) {
        return preferences.getString(key, "");
    }

    public static void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public static boolean getBoolean(String key) {
        // A missing key reads as false.
        return preferences.getBoolean(key, false);
    }

    public static void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }
}
