package com.soldavan.cardsdk.utils;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * MD5 digest of UTF-8 text as hex.
 */
public class MD5X {

    public static String getMD5(String text) {
        return DigestUtils.md5Hex(text);
    }
}
