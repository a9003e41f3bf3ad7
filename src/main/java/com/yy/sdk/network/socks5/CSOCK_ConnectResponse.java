package com.yy.sdk.network.socks5;

import java.nio.ByteBuffer;

/**
 * The proxy's answer to CONNECT: reply 0 succeeded. Only the fixed part is read; the bound address
 * that follows is skipped by Socks5Handshake.
 */
public class CSOCK_ConnectResponse implements CSOCK_Serialization {
	public static final byte REP_SUCCEED = 0;

	public byte version;
	public byte reply;
	public byte addrType;

	@Override
	public int size() {
		return 4;
	}

	@Override
	public ByteBuffer marshal() {
		return null;
	}

	@Override
	public void unmarshal(ByteBuffer bf) {
		version = bf.get();
		reply = bf.get();
		bf.get();
		addrType = bf.get();
	}
}
