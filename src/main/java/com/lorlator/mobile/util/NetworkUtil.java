package com.lorlator.mobile.util;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * The local IPv4 address, cached until clearCachedLocalIp. Same byte order as IPInfo's ip: the
 * first byte of the address is the lowest byte of the int.
 */
public class NetworkUtil {
	private static int sLocalIp = 0;

	public static synchronized int refreshAndGetLocalIp() {
		if (sLocalIp != 0) {
			return sLocalIp;
		}
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress addr : Collections.list(ni.getInetAddresses())) {
					if (addr instanceof Inet4Address && !addr.isLoopbackAddress()) {
						byte[] b = addr.getAddress();
						sLocalIp = (b[0] & 0xff) | (b[1] & 0xff) << 8 | (b[2] & 0xff) << 16 | (b[3] & 0xff) << 24;
						return sLocalIp;
					}
				}
			}
		} catch (Exception e) {
			Log.e("yy-media", "refreshAndGetLocalIp failed", e);
		}
		return sLocalIp;
	}

	public static synchronized void clearCachedLocalIp() {
		sLocalIp = 0;
	}
}
