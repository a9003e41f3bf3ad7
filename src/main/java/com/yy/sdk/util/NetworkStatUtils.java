package com.yy.sdk.util;

import android.content.Context;

/**
 * Network availability, as seen by the connectivity service.
 */
public class NetworkStatUtils {
	public static boolean isNetworkAvailable(Context context) {
		return Utils.getMyNetworkType(context) != 0;
	}
}
