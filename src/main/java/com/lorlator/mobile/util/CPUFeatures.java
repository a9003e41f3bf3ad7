package com.lorlator.mobile.util;

import android.content.Context;
import android.os.Build;

/**
 * Reads the CPU's ABI once before the native libraries are loaded.
 */
public class CPUFeatures {
	public static String sAbi = null;

	public static synchronized void init(Context context) {
		if (sAbi == null) {
			sAbi = Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "";
			Log.i("yy-media", "[CPUFeatures]abi:" + sAbi);
		}
	}
}
