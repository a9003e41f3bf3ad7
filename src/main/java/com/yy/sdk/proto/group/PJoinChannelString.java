/*
 * Builds a join request for a channel named by a string. Four ints come first, then the game
 * string and client MAC as length-prefixed byte arrays, then two trailing ints, and size mirrors
 * that split.
 */
package com.yy.sdk.proto.group;

import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.Marshallable;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * Joins the voice channel named by a string (uri 11208, answered by PJoinChannelStringRes).
 */
public class PJoinChannelString implements Marshallable {
	public int mReqId;
	public int mSrcId;
	public int mAppId;
	public int mIp;
	public byte[] mGameStr;
	public byte[] mClientMac;
	public int mClientType;
	public int mFlag;

	@Override
	public ByteBuffer marshall(ByteBuffer out) {
		out.putInt(mReqId);
		out.putInt(mSrcId);
		out.putInt(mAppId);
		out.putInt(mIp);
		IProtoHelper.marshall(out, mGameStr);
		IProtoHelper.marshall(out, mClientMac);
		out.putInt(mClientType);
		out.putInt(mFlag);
		return out;
	}

	@Override
	public int size() {
		// 16 covers the four leading ints and 8 covers mClientType and mFlag, which sit after the
		// two byte arrays.
		return 16 + IProtoHelper.calcMarshallSize(mGameStr) + IProtoHelper.calcMarshallSize(mClientMac) + 8;
	}

	@Override
	public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
		try {
			mReqId = in.getInt();
			mSrcId = in.getInt();
			mAppId = in.getInt();
			mIp = in.getInt();
			mGameStr = IProtoHelper.unMarshallByteArray(in);
			mClientMac = IProtoHelper.unMarshallByteArray(in);
			mClientType = in.getInt();
			mFlag = in.getInt();
		} catch (BufferUnderflowException e) {
			throw new InvalidProtocolData(e);
		}
	}
}
