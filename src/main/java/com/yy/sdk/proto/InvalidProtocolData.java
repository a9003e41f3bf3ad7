package com.yy.sdk.proto;

/**
 * Thrown when a packet is shorter than, or does not match, the message it is read into.
 */
public class InvalidProtocolData extends Exception {
	private static final long serialVersionUID = 1L;

	public InvalidProtocolData(String msg) {
		super(msg);
	}

	public InvalidProtocolData(Throwable cause) {
		super(cause);
	}
}
