package com.soldavan.cardsdk.utils;

import org.apache.commons.codec.digest.HmacAlgorithms;
import org.apache.commons.codec.digest.HmacUtils;

/**
 * HMAC-MD5 of UTF-8 text, as lower-case hex.
 */
public class HMacMD5 {

    public static String encryptHMAC2String(String data, String key) {
        return new HmacUtils(HmacAlgorithms.HMAC_MD5, key).hmacHex(data);
    }
}
