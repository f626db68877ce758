/*
 * Holds the starter's static settings: the Application, the log switch and log-saving switch that
 * LionLog reads on every call, and the mini-program app id, which decides whether
 * getStarterJSBridge hands out a bridge at all.
 */
package com.garnorio.library.starter.miniprogram;

import android.app.Application;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.garnorio.library.starter.miniprogram.log.LionLog;

public class MiniProgramStarter {

    /**
     * 是否保存日志
     */
    public static boolean sIsSaveLog = false;

    /**
     * 日志开关
     */
    public static boolean sLogSwitch;

    /**
     * 小程序的AppId
     */
    public static String sAppId;

    public static Application sApplication;

    public static void init(@NonNull Application application) {
        // Stored for LionLog.saveLog, which gets the external cache directory for log files from
        // it.
        sApplication = application;
    }

    public static Application getApplication() {
        return sApplication;
    }

    /**
     * 设置是否保存日志
     */
    public static void setIsSaveLog(boolean isSaveLog) {
        sIsSaveLog = isSaveLog;
    }

    /**
     * 是否保存日志
     */
    public static boolean isSaveLog() {
        return sIsSaveLog;
    }

    /**
     * 日志开关
     */
    public static void setLogSwitch(boolean enable) {
        sLogSwitch = enable;

        // The version line goes through LionLog, which drops it unless the switch is already on,
        // so the field must be assigned before this check.
        if (sLogSwitch) {
            LionLog.d("MiniProgramStarter versionName: 1.0.3");
        }
    }

    /**
     * 日志开关
     */
    public static boolean isLogSwitch() {
        return sLogSwitch;
    }

    /**
     * 设置小程序AppId
     */
    public static void setAppId(String appId) {
        // Only the first non-empty id sticks: setAppId("a") then setAppId("b") leaves "a", while a
        // null or empty first value can still be replaced later.
        if (TextUtils.isEmpty(sAppId)) {
            sAppId = appId;
        }
    }

    /**
     * 获取小程序AppId
     */
    public static String getAppId() {
        return sAppId;
    }

    /**
     * 获取本地小程序的JSBridge
     */
    public static StarterJSBridge getStarterJSBridge() {
        // Returns null until an app id is set; otherwise each call builds a new bridge with no
        // WebView attached.
        if (TextUtils.isEmpty(sAppId)) {
            return null;
        }
        return new StarterJSBridge();
    }
}
