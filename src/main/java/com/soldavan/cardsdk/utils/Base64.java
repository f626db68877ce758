/*
 * Delegates to Commons Codec. Its encodeBase64 gives unchunked output, and decodeBase64 reads the
 * string form.
 */
package com.soldavan.cardsdk.utils;

/**
 * Standard Base64 without line breaks.
 */
public class Base64 {

    public static byte[] encode(byte[] data) {
        return org.apache.commons.codec.binary.Base64.encodeBase64(data);
    }

    public static byte[] decode(String text) {
        return org.apache.commons.codec.binary.Base64.decodeBase64(text);
    }
}
