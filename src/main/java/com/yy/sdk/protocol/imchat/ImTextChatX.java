package com.yy.sdk.protocol.imchat;

import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.Marshallable;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * The text of a 1v1 message, inside PCS_MultiRouteChatMsg.text: the message bytes, its version,
 * its place in the sender's 1v1 sequence to this peer (seq, from baseSeq) and the sender's name,
 * null when the sender gave none.
 */
public class ImTextChatX implements Marshallable {
	public byte[] m_strMsg;
	public int version;
	public int seq;
	public int baseSeq;
	public String sender;

	@Override
	public ByteBuffer marshall(ByteBuffer out) {
		IProtoHelper.marshall(out, m_strMsg);
		out.putInt(version);
		out.putInt(seq);
		out.putInt(baseSeq);
		IProtoHelper.marshall(out, sender);
		return out;
	}

	@Override
	public int size() {
		return IProtoHelper.calcMarshallSize(m_strMsg) + 4 + 4 + 4 + IProtoHelper.calcMarshallSize(sender);
	}

	@Override
	public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
		try {
			m_strMsg = IProtoHelper.unMarshallByteArray(in);
			version = in.getInt();
			seq = in.getInt();
			baseSeq = in.getInt();
			sender = IProtoHelper.unMarshallShortString(in);
			if (sender.isEmpty()) {
				sender = null;
			}
		} catch (BufferUnderflowException e) {
			throw new InvalidProtocolData(e);
		}
	}

	@Override
	public String toString() {
		return "ImTextChatX{version=" + version + ", seq=" + seq + ", baseSeq=" + baseSeq + ", sender=" + sender + "}";
	}
}
