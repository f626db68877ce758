package com.soldavan.cardsdk.utils;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * MD5 digest as lower-case hex.
 */
public class Md5 {

    public static String getMessageDigest(byte[] data) {
        return DigestUtils.md5Hex(data);
    }
}
