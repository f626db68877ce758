/*
 * Makes the window's status bar white. On API 23 and later it also asks for dark status bar icons
 * so they stay readable.
 */
package com.pelrimex.sdk.etc.utils;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;

public class StatusBarUtil {

    /** A white status bar with dark icons. */
    public static void setStatusBarLightMode(Window window, Activity activity) {
        window.setStatusBarColor(Color.WHITE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // This call replaces any other system UI flags already set on the decor view.
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }
}
