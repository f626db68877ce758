/*
 * Makes random alphanumeric keys and runs 3DES in ECB mode with PKCS5 padding. Its output is
 * Base64-encoded on the way out, and Base64 is decoded before decryption.
 */
package com.soldavan.cardsdk.utils;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The symmetric part of the issuer envelope: 3DES (ECB, PKCS5) under a random 24-character key,
 * carried as Base64.
 */
public class EncryptUtils {

    /**
     * 62 characters, so each key character carries about 5.95 bits.
     */
    private static final String ALPHA_NUM = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    public static String getRandomAlphaNum(int length) {
        StringBuilder text = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            text.append(ALPHA_NUM.charAt(RANDOM.nextInt(ALPHA_NUM.length())));
        }
        return text.toString();
    }

    public static byte[] encrypt3DES2Base64(byte[] data, byte[] key) {
        return Base64.encode(crypt(Cipher.ENCRYPT_MODE, data, key));
    }

    public static byte[] decryptBase64_3DES(byte[] data, byte[] key) {
        // The Base64 bytes are turned into a String with the platform default charset before they
        // are decoded.
        return crypt(Cipher.DECRYPT_MODE, Base64.decode(new String(data)), key);
    }

    private static byte[] crypt(int mode, byte[] data, byte[] key) {
        try {
            Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(key, "DESede"));
            return cipher.doFinal(data);
        } catch (Exception e) {
            // A key that DESede rejects, or ciphertext with bad padding, ends up as an unchecked
            // IllegalStateException that wraps the cause.
            throw new IllegalStateException(e);
        }
    }
}
