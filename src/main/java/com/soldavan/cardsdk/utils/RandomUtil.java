package com.soldavan.cardsdk.utils;

import java.security.SecureRandom;

/**
 * Random numbers and digit strings.
 */
public class RandomUtil {

    private static final SecureRandom RANDOM = new SecureRandom();

    /** A number from min to max, both included. */
    public static int getRandom(int min, int max) {
        return min + RANDOM.nextInt(max - min + 1);
    }

    /** A string of len random digits. */
    public static String getFixLenthRandom(int len) {
        StringBuilder text = new StringBuilder(len);
        for (int i = 0; i < len; i++) {
            text.append(RANDOM.nextInt(10));
        }
        return text.toString();
    }
}
