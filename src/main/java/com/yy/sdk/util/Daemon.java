package com.yy.sdk.util;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * The service's request thread: connection work and timers run on its looper.
 */
public class Daemon {
	private static Handler sReqHandler;

	public static synchronized Handler reqHandler() {
		if (sReqHandler == null) {
			HandlerThread t = new HandlerThread("yysdk-req");
			t.start();
			sReqHandler = new Handler(t.getLooper());
		}
		return sReqHandler;
	}
}
