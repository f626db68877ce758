/*
 * Stand-in for part of a carrier sign-in SDK that cannot be had here. Only what the log queue
 * cn.com.chinatelecom.account.nis.a.b calls is written, as plain working code of its own.
 */
package cn.com.chinatelecom.account.nis.api.a;

import android.util.Base64;

public class c {

    /** Base64 text to bytes. */
    public static byte[] a(String text) {
        return Base64.decode(text, Base64.NO_WRAP);
    }
}
