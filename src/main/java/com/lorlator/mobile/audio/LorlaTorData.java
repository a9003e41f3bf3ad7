package com.lorlator.mobile.audio;

import android.content.Context;

/**
 * Data that lives as long as the media service: its context and the time it was created.
 */
public class LorlaTorData {
	private static Context sContext = null;
	private static long sCreateTime = 0;

	public static synchronized void init(Context context) {
		sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		sCreateTime = System.currentTimeMillis();
	}

	public static synchronized void release() {
		sContext = null;
		sCreateTime = 0;
	}
}
