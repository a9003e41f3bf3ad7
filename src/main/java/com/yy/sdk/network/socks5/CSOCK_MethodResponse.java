package com.yy.sdk.network.socks5;

import java.nio.ByteBuffer;

/**
 * The proxy's choice of auth method; 0xFF refuses all offered.
 */
public class CSOCK_MethodResponse implements CSOCK_Serialization {
	public byte version;
	public byte method;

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
		method = bf.get();
	}
}
