/*
 * Sends free text to a named user: a request id followed by two strings. The strings are written
 * with IProtoHelper's String marshall and read back with unMarshallShortString, in the same order.
 */
package com.yy.sdk.protocol.imchat;

import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.Marshallable;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * A transmitted (pass-through) text to a user by name (uri 1028, answered on 1284).
 */
public class PCS_TransmitMsg implements Marshallable {
	public int reqId;
	public String toUser;
	public String content;

	@Override
	public ByteBuffer marshall(ByteBuffer out) {
		out.putInt(reqId);
		IProtoHelper.marshall(out, toUser);
		IProtoHelper.marshall(out, content);
		return out;
	}

	@Override
	public int size() {
		// Only reqId has a fixed width; both strings are sized by IProtoHelper.
		return 4 + IProtoHelper.calcMarshallSize(toUser) + IProtoHelper.calcMarshallSize(content);
	}

	@Override
	public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
		try {
			reqId = in.getInt();
			toUser = IProtoHelper.unMarshallShortString(in);
			content = IProtoHelper.unMarshallShortString(in);
		} catch (BufferUnderflowException e) {
			throw new InvalidProtocolData(e);
		}
	}

	@Override
	public String toString() {
		return "PCS_TransmitMsg{reqId=" + reqId + ", toUser=" + toUser + ", content=" + content + "}";
	}
}
