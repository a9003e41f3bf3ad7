/*
 * Writes info and error lines to the Android log, running String.format only when arguments are
 * given.
 */
package com.yy.android.udbopensdk.log;

import android.util.Log;

/**
 * 日志输出，格式串使用 %s；没有参数时原样输出
 */
public class LogUtil {

    public static void i(String tag, String fmt, Object... args) {
        Log.i(tag, format(fmt, args));
    }

    public static void e(String tag, String fmt, Object... args) {
        Log.e(tag, format(fmt, args));
    }

    /**
     * With no arguments the text is passed through as is, so a literal % in a plain message is
     * never parsed as a format specifier.
     */
    private static String format(String fmt, Object... args) {
        return (args == null || args.length == 0) ? fmt : String.format(fmt, args);
    }
}
