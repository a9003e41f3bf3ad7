/*
 * Wraps one sender's offline records as a single IProtoHelper list of OfflineMsgRec.
 * PSC_OfflineMsgRequestNormalRes uses it as the value for each sender uid.
 */
package com.yy.sdk.protocol.offline;

import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.Marshallable;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Vector;

/**
 * The offline messages of one sender.
 */
public class OfflineMsgRecList implements Marshallable {
	public Vector<OfflineMsgRec> m_MsgList = new Vector<OfflineMsgRec>();

	@Override
	public ByteBuffer marshall(ByteBuffer out) {
		IProtoHelper.marshall(out, m_MsgList);
		return out;
	}

	@Override
	public int size() {
		return IProtoHelper.calcMarshallSize(m_MsgList);
	}

	@Override
	public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
		try {
			// A fresh vector is built before reading, so unmarshalling into a reused instance does
			// not mix in records from an earlier packet.
			m_MsgList = new Vector<OfflineMsgRec>();
			IProtoHelper.unMarshall(in, m_MsgList, OfflineMsgRec.class);
		} catch (BufferUnderflowException e) {
			throw new InvalidProtocolData(e);
		}
	}

	@Override
	public String toString() {
		return "OfflineMsgRecList{m_MsgList=" + m_MsgList + "}";
	}
}
