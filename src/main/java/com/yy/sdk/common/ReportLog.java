package com.yy.sdk.common;

import android.util.Log;

/**
 * 统计组件日志；DEBUG 打开时输出调试日志
 */
public class ReportLog {

	private static final String TAG = "YYReport";

	public static boolean DEBUG = false;

	public static void d(String format, Object... args) {
		if (DEBUG) {
			Log.d(TAG, format(format, args));
		}
	}

	public static void e(String format, Object... args) {
		Log.e(TAG, format(format, args));
	}

	// a message without arguments is logged as it is, whatever it holds
	private static String format(String format, Object... args) {
		return args == null || args.length == 0 ? format : String.format(format, args);
	}
}
