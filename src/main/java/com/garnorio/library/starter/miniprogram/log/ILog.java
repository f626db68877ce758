/*
 * Declares per-priority logging calls, each taking a tag and message with an optional Throwable;
 * unlike android.util.Log, the methods return nothing.
 */
package com.garnorio.library.starter.miniprogram.log;

/**
 * 日志输出接口，方法与 android.util.Log 相同
 */
public interface ILog {

    void v(String tag, String msg);

    void v(String tag, String msg, Throwable tr);

    void d(String tag, String msg);

    void d(String tag, String msg, Throwable tr);

    void i(String tag, String msg);

    void i(String tag, String msg, Throwable tr);

    void w(String tag, String msg);

    void w(String tag, String msg, Throwable tr);

    /**
     * Tag and Throwable with no message, offered only for w and wtf.
     */
    void w(String tag, Throwable tr);

    void e(String tag, String msg);

    void e(String tag, String msg, Throwable tr);

    void wtf(String tag, String msg);

    void wtf(String tag, String msg, Throwable tr);

    void wtf(String tag, Throwable tr);
}
