/*
 * Holds the linkd login result as a single 4-byte resCode.
 */
package com.yy.sdk.protocol.login;

import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.Marshallable;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * linkd's answer (uri 1280): resCode 0 or the error.
 */
public class PSC_LoginLinkdRes implements Marshallable {
	public int resCode;

	@Override
	public ByteBuffer marshall(ByteBuffer out) {
		out.putInt(resCode);
		return out;
	}

	@Override
	public int size() {
		// The body is exactly one int, so size is fixed at 4.
		return 4;
	}

	@Override
	public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
		try {
			resCode = in.getInt();
		} catch (BufferUnderflowException e) {
			throw new InvalidProtocolData(e);
		}
	}

	@Override
	public String toString() {
		return "PSC_LoginLinkdRes{resCode=" + resCode + "}";
	}
}
