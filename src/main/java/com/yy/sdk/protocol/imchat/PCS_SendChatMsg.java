package com.yy.sdk.protocol.imchat;

import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.Marshallable;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * A 1v1 message from its sender to the server (uri 3872, answered on 4128): the client's seq id,
 * the receiver uid and the ImTextChatX text.
 */
public class PCS_SendChatMsg implements Marshallable {
	public int m_uSeqId;
	public int toUid;
	public byte[] text;

	@Override
	public ByteBuffer marshall(ByteBuffer out) {
		out.putInt(m_uSeqId);
		out.putInt(toUid);
		IProtoHelper.marshall(out, text);
		return out;
	}

	@Override
	public int size() {
		return 4 + 4 + IProtoHelper.calcMarshallSize(text);
	}

	@Override
	public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
		try {
			m_uSeqId = in.getInt();
			toUid = in.getInt();
			text = IProtoHelper.unMarshallByteArray(in);
		} catch (BufferUnderflowException e) {
			throw new InvalidProtocolData(e);
		}
	}

	@Override
	public String toString() {
		return "PCS_SendChatMsg{m_uSeqId=" + m_uSeqId + ", toUid=" + toUid + "}";
	}
}
