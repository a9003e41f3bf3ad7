package com.yy.sdk.network.socks5;

import java.nio.ByteBuffer;

/**
 * The greeting: version 5 and the auth methods offered (0 none, 2 user name and password).
 */
public class CSOCK_MethodRequest implements CSOCK_Serialization {
	public byte[] methods;

	@Override
	public int size() {
		return 2 + methods.length;
	}

	@Override
	public ByteBuffer marshal() {
		ByteBuffer bf = ByteBuffer.allocate(size());
		bf.put((byte) 5).put((byte) methods.length).put(methods);
		bf.flip();
		return bf;
	}

	@Override
	public void unmarshal(ByteBuffer bf) {
		bf.get();
		methods = new byte[bf.get()];
		bf.get(methods);
	}
}
