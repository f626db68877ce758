/*
 * Encrypts and decrypts with Triple DES in ECB mode without padding, using two Cipher objects
 * built once in the constructor from a hex key. String input is turned into bytes in the chosen
 * charset, padded with 0x0a up to a multiple of 8, encrypted and hex-encoded; decrypt reverses
 * these steps and trims the result. generateKey yields a random key as an uppercase hex string for
 * the hex constructors.
 */
package com.pelrimex.sdk.common.utils;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * DESede对称加密算法（3DES）
 */
public class DESedeEncrypt {

    private static final String DEFAULT_ENCODING = "UTF-8"; // 指定加/解密字符所用字符集

    public static final String KEY_ALGORITHM = "DESede";

    private Cipher encryptCipher = null;

    private Cipher decryptCipher = null;

    private String encoding = DEFAULT_ENCODING;

    /**
     * 根据16进制密钥字符串和字符集创建DESede对象
     *
     * @param hexString 16进制表示的密钥
     * @param encoding  加/解密字符所用字符集
     */
    public DESedeEncrypt(String hexString, String encoding) throws Exception {
        this.encoding = encoding;
        // The hex text is decoded to raw key bytes; Cipher.init throws if they do not form a valid
        // DESede key.
        byte[] key = ByteHexConverter.hex2byte(hexString.getBytes());

        SecretKeySpec desKey = new SecretKeySpec(key, KEY_ALGORITHM);
        // With NoPadding, the byte-array encrypt and decrypt need an input length that is a
        // multiple of 8, or doFinal throws.
        encryptCipher = Cipher.getInstance(KEY_ALGORITHM
                + "/ECB/NoPadding");
        encryptCipher.init(Cipher.ENCRYPT_MODE, desKey);
        decryptCipher = Cipher.getInstance(KEY_ALGORITHM
                + "/ECB/NoPadding");
        decryptCipher.init(Cipher.DECRYPT_MODE, desKey);

    }

    /**
     * 根据默认编码方式生成一个DESede对象
     */
    public DESedeEncrypt() throws Exception {
        this(generateKey(KEY_ALGORITHM));
    }

    /**
     * 根据给定的密钥字符串creat a new DESede
     */
    public DESedeEncrypt(String hexString) throws Exception {
        this(hexString, DEFAULT_ENCODING);
    }

    /**
     * 功能描述:生成密钥串
     */
    public static String generateKey(String algorithm) throws Exception {
        return generateKey(algorithm, DEFAULT_ENCODING);
    }

    /**
     * 功能描述:生成密钥串
     */
    public static String generateKey(String algorithm, String charset)
            throws Exception {
        KeyGenerator keyGenerator = KeyGenerator.getInstance(KEY_ALGORITHM);
        // 168 effective bits; the encoded DESede key is 24 bytes, so the hex string has 48
        // characters.
        keyGenerator.init(168, new SecureRandom());
        SecretKey generateKey = keyGenerator.generateKey();
        byte[] key = generateKey.getEncoded(); // get the key in bytes
        String hexString = ByteHexConverter.byte2hex(key).toUpperCase();
        return hexString;
    }

    /**
     * 加密字节数组
     */
    public byte[] encrypt(byte[] arrB) throws Exception {
        return encryptCipher.doFinal(arrB);
    }

    /**
     * 加密字符串, 加密结果转换为16进制字符串
     */
    public String encrypt(String strIn) throws Exception {

        if (strIn == null || "".equals(strIn)) {
            return "";
        }
        byte[] arrB = strIn.getBytes(this.encoding);

        byte arrBT[] = null;
        // Example: "hello" is 5 bytes, so i is 5, and 3 padding bytes make one 8-byte block, which
        // gives 16 hex characters after encryption. A length already divisible by 8 gets no
        // padding.
        int i = arrB.length % 8;
        if (i != 0) {
            arrBT = new byte[arrB.length + (8 - i)];
            System.arraycopy(arrB, 0, arrBT, 0, arrB.length);
            // 不足8字节的部分用0x0a补齐
            for (int j = 0; j < (8 - i); j++) {
                arrBT[arrB.length + j] = (byte) 0x0a;
            }
        } else {
            arrBT = arrB.clone();
        }

        return ByteHexConverter.byte2hex(encrypt(arrBT));
    }

    /**
     * 解密字节数组
     */
    public byte[] decrypt(byte[] arrB) throws Exception {
        return decryptCipher.doFinal(arrB);
    }

    /**
     * 解密16进制表示的字符串
     */
    public String decrypt(String strIn) throws Exception {
        // trim removes the 0x0a padding, but it also removes any whitespace the original string
        // began or ended with.
        return new String(decrypt(ByteHexConverter.hex2byte(strIn.getBytes())),
                this.encoding).trim();
    }

}
