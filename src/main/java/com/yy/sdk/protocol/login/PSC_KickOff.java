package com.yy.sdk.protocol.login;

import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.Marshallable;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * linkd tells a session that the same user logged in elsewhere (uri 1536); the connection
 * then closes.
 */
public class PSC_KickOff implements Marshallable {
	public int reason;

	@Override
	public ByteBuffer marshall(ByteBuffer out) {
		out.putInt(reason);
		return out;
	}

	@Override
	public int size() {
		return 4;
	}

	@Override
	public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
		try {
			reason = in.getInt();
		} catch (BufferUnderflowException e) {
			throw new InvalidProtocolData(e);
		}
	}

	@Override
	public String toString() {
		return "PSC_KickOff{reason=" + reason + "}";
	}
}
