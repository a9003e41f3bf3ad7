/*
 * Decodes a two-byte authentication reply from a buffer, reading a version byte and then a status
 * byte.
 */
package com.yy.sdk.network.socks5;

import java.nio.ByteBuffer;

public class CSOCK_AuthResponse implements CSOCK_Serialization {

	/**
	 * Status value that marks a successful authentication.
	 */
	public final static byte AUTH_SUCCEED = 0;

	public byte version;
	public byte status;

	@Override
	public int size() {
		return 2;
	}

	@Override
	public ByteBuffer marshal() {
		return null;
	}

	@Override
	public void unmarshal(ByteBuffer bf) {
		version = bf.get();
		status = bf.get();
	}

}
