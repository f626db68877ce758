/*
 * Converts between ASCII hex digits and bytes, with upper-case hex on output.
 */
package com.pelrimex.sdk.common.utils;

/**
 * Hex text (as ASCII bytes) to bytes and back.
 */
public class ByteHexConverter {

    public static byte[] hex2byte(byte[] hex) {
        // Two ASCII digits per byte; an odd trailing digit is dropped.
        byte[] out = new byte[hex.length / 2];
        for (int i = 0; i < out.length; i++) {
            // Example: "0aFF" gives {0x0A, 0xFF}; either case is accepted, and a non-hex pair
            // throws NumberFormatException.
            out[i] = (byte) Integer.parseInt(new String(hex, 2 * i, 2), 16);
        }
        return out;
    }

    public static String byte2hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            // %02X prints a negative byte unsigned: -1 gives FF.
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }
}
