package com.yy.sdk.protocol.offline;

import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.Marshallable;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * Asks for the messages kept while this user was offline (uri 1460, answered on 1716).
 */
public class PCS_OfflineMsgRequestNormal implements Marshallable {


	@Override
	public ByteBuffer marshall(ByteBuffer out) {

		return out;
	}

	@Override
	public int size() {
		return 0;
	}

	@Override
	public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
		try {

		} catch (BufferUnderflowException e) {
			throw new InvalidProtocolData(e);
		}
	}
}
