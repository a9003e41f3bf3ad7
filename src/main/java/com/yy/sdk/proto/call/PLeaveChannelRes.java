/*
 * Holds only the request id of the leave-channel answer, read and written as one int.
 */
package com.yy.sdk.proto.call;

import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.Marshallable;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * The answer to PLeaveChannel (uri 1736).
 */
public class PLeaveChannelRes implements Marshallable {
	public int mReqid;

	@Override
	public ByteBuffer marshall(ByteBuffer out) {
		out.putInt(mReqid);
		return out;
	}

	@Override
	public int size() {
		return 4;
	}

	@Override
	public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
		try {
			// A body shorter than 4 bytes raises BufferUnderflowException, which is turned into
			// InvalidProtocolData.
			mReqid = in.getInt();
		} catch (BufferUnderflowException e) {
			throw new InvalidProtocolData(e);
		}
	}

	@Override
	public String toString() {
		return "PLeaveChannelRes{reqid=" + mReqid + "}";
	}
}
