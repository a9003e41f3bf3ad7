package com.yy.sdk.protocol.offline;

import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.Marshallable;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * One message kept for an offline user: the sender uid, its text type (the uri its handler is
 * registered under), the uri of the packet held in text, the seq id and the send time in seconds.
 */
public class OfflineMsgRec implements Marshallable {
	public int uid;
	public int m_uTextType;
	public int m_uOUri;
	public int m_uSeqId;
	public int m_uSendTime;
	public byte[] text;

	@Override
	public ByteBuffer marshall(ByteBuffer out) {
		out.putInt(uid);
		out.putInt(m_uTextType);
		out.putInt(m_uOUri);
		out.putInt(m_uSeqId);
		out.putInt(m_uSendTime);
		IProtoHelper.marshall(out, text);
		return out;
	}

	@Override
	public int size() {
		return 4 + 4 + 4 + 4 + 4 + IProtoHelper.calcMarshallSize(text);
	}

	@Override
	public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
		try {
			uid = in.getInt();
			m_uTextType = in.getInt();
			m_uOUri = in.getInt();
			m_uSeqId = in.getInt();
			m_uSendTime = in.getInt();
			text = IProtoHelper.unMarshallByteArray(in);
		} catch (BufferUnderflowException e) {
			throw new InvalidProtocolData(e);
		}
	}

	@Override
	public String toString() {
		return "OfflineMsgRec{uid=" + uid + ", m_uTextType=" + m_uTextType + ", m_uOUri=" + m_uOUri + ", m_uSeqId=" + m_uSeqId + ", m_uSendTime=" + m_uSendTime + "}";
	}
}
