/*
 * Encodes CONNECT as version 5, command 1, reserved 0, address type 1, four address bytes and a
 * big-endian port.
 */
package com.yy.sdk.network.socks5;

import java.nio.ByteBuffer;

/**
 * CONNECT to an IPv4 address and port.
 */
public class CSOCK_ConnectRequest implements CSOCK_Serialization {
	public byte[] ip;
	public int port;

	@Override
	public int size() {
		// 4 header bytes, 4 address bytes and 2 port bytes.
		return 10;
	}

	@Override
	public ByteBuffer marshal() {
		ByteBuffer bf = ByteBuffer.allocate(size());
		bf.put((byte) 5).put((byte) 1).put((byte) 0).put((byte) 1).put(ip).putShort((short) port);
		bf.flip();
		return bf;
	}

	@Override
	public void unmarshal(ByteBuffer bf) {
		bf.position(bf.position() + 4);
		ip = new byte[4];
		bf.get(ip);
		// Masking reads ports above 32767 unsigned, e.g. 0xFFFF as 65535.
		port = bf.getShort() & 0xFFFF;
	}
}
