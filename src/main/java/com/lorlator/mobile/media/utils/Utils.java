package com.lorlator.mobile.media.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.lorlator.mobile.mediasdk.YYMedia;

public class Utils {
	/**
	 * YYMedia.NETWORK_WIFI, NETWORK_2G, NETWORK_3G, or NETWORK_UNKNOWN when there is no network
	 * or its kind is not known.
	 */
	public static int getMyNetworkType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return YYMedia.NETWORK_UNKNOWN;
		}
		if (info.getType() == ConnectivityManager.TYPE_WIFI || info.getType() == ConnectivityManager.TYPE_ETHERNET) {
			return YYMedia.NETWORK_WIFI;
		}
		if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
			switch (info.getSubtype()) {
			case TelephonyManager.NETWORK_TYPE_GPRS:
			case TelephonyManager.NETWORK_TYPE_EDGE:
			case TelephonyManager.NETWORK_TYPE_CDMA:
			case TelephonyManager.NETWORK_TYPE_1xRTT:
			case TelephonyManager.NETWORK_TYPE_IDEN:
				return YYMedia.NETWORK_2G;
			default:
				return YYMedia.NETWORK_3G;
			}
		}
		return YYMedia.NETWORK_UNKNOWN;
	}

	/** The ip int holds the first byte of the dotted address in its lowest byte. */
	public static String getIpString(int ip) {
		return (ip & 0xff) + "." + ((ip >> 8) & 0xff) + "." + ((ip >> 16) & 0xff) + "." + ((ip >>> 24) & 0xff);
	}
}
