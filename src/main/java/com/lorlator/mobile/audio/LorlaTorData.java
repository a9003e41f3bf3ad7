package com.lorlator.mobile.audio;

import android.content.Context;

/**
 * Data that lives as long as the media service; nothing on the Java side reads it.
 */
public class LorlaTorData {
	public static void init(Context context) {
	}

	public static void release() {
	}
}
