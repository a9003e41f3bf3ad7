/*
 * Has an empty body: the uri alone carries the acknowledgement.
 */
package com.yy.sdk.protocol.offline;

import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.Marshallable;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * Acknowledges the offline messages received, so the server drops them (uri 1972).
 */
public class PCS_OfflineMsgNormalACK implements Marshallable {


	@Override
	public ByteBuffer marshall(ByteBuffer out) {

		return out;
	}

	@Override
	public int size() {
		// Must stay 0 to match marshall, which writes nothing.
		return 0;
	}

	@Override
	public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
		// Nothing is read, so any bytes that follow in the buffer are left unconsumed.
		try {

		} catch (BufferUnderflowException e) {
			throw new InvalidProtocolData(e);
		}
	}
}
