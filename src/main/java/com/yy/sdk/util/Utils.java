package com.yy.sdk.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * Time and network helpers. Network types: 0 none, 1 wifi, 2 2G, 3 3G or faster; as a string
 * "," + type, "" with no network.
 */
public class Utils {
	/** The server sends seconds since the epoch; the client keeps milliseconds. */
	public static long severTs2LocalTs(int serverTs) {
		return (serverTs & 0xFFFFFFFFL) * 1000L;
	}

	public static int getMyNetworkType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return 0;
		}
		if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			return 1;
		}
		switch (info.getSubtype()) {
		case TelephonyManager.NETWORK_TYPE_GPRS:
		case TelephonyManager.NETWORK_TYPE_EDGE:
		case TelephonyManager.NETWORK_TYPE_CDMA:
		case TelephonyManager.NETWORK_TYPE_1xRTT:
			return 2;
		default:
			return 3;
		}
	}

	public static String getNetworkType(Context context) {
		int type = getMyNetworkType(context);
		return type == 0 ? "" : "," + type;
	}

	public static int translateNetType(String netType) {
		try {
			return Integer.parseInt(netType.substring(netType.indexOf(',') + 1));
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
