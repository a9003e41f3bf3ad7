package com.lorlator.mobile.util;

import android.content.Context;

import java.io.File;

/**
 * Where a crash of the native engine is written: a file in the app's files dir.
 */
public class NativeCrashLogger {
	public static String sCrashLogPath = null;

	public static void Initialize(Context context) {
		sCrashLogPath = context.getFilesDir().getPath() + File.separator + "yymedia_crash.log";
	}
}
