/*
 * True for null or zero-length text; text made only of spaces counts as not empty.
 */
package com.pelrimex.sdk.etc.utils;

public class CommonUtils {

    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }
}
