/*
 * Routes leveled log calls to logcat and optionally to a file. Each static method returns at once
 * unless MiniProgramStarter's log switch is on, then builds a tag from the level and the calling
 * stack frame and forwards to sCustomLogger. The default logger writes to android.util.Log and
 * passes the text to saveLog, which, when saving is enabled, queues a write on a single background
 * thread into the application's external cache directory through FileLogger.
 */
package com.garnorio.library.starter.miniprogram.log;

import app.miniprogram.bridge.FileLogger;
import app.miniprogram.bridge.StackTraceHelper;

import android.app.Application;
import android.util.Log;

import androidx.annotation.NonNull;

import com.garnorio.library.starter.miniprogram.MiniProgramStarter;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LionLog {

    /**
     * A single worker thread, so queued file writes run one at a time in the order saveLog
     * submitted them.
     */
    public static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    /**
     * Every method of the default logger logs to logcat first and then calls saveLog. In the
     * overloads that take a Throwable, the saved text is the throwable's message instead of msg
     * whenever tr is non-null, so e(tag, "load failed", ex) shows both in logcat but saves only
     * ex.getMessage().
     */
    public static ILog sCustomLogger = new ILog() {
        @Override
        public void v(String tag, String msg) {
            Log.v(tag, msg);
            saveLog(tag, msg);
        }

        @Override
        public void v(String tag, String msg, Throwable tr) {
            Log.v(tag, msg, tr);
            saveLog(tag, tr != null ? tr.getMessage() : msg);
        }

        @Override
        public void d(String tag, String msg) {
            Log.d(tag, msg);
            saveLog(tag, msg);
        }

        @Override
        public void d(String tag, String msg, Throwable tr) {
            Log.d(tag, msg, tr);
            saveLog(tag, tr != null ? tr.getMessage() : msg);
        }


        @Override
        public void i(String tag, String msg) {
            Log.i(tag, msg);
            saveLog(tag, msg);
        }

        @Override
        public void i(String tag, String msg, Throwable tr) {
            Log.i(tag, msg, tr);
            saveLog(tag, tr != null ? tr.getMessage() : msg);
        }

        @Override
        public void w(String tag, String msg) {
            Log.w(tag, msg);
            saveLog(tag, msg);
        }

        @Override
        public void w(String tag, String msg, Throwable tr) {
            Log.w(tag, msg, tr);
            saveLog(tag, tr != null ? tr.getMessage() : msg);
        }

        @Override
        public void w(String tag, Throwable tr) {
            Log.w(tag, tr);
            // With no message argument, a null throwable saves an empty string.
            saveLog(tag, tr != null ? tr.getMessage() : "");
        }

        @Override
        public void e(String tag, String msg) {
            Log.e(tag, msg);
            saveLog(tag, msg);
        }

        @Override
        public void e(String tag, String msg, Throwable tr) {
            Log.e(tag, msg, tr);
            saveLog(tag, tr != null ? tr.getMessage() : msg);
        }

        @Override
        public void wtf(String tag, String msg) {
            Log.wtf(tag, msg);
            saveLog(tag, msg);
        }

        @Override
        public void wtf(String tag, String msg, Throwable tr) {
            Log.wtf(tag, msg, tr);
            saveLog(tag, tr != null ? tr.getMessage() : msg);
        }

        @Override
        public void wtf(String tag, Throwable tr) {
            Log.wtf(tag, tr);
            saveLog(tag, tr != null ? tr.getMessage() : "");
        }

    };

    /**
     * Replaces the default for all later calls. A replacement only gets file saving if it calls
     * saveLog itself; the log switch still applies, because the static methods check it before the
     * logger is reached.
     */
    public static void setCustomLogger(@NonNull ILog logger) {
        sCustomLogger = logger;
    }

    /**
     * Every static method follows the same steps: stop when the switch is off, so neither logcat
     * nor the file sees the call; find the caller's stack frame; build a tag with the method's
     * level, here Log.VERBOSE.
     */
    public static void v(String msg) {
        if (!MiniProgramStarter.isLogSwitch()) return;
        final StackTraceElement caller = StackTraceHelper.getCallerStackTraceElement();
        sCustomLogger.v(StackTraceHelper.buildTag(Log.VERBOSE, caller), msg);
    }

    public static void v(String msg, Throwable tr) {
        if (!MiniProgramStarter.isLogSwitch()) return;
        final StackTraceElement caller = StackTraceHelper.getCallerStackTraceElement();
        sCustomLogger.v(
                StackTraceHelper.buildTag(Log.VERBOSE, caller), msg, tr
        );
    }

    public static void d(String msg) {
        if (!MiniProgramStarter.isLogSwitch()) return;
        final StackTraceElement caller = StackTraceHelper.getCallerStackTraceElement();
        sCustomLogger.d(StackTraceHelper.buildTag(Log.DEBUG, caller), msg);
    }

    public static void d(String msg, Throwable tr) {
        if (!MiniProgramStarter.isLogSwitch()) return;
        final StackTraceElement caller = StackTraceHelper.getCallerStackTraceElement();
        sCustomLogger.d(
                StackTraceHelper.buildTag(Log.DEBUG, caller), msg, tr
        );
    }

    public static void i(String msg) {
        if (!MiniProgramStarter.isLogSwitch()) return;
        final StackTraceElement caller = StackTraceHelper.getCallerStackTraceElement();
        sCustomLogger.i(StackTraceHelper.buildTag(Log.INFO, caller), msg);
    }

    public static void i(String msg, Throwable tr) {
        if (!MiniProgramStarter.isLogSwitch()) return;
        final StackTraceElement caller = StackTraceHelper.getCallerStackTraceElement();
        sCustomLogger.i(StackTraceHelper.buildTag(Log.INFO, caller), msg, tr);
    }

    public static void w(String msg) {
        if (!MiniProgramStarter.isLogSwitch()) return;
        final StackTraceElement caller = StackTraceHelper.getCallerStackTraceElement();
        sCustomLogger.w(StackTraceHelper.buildTag(Log.WARN, caller), msg);
    }

    public static void w(String msg, Throwable tr) {
        if (!MiniProgramStarter.isLogSwitch()) return;
        final StackTraceElement caller = StackTraceHelper.getCallerStackTraceElement();
        sCustomLogger.w(StackTraceHelper.buildTag(Log.WARN, caller), msg, tr);
    }

    public static void w(Throwable tr) {
        if (!MiniProgramStarter.isLogSwitch()) return;
        final StackTraceElement caller = StackTraceHelper.getCallerStackTraceElement();
        sCustomLogger.w(StackTraceHelper.buildTag(Log.WARN, caller), tr);
    }

    public static void e(String msg) {
        if (!MiniProgramStarter.isLogSwitch()) return;
        final StackTraceElement caller = StackTraceHelper.getCallerStackTraceElement();
        sCustomLogger.e(StackTraceHelper.buildTag(Log.ERROR, caller), msg);
    }

    public static void e(String msg, Throwable tr) {
        if (!MiniProgramStarter.isLogSwitch()) return;
        final StackTraceElement caller = StackTraceHelper.getCallerStackTraceElement();
        sCustomLogger.e(StackTraceHelper.buildTag(Log.ERROR, caller), msg, tr);
    }

    /**
     * The wtf methods build their tag with Log.ASSERT, the priority android.util.Log uses for wtf.
     */
    public static void wtf(String msg) {
        if (!MiniProgramStarter.isLogSwitch()) return;
        final StackTraceElement caller = StackTraceHelper.getCallerStackTraceElement();
        sCustomLogger.wtf(
                StackTraceHelper.buildTag(Log.ASSERT, caller), msg
        );
    }

    public static void wtf(String msg, Throwable tr) {
        if (!MiniProgramStarter.isLogSwitch()) return;
        final StackTraceElement caller = StackTraceHelper.getCallerStackTraceElement();
        sCustomLogger.wtf(
                StackTraceHelper.buildTag(Log.ASSERT, caller), msg, tr
        );
    }

    public static void wtf(Throwable tr) {
        if (!MiniProgramStarter.isLogSwitch()) return;
        final StackTraceElement caller = StackTraceHelper.getCallerStackTraceElement();
        sCustomLogger.wtf(StackTraceHelper.buildTag(Log.ASSERT, caller), tr);
    }

    /**
     * The save flag is read on the calling thread when the line is logged, while the Application
     * and directory are looked up later on the worker thread; turning saving off afterwards does
     * not cancel writes already queued.
     */
    public static void saveLog(final String tag, final String msg) {
        if (MiniProgramStarter.isSaveLog()) {
            EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    // nothing is saved before init, nor while external storage is unavailable
                    Application app = MiniProgramStarter.getApplication();
                    // The directory is asked for on every write rather than kept, so writing picks
                    // up again once external storage becomes available.
                    File dir = app == null ? null : app.getExternalCacheDir();
                    if (dir != null) {
                        // msg may be null here when a throwable passed to the default logger has
                        // no message.
                        FileLogger.writeLog(dir.getPath(), tag, msg);
                    }
                }
            });
        }
    }
}
