/*
 * Passes each service log line through one level filter, then to the platform log and, if one is
 * set, to the app's ILogIPC. The helper methods only pick a level or prefix the caller's object.
 */
package com.yy.sdk.util;

import android.os.RemoteException;

import com.yy.sdk.service.ILogIPC;

/**
 * The service side's log. Each line goes to android.util.Log and, once the app has handed its
 * ILogIPC (IYYClient.setLogIPC), to the app as well.
 */
public class Log {
	private static volatile ILogIPC sLogIPC;
	/**
	 * Lines below this level are dropped. VERBOSE lets all through, and setDebug(false) raises it
	 * to INFO so v and d lines are dropped.
	 */
	private static volatile int sLevel = android.util.Log.VERBOSE;

	public static void setLogIPC(ILogIPC ipc) {
		sLogIPC = ipc;
	}

	public static void setDebug(boolean debug) {
		sLevel = debug ? android.util.Log.VERBOSE : android.util.Log.INFO;
	}

	private static void log(int level, String tag, String msg) {
		if (level < sLevel) {
			return;
		}
		android.util.Log.println(level, tag, msg);
		// Read into a local once, so a concurrent setLogIPC or reset cannot null it between the
		// check and the call.
		ILogIPC ipc = sLogIPC;
		if (ipc != null) {
			try {
				ipc.onLog(level, tag, msg);
			} catch (RemoteException e) {
				// A failed remote call drops the IPC. Later lines then go to the platform log
				// only, until setLogIPC runs again.
				sLogIPC = null;
			}
		}
	}

	public static void v(String tag, String msg) {
		log(android.util.Log.VERBOSE, tag, msg);
	}

	public static void d(String tag, String msg) {
		log(android.util.Log.DEBUG, tag, msg);
	}

	public static void i(String tag, String msg) {
		log(android.util.Log.INFO, tag, msg);
	}

	public static void w(String tag, String msg) {
		log(android.util.Log.WARN, tag, msg);
	}

	public static void e(String tag, String msg) {
		log(android.util.Log.ERROR, tag, msg);
	}

	public static void e(String tag, String msg, Throwable t) {
		// The stack trace is folded into the message text, since onLog is handed a level, tag and
		// text only.
		log(android.util.Log.ERROR, tag, msg + '\n' + android.util.Log.getStackTraceString(t));
	}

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
