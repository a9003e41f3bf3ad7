/*
 * Static helpers that write to the Android log under one tag.
 */
package com.duowan.mobile.netroid;

import android.util.Log;

/**
 * Logging of the netroid library under one tag.
 */
public class NetroidLog {
    public static final String TAG = "Netroid";

    public static void d(String format, Object... args) {
        // Without arguments the format is logged as it is, so a message containing % is never
        // passed to String.format.
        Log.d(TAG, args.length == 0 ? format : String.format(format, args));
    }

    public static void e(Throwable tr, String format, Object... args) {
        Log.e(TAG, args.length == 0 ? format : String.format(format, args), tr);
    }
}
