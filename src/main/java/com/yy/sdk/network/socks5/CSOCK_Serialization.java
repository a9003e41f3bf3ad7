package com.yy.sdk.network.socks5;

import java.nio.ByteBuffer;

/**
 * A SOCKS5 message (RFC 1928, RFC 1929): size() bytes on the wire, big-endian.
 */
public interface CSOCK_Serialization {
	int size();

	ByteBuffer marshal();

	void unmarshal(ByteBuffer bf);
}
