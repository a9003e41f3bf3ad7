/*
 * Logout body is a single 4-byte uid; no answer packet is defined for it.
 */
package com.yy.sdk.protocol.login;

import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.Marshallable;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * Logout from linkd (uri 1025, not answered).
 */
public class PCS_Logout implements Marshallable {
	public int uid;

	@Override
	public ByteBuffer marshall(ByteBuffer out) {
		out.putInt(uid);
		return out;
	}

	@Override
	public int size() {
		return 4;
	}

	@Override
	public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
		try {
			uid = in.getInt();
		} catch (BufferUnderflowException e) {
			throw new InvalidProtocolData(e);
		}
	}

	@Override
	public String toString() {
		return "PCS_Logout{uid=" + uid + "}";
	}
}
