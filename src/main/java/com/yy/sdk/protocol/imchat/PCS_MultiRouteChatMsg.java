package com.yy.sdk.protocol.imchat;

import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.Marshallable;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * A 1v1 message pushed to its receiver (uri 3360): the sender uid, the sender's client guid, the
 * server's seq id, the ImTextChatX text and the server time in seconds.
 */
public class PCS_MultiRouteChatMsg implements Marshallable {
	public int uid;
	public long m_uClientGuid;
	public int m_uSeqId;
	public byte[] text;
	public int m_uSendTime;

	@Override
	public ByteBuffer marshall(ByteBuffer out) {
		out.putInt(uid);
		out.putLong(m_uClientGuid);
		out.putInt(m_uSeqId);
		IProtoHelper.marshall(out, text);
		out.putInt(m_uSendTime);
		return out;
	}

	@Override
	public int size() {
		return 4 + 8 + 4 + IProtoHelper.calcMarshallSize(text) + 4;
	}

	@Override
	public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
		try {
			uid = in.getInt();
			m_uClientGuid = in.getLong();
			m_uSeqId = in.getInt();
			text = IProtoHelper.unMarshallByteArray(in);
			m_uSendTime = in.getInt();
		} catch (BufferUnderflowException e) {
			throw new InvalidProtocolData(e);
		}
	}

	@Override
	public String toString() {
		return "PCS_MultiRouteChatMsg{uid=" + uid + ", m_uClientGuid=" + m_uClientGuid + ", m_uSeqId=" + m_uSeqId + ", m_uSendTime=" + m_uSendTime + "}";
	}
}
