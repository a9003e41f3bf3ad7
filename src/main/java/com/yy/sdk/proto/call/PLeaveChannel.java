/*
 * Carries the four ints of a leave-channel request, reqid, sid, uid and srcId, in that fixed order
 * on the wire.
 */
package com.yy.sdk.proto.call;

import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.Marshallable;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * Leaves a voice channel (uri 1480, answered by PLeaveChannelRes).
 */
public class PLeaveChannel implements Marshallable {
	public int mReqid;
	public int mSid;
	public int mUid;
	public int mSrcId;

	@Override
	public ByteBuffer marshall(ByteBuffer out) {
		out.putInt(mReqid);
		out.putInt(mSid);
		out.putInt(mUid);
		out.putInt(mSrcId);
		return out;
	}

	@Override
	public int size() {
		// Four ints, so always 16 bytes.
		return 16;
	}

	@Override
	public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
		try {
			mReqid = in.getInt();
			mSid = in.getInt();
			mUid = in.getInt();
			mSrcId = in.getInt();
		} catch (BufferUnderflowException e) {
			throw new InvalidProtocolData(e);
		}
	}

	@Override
	public String toString() {
		// sid and uid are masked so they print as unsigned values.
		return "PLeaveChannel{reqid=" + mReqid + ", sid=" + (mSid & 0xffffffffL) + ", uid=" + (mUid & 0xffffffffL)
				+ ", srcId=" + mSrcId + "}";
	}
}
