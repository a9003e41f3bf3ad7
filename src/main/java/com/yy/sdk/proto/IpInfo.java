/*
 * Encodes one server address as an int followed by two count-prefixed lists of 2-byte ports, TCP
 * then UDP. The getters return the live vectors, not copies.
 */
package com.yy.sdk.proto;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Vector;

/**
 * A server address: IPv4 as an int, with its TCP and UDP ports.
 */
public class IpInfo implements Marshallable {
	public int mIp;
	public Vector<Short> mTcpPorts = new Vector<Short>();
	public Vector<Short> mUdpPorts = new Vector<Short>();

	public int getIP() {
		return mIp;
	}

	public Vector<Short> getTcpPorts() {
		return mTcpPorts;
	}

	public Vector<Short> getUdpPorts() {
		return mUdpPorts;
	}

	@Override
	public ByteBuffer marshall(ByteBuffer out) {
		out.putInt(mIp);
		putPorts(out, mTcpPorts);
		putPorts(out, mUdpPorts);
		return out;
	}

	private static void putPorts(ByteBuffer out, Vector<Short> ports) {
		out.putInt(ports.size());
		for (Short p : ports) {
			out.putShort(p);
		}
	}

	@Override
	public int size() {
		// For example, two TCP ports and one UDP port give 4 + 4 + 4 + 4 + 2 = 18 bytes.
		return 4 + 4 + 2 * mTcpPorts.size() + 4 + 2 * mUdpPorts.size();
	}

	@Override
	public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
		try {
			mIp = in.getInt();
			getPorts(in, mTcpPorts);
			getPorts(in, mUdpPorts);
		} catch (BufferUnderflowException e) {
			throw new InvalidProtocolData(e);
		}
	}

	private static void getPorts(ByteBuffer in, Vector<Short> ports) throws InvalidProtocolData {
		int n = in.getInt();
		// The count is checked before ports is cleared, so a bad count leaves the old ports in
		// place.
		if (n < 0 || n * 2L > in.remaining()) {
			throw new InvalidProtocolData("bad port count " + n);
		}
		ports.clear();
		for (int i = 0; i < n; i++) {
			ports.add(in.getShort());
		}
	}

	@Override
	public String toString() {
		// The mask prints the address as an unsigned number.
		return "IpInfo{ip=" + (mIp & 0xFFFFFFFFL) + ", tcp=" + mTcpPorts + ", udp=" + mUdpPorts + "}";
	}
}
