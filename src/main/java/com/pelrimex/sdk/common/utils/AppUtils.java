package com.pelrimex.sdk.common.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;

public class AppUtils {

    /** Whether the app is a debuggable build: logging is on only then. */
    public static boolean isDebug;

    public static void syncIsDebug(Context context) {
        isDebug = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
