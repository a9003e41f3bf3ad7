/*
 * Runs the greeting, the optional user name and password step and CONNECT in that order, each a
 * write followed by a fixed-size read; any refusal or short read throws IOException and leaves the
 * socket to the caller to close.
 */
package com.yy.sdk.network.socks5;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;

/**
 * Runs the SOCKS5 handshake on a socket connected to the proxy, leaving it connected to the
 * target.
 */
public class Socks5Handshake {
	public static void connect(Socket s, InetAddress target, int port, boolean auth, String name, String pwd)
			throws IOException {
		// CSOCK_ConnectRequest encodes a 4-byte address only.
		if (!(target instanceof Inet4Address)) {
			throw new IOException("socks5: IPv4 only");
		}
		OutputStream out = s.getOutputStream();
		DataInputStream in = new DataInputStream(s.getInputStream());

		CSOCK_MethodRequest greet = new CSOCK_MethodRequest();
		// Method 0 is always offered; method 2 only when auth is set.
		greet.methods = auth ? new byte[] { 0, 2 } : new byte[] { 0 };
		write(out, greet);
		CSOCK_MethodResponse method = new CSOCK_MethodResponse();
		read(in, method);
		// Accepts method 0, or 2 if it was offered; 0xFF or anything else fails.
		if (method.version != 5 || (method.method != 0 && !(auth && method.method == 2))) {
			throw new IOException("socks5: no acceptable auth method");
		}
		if (method.method == 2) {
			CSOCK_AuthRequest req = new CSOCK_AuthRequest();
			req.name = name;
			req.password = pwd;
			write(out, req);
			CSOCK_AuthResponse res = new CSOCK_AuthResponse();
			read(in, res);
			if (res.status != CSOCK_AuthResponse.AUTH_SUCCEED) {
				throw new IOException("socks5: auth refused");
			}
		}
		CSOCK_ConnectRequest conn = new CSOCK_ConnectRequest();
		conn.ip = target.getAddress();
		conn.port = port;
		write(out, conn);
		CSOCK_ConnectResponse res = new CSOCK_ConnectResponse();
		read(in, res);
		if (res.reply != CSOCK_ConnectResponse.REP_SUCCEED) {
			throw new IOException("socks5: connect refused, reply " + res.reply);
		}
		// Bound address length by type: 1 gives 4 bytes, 4 gives 16, otherwise a length byte;
		// those bytes and the 2 port bytes are discarded so the stream starts at the target's
		// data.
		int addrLen = res.addrType == 1 ? 4 : res.addrType == 4 ? 16 : in.readUnsignedByte();
		in.readFully(new byte[addrLen + 2]);
	}

	private static void write(OutputStream out, CSOCK_Serialization msg) throws IOException {
		ByteBuffer bf = msg.marshal();
		// marshal returns a flipped buffer, so bytes 0 up to the limit are the message.
		out.write(bf.array(), 0, bf.limit());
		out.flush();
	}

	private static void read(DataInputStream in, CSOCK_Serialization msg) throws IOException {
		// readFully blocks until size() bytes arrive and throws EOFException if the stream ends
		// first.
		byte[] b = new byte[msg.size()];
		in.readFully(b);
		msg.unmarshal(ByteBuffer.wrap(b));
	}
}
