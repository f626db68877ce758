package com.soldavan.cardsdk;

import android.util.Log;

import java.util.IllegalFormatException;

/**
 * printf-style logging under the class's simple name (or the tag set); a format that does not
 * fit its arguments logs the raw text instead of throwing.
 */
public class Logger {

    private String tag;

    private Logger(String tag) {
        this.tag = tag;
    }

    public static Logger getLogger(Class<?> cls) {
        return new Logger(cls.getSimpleName());
    }

    public void setTagName(String tag) {
        this.tag = tag;
    }

    public void i(String format, Object... args) {
        Log.i(tag, format(format, args));
    }

    public void e(String format, Object... args) {
        Log.e(tag, format(format, args));
    }

    private static String format(String format, Object... args) {
        if (args == null || args.length == 0) {
            return String.valueOf(format);
        }
        try {
            return String.format(format, args);
        } catch (IllegalFormatException e) {
            StringBuilder text = new StringBuilder(String.valueOf(format));
            for (Object arg : args) {
                text.append(' ').append(arg);
            }
            return text.toString();
        }
    }
}
