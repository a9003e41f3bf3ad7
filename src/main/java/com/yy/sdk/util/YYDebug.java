package com.yy.sdk.util;

/**
 * Debug switches of the service side.
 */
public class YYDebug {
	public static boolean DEBUG = false;

	/** A line worth keeping: logged at info level, always. */
	public static void logfile(String tag, String msg) {
		Log.i(tag, msg);
	}
}
