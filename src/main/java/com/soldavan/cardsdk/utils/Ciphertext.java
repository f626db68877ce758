package com.soldavan.cardsdk.utils;

import org.apache.commons.codec.binary.Hex;

import java.nio.charset.StandardCharsets;

/**
 * The wrapper of SafePost requests and replies: 3DES (ECB, PKCS5) under the SDK's transport key,
 * as upper-case hex so that it travels in a URL as it is.
 */
public class Ciphertext {

    /** The transport key, 24 bytes. */
    public static final String KEY = "SdkSafePostTransportKey1";

    public static String encrypt(String text) throws Exception {
        byte[] cipher = ThreeDes.encryptMode(KEY.getBytes(StandardCharsets.UTF_8), text.getBytes(StandardCharsets.UTF_8));
        if (cipher == null) {
            throw new Exception("encrypt failed");
        }
        return Hex.encodeHexString(cipher).toUpperCase();
    }

    public static String decrypt(String text) throws Exception {
        String plain = ThreeDes.decryptMode(KEY.getBytes(StandardCharsets.UTF_8), Hex.decodeHex(text.trim().toCharArray()));
        if (plain == null) {
            throw new Exception("decrypt failed");
        }
        return plain;
    }
}
