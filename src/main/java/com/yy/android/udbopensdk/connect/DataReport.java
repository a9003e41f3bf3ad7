/*
 * Formats one connection event into a single log line; Environment collects key=value pairs for
 * its env argument.
 */
package com.yy.android.udbopensdk.connect;

import com.yy.android.udbopensdk.log.LogUtil;

/**
 * Connection statistics, written to the log.
 */
public class DataReport {
    private static final String TAG = "DataReport";

    public static void Report(String event, String where, int code, String reqClass, String s, String env) {
        LogUtil.i(TAG, "%s at %s code=%s req=%s %s env={%s}", event, where, code, reqClass, s, env);
    }

    public static class Environment {
        private final StringBuilder sb = new StringBuilder();

        public void Append(String key, String value) {
            // Each pair ends in ';', so Append("k","v") then Append("n", 5) gives "k=v;n=5;"; a
            // null value is written as "null".
            sb.append(key).append('=').append(value).append(';');
        }

        public void Append(String key, long value) {
            Append(key, String.valueOf(value));
        }

        public String ToString() {
            return sb.toString();
        }
    }
}
