package com.pelrimex.sdk.etc.utils;

import android.util.Log;

import com.pelrimex.sdk.common.utils.AppUtils;

public class LogUtil {

    private static final String TAG = "etc";

    /** Logs at error level in debuggable builds. */
    public static void error(String message) {
        if (AppUtils.isDebug) {
            Log.e(TAG, message);
        }
    }
}
