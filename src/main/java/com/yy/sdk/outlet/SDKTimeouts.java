package com.yy.sdk.outlet;

/**
 * Connection timeouts, in milliseconds.
 */
public class SDKTimeouts {
	public static int TCP_CONN_TIMEOUT = 5000;
	public static int IP_READ_TIMEOUT = 10000;
}
