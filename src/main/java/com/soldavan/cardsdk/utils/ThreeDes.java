/*
 * Encrypts and decrypts bytes with DESede through the JCE, using the provider's default mode and
 * padding for the bare algorithm name, and formats bytes as colon-separated hex. Both cipher
 * methods catch every exception, print it and return null, so callers must check for null.
 */
package com.soldavan.cardsdk.utils;

import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class ThreeDes {
    private static final String Algorithm = "DESede";


    /**
     * 加密
     * @param keyBytes key
     * @param srcBytes data
     * @return
     */
    public static byte[] encryptMode(byte[] keyBytes,byte[] srcBytes)
    {
        //  生成密钥
        try {
            // The key bytes are passed in as given. A length DESede does not accept makes init
            // throw; that is caught below and the method returns null.
            SecretKeySpec deskey = new SecretKeySpec(keyBytes, Algorithm);

            //  加密
            Cipher cipher = Cipher.getInstance(Algorithm);
            cipher.init(Cipher.ENCRYPT_MODE, deskey);
            return cipher.doFinal(srcBytes);
        }
        catch (NoSuchAlgorithmException e1) {
            e1.printStackTrace();
        }
        catch (NoSuchPaddingException e2) {
            e2.printStackTrace();
        }
        catch (Exception e3) {
            e3.printStackTrace();
        }
        return null;
    }

    /**
     * 解密
     * @param keyBytes key
     * @param encodeBytes data
     * @return
     */
    public static String decryptMode(byte[] keyBytes, byte[] encodeBytes) {


        //  生成密钥
        try {
            SecretKeySpec deskey = new SecretKeySpec(keyBytes, Algorithm);

            //  解密
            Cipher cipher = Cipher.getInstance(Algorithm);
            // Decryption fails, and null is returned, unless the data was made with the same key,
            // mode and padding.
            cipher.init(Cipher.DECRYPT_MODE, deskey);
            // The plaintext bytes become a String using the platform default charset.
            return new String(cipher.doFinal(encodeBytes));
        }
        catch (NoSuchAlgorithmException e1) {
            e1.printStackTrace();
        }
        catch (NoSuchPaddingException e2) {
            e2.printStackTrace();
        }
        catch (Exception e3) {
            e3.printStackTrace();
        }
        return null;

    }

    /**
     * 字节转16进制
     * @param b
     * @return
     */
    public static String byte2Hex(byte[] b){ //一个字节的数，
        // 转成16进制字符串
        String ret = "";
        for (int i = 0; i < b.length; i++) {
            // Masking with 0xFF avoids sign extension, and one-digit values get a leading zero, so
            // {0x0A, 0xFF} gives "0A:FF". An empty array gives an empty string.
            String hex = Integer.toHexString(b[i] & 0xFF);
            if (hex.length() == 1) {
                hex = '0' + hex;
            }
            ret += hex;
            if (i<(b.length - 1)) {
                ret += ":";
            }
        }
        return ret.toUpperCase();
    }

    public static void main(String[] args) {
    }
}
