/*
 * Writes and reads the six int fields of a media-server re-request in declaration order, 24 bytes
 * in all.
 */
package com.yy.sdk.proto.call;

import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.Marshallable;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * Asks again for a channel's media servers (uri 5576, answered by PReGetMediaServerRes).
 */
public class PReGetMediaServer implements Marshallable {
	public int mReqId;
	public int mSrcId;
	public int mUid;
	public int mIp;
	public int mSid;
	public int mFlag;

	@Override
	public ByteBuffer marshall(ByteBuffer out) {
		// The field order here and in unmarshall is the wire layout, so reordering the fields
		// breaks the exchange with the server.
		out.putInt(mReqId);
		out.putInt(mSrcId);
		out.putInt(mUid);
		out.putInt(mIp);
		out.putInt(mSid);
		out.putInt(mFlag);
		return out;
	}

	@Override
	public int size() {
		return 24;
	}

	@Override
	public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
		try {
			mReqId = in.getInt();
			mSrcId = in.getInt();
			mUid = in.getInt();
			mIp = in.getInt();
			mSid = in.getInt();
			mFlag = in.getInt();
		} catch (BufferUnderflowException e) {
			throw new InvalidProtocolData(e);
		}
	}
}
