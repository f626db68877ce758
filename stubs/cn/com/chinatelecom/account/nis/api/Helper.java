/*
 * Stand-in for part of a carrier sign-in SDK that cannot be had here. Only what the log queue
 * cn.com.chinatelecom.account.nis.a.b calls is written, as plain working code of its own.
 */
package cn.com.chinatelecom.account.nis.api;

import android.content.Context;
import android.util.Base64;

/** Transforms of the stored and uploaded logs: bytes XOR a fixed mask, as Base64 text. */
public class Helper {

    private static final int MASK = 0x5A;

    private static byte[] mask(byte[] data) {
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            out[i] = (byte) (data[i] ^ MASK);
        }
        return out;
    }

    public static String eneulret(String text) {
        return Base64.encodeToString(mask(text.getBytes()), Base64.NO_WRAP);
    }

    public static String guulam(Context context, String text) {
        return eneulret(text);
    }

    public static byte[] dneulret(byte[] data) {
        return mask(data);
    }
}
