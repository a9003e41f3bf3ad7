/*
 * Decodes the re-request answer: the request id and sid, then the media proxy list and the video
 * proxy list, each a count followed by IpInfo entries.
 */
package com.yy.sdk.proto.call;

import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.IpInfo;
import com.yy.sdk.proto.Marshallable;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Vector;

/**
 * The answer to PReGetMediaServer (uri 5832).
 */
public class PReGetMediaServerRes implements Marshallable {
	public int mReqId;
	public int mSid;
	public Vector<IpInfo> mMediaProxyInfo = new Vector<IpInfo>();
	public Vector<IpInfo> mVideoProxyInfo = new Vector<IpInfo>();

	@Override
	public ByteBuffer marshall(ByteBuffer out) {
		out.putInt(mReqId);
		out.putInt(mSid);
		IProtoHelper.marshall(out, mMediaProxyInfo);
		IProtoHelper.marshall(out, mVideoProxyInfo);
		return out;
	}

	@Override
	public int size() {
		// With both lists empty this is 8 + 4 + 4 = 16 bytes.
		return 8 + IProtoHelper.calcMarshallSize(mMediaProxyInfo) + IProtoHelper.calcMarshallSize(mVideoProxyInfo);
	}

	@Override
	public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
		try {
			mReqId = in.getInt();
			mSid = in.getInt();
			// Entries are appended to the existing vectors, so reading into a reused instance
			// keeps the old entries too.
			IProtoHelper.unMarshall(in, mMediaProxyInfo, IpInfo.class);
			IProtoHelper.unMarshall(in, mVideoProxyInfo, IpInfo.class);
		} catch (BufferUnderflowException e) {
			throw new InvalidProtocolData(e);
		}
	}
}
