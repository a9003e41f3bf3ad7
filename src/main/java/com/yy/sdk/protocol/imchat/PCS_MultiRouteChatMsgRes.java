/*
 * Acknowledges a received 1v1 message in a fixed 13-byte body: three ints followed by a one-byte
 * sendAck.
 */
package com.yy.sdk.protocol.imchat;

import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.Marshallable;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * The receiver's acknowledgement of a 1v1 message (uri 3616).
 */
public class PCS_MultiRouteChatMsgRes implements Marshallable {
	public int uid;
	public int m_uSeqId;
	public int appId;
	public byte sendAck;

	@Override
	public ByteBuffer marshall(ByteBuffer out) {
		out.putInt(uid);
		out.putInt(m_uSeqId);
		out.putInt(appId);
		out.put(sendAck);
		return out;
	}

	@Override
	public int size() {
		// The final 1 is sendAck, which is written with put and read with get as a single byte,
		// not an int.
		return 4 + 4 + 4 + 1;
	}

	@Override
	public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
		try {
			uid = in.getInt();
			m_uSeqId = in.getInt();
			appId = in.getInt();
			sendAck = in.get();
		} catch (BufferUnderflowException e) {
			throw new InvalidProtocolData(e);
		}
	}

	@Override
	public String toString() {
		return "PCS_MultiRouteChatMsgRes{uid=" + uid + ", m_uSeqId=" + m_uSeqId + ", appId=" + appId + ", sendAck=" + sendAck + "}";
	}
}
