/*
 * Carries a pushed transmitted text as two strings, sender then content, with no fixed-width
 * fields at all, so size is just the two string sizes.
 */
package com.yy.sdk.protocol.imchat;

import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.Marshallable;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * A transmitted text pushed to its receiver (uri 1537).
 */
public class PSC_TransmitMsgNotify implements Marshallable {
	public String fromUser;
	public String content;

	@Override
	public ByteBuffer marshall(ByteBuffer out) {
		IProtoHelper.marshall(out, fromUser);
		IProtoHelper.marshall(out, content);
		return out;
	}

	@Override
	public int size() {
		return IProtoHelper.calcMarshallSize(fromUser) + IProtoHelper.calcMarshallSize(content);
	}

	@Override
	public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
		try {
			// The read order must match marshall: fromUser first, then content.
			fromUser = IProtoHelper.unMarshallShortString(in);
			content = IProtoHelper.unMarshallShortString(in);
		} catch (BufferUnderflowException e) {
			throw new InvalidProtocolData(e);
		}
	}

	@Override
	public String toString() {
		return "PSC_TransmitMsgNotify{fromUser=" + fromUser + ", content=" + content + "}";
	}
}
