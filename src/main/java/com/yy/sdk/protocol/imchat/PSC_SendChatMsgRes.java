package com.yy.sdk.protocol.imchat;

import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.Marshallable;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * The server's answer to PCS_SendChatMsg (uri 4128): resCode 0 delivered to the online receiver,
 * 1 kept for the offline receiver, 2 no such user.
 */
public class PSC_SendChatMsgRes implements Marshallable {
	public int m_uSeqId;
	public int resCode;

	@Override
	public ByteBuffer marshall(ByteBuffer out) {
		out.putInt(m_uSeqId);
		out.putInt(resCode);
		return out;
	}

	@Override
	public int size() {
		return 4 + 4;
	}

	@Override
	public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
		try {
			m_uSeqId = in.getInt();
			resCode = in.getInt();
		} catch (BufferUnderflowException e) {
			throw new InvalidProtocolData(e);
		}
	}

	@Override
	public String toString() {
		return "PSC_SendChatMsgRes{m_uSeqId=" + m_uSeqId + ", resCode=" + resCode + "}";
	}
}
