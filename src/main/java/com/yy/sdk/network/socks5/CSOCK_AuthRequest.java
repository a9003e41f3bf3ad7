/*
 * Encodes the user name and password request as version 1, one length byte and the name, then one
 * length byte and the password, all UTF-8.
 */
package com.yy.sdk.network.socks5;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * User name and password auth (RFC 1929), answered by CSOCK_AuthResponse.
 */
public class CSOCK_AuthRequest implements CSOCK_Serialization {
	public String name;
	public String password;

	@Override
	public int size() {
		// Three bytes for the version and two lengths; e.g. name "ab" and password "xyz" make 8
		// bytes.
		return 3 + name.getBytes(StandardCharsets.UTF_8).length + password.getBytes(StandardCharsets.UTF_8).length;
	}

	@Override
	public ByteBuffer marshal() {
		byte[] n = name.getBytes(StandardCharsets.UTF_8);
		byte[] p = password.getBytes(StandardCharsets.UTF_8);
		ByteBuffer bf = ByteBuffer.allocate(size());
		bf.put((byte) 1).put((byte) n.length).put(n).put((byte) p.length).put(p);
		bf.flip();
		return bf;
	}

	@Override
	public void unmarshal(ByteBuffer bf) {
		bf.get();
		// Masking reads length bytes 128 to 255 as positive counts.
		byte[] n = new byte[bf.get() & 0xFF];
		bf.get(n);
		byte[] p = new byte[bf.get() & 0xFF];
		bf.get(p);
		name = new String(n, StandardCharsets.UTF_8);
		password = new String(p, StandardCharsets.UTF_8);
	}
}
