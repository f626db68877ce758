/*
 * Stand-in for part of a carrier sign-in SDK that cannot be had here. Only what the log queue
 * cn.com.chinatelecom.account.nis.a.b calls is written, as plain working code of its own.
 */
package cn.com.chinatelecom.account.nis.api.e;

import android.content.Context;
import android.content.SharedPreferences;

/** A small key/value store in the app's shared preferences. */
public class c {

    private static final String NAME = "nis_store";
    private static final String KEY_LOG = "key_log";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static void a(Context context, String log) {
        prefs(context).edit().putString(KEY_LOG, log).commit();
    }

    public static String a(Context context) {
        return prefs(context).getString(KEY_LOG, "");
    }

    public static void a(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).commit();
    }

    public static int b(Context context, String key, int defValue) {
        return prefs(context).getInt(key, defValue);
    }
}
