package com.duowan.system.hardware;

import android.content.Context;

/**
 * Stand-in: DeviceScreen of the maker's hardware-info library (no registry
 * serves it); reads the real display metrics of the given context.
 */
public class DeviceScreen {

	public static int getWidthPixels(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getHeightPixels(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}
}
