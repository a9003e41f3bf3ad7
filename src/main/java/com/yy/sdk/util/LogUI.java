/*
 * Writes app-side log lines to the platform log and forwards each one to the listener when one is
 * set. Unlike the service-side Log, there is no level filter, so every line passes.
 */
package com.yy.sdk.util;

import com.yy.sdk.service.ILogListener;

/**
 * The app side's log: android.util.Log, and the listener set by YYMobileClient.setLogCallback.
 */
public class LogUI {
	private static volatile ILogListener sListener;

	public static void setListener(ILogListener listener) {
		sListener = listener;
	}

	private static void log(int level, String tag, String msg, Throwable t) {
		// The platform log gets the trace appended to the text, while the listener gets the
		// message and the Throwable separately through onLogThrow.
		android.util.Log.println(level, tag, t == null ? msg : msg + '\n' + android.util.Log.getStackTraceString(t));
		// Copied to a local so a concurrent setListener(null) cannot slip in between the null
		// check and the call.
		ILogListener l = sListener;
		if (l != null) {
			if (t == null) {
				l.onLog(level, tag, msg);
			} else {
				l.onLogThrow(level, tag, msg, t);
			}
		}
	}

	public static void v(String tag, String msg) {
		log(android.util.Log.VERBOSE, tag, msg, null);
	}

	public static void d(String tag, String msg) {
		log(android.util.Log.DEBUG, tag, msg, null);
	}

	public static void i(String tag, String msg) {
		log(android.util.Log.INFO, tag, msg, null);
	}

	public static void w(String tag, String msg) {
		log(android.util.Log.WARN, tag, msg, null);
	}

	public static void e(String tag, String msg) {
		log(android.util.Log.ERROR, tag, msg, null);
	}

	public static void e(String tag, String msg, Throwable t) {
		log(android.util.Log.ERROR, tag, msg, t);
	}

	/**
	 * who is turned into text by string concatenation, so a null who prints as "null".
	 */
	public static void verbose(String tag, Object who, String msg) {
		v(tag, who + ": " + msg);
	}

	public static void info(String tag, Object who, String msg) {
		i(tag, who + ": " + msg);
	}

	public static void error(String tag, Object who, String msg) {
		e(tag, who + ": " + msg);
	}
}
