/*
 * Forwards each call to android.util.Log only when the static threshold is at or below that call's
 * priority. The threshold is shared across the whole process and has no synchronization.
 */
package com.lorlator.mobile.util;

/**
 * Log wrapper of the media SDK. Messages below the level set by setLogLevel (android.util.Log
 * priorities, 2 verbose .. 6 error) are dropped.
 */
public class Log {
	/**
	 * The default VERBOSE lets every message through. A level above ERROR, such as 7, drops all of
	 * them.
	 */
	private static int sLogLevel = android.util.Log.VERBOSE;

	/**
	 * Any int is accepted without a check.
	 */
	public static void setLogLevel(int level) {
		sLogLevel = level;
	}

	public static void v(String tag, String msg) {
		if (sLogLevel <= android.util.Log.VERBOSE) android.util.Log.v(tag, msg);
	}

	public static void d(String tag, String msg) {
		if (sLogLevel <= android.util.Log.DEBUG) android.util.Log.d(tag, msg);
	}

	public static void i(String tag, String msg) {
		if (sLogLevel <= android.util.Log.INFO) android.util.Log.i(tag, msg);
	}

	public static void w(String tag, String msg) {
		if (sLogLevel <= android.util.Log.WARN) android.util.Log.w(tag, msg);
	}

	public static void e(String tag, String msg) {
		if (sLogLevel <= android.util.Log.ERROR) android.util.Log.e(tag, msg);
	}

	public static void e(String tag, String msg, Throwable t) {
		if (sLogLevel <= android.util.Log.ERROR) android.util.Log.e(tag, msg, t);
	}
}
