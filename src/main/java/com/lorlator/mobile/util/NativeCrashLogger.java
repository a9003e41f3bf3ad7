package com.lorlator.mobile.util;

import android.content.Context;

/**
 * Crash logging of the native engine; with no native engine on the Java side it has nothing to set up.
 */
public class NativeCrashLogger {
	public static void Initialize(Context context) {
	}
}
