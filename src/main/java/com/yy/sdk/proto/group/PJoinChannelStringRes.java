/*
 * Holds the join result: four ints, the cookie bytes and two lists of IpInfo, one for media
 * proxies and one for video proxies. The lists are read in place with IProtoHelper, in the same
 * order marshall writes them.
 */
package com.yy.sdk.proto.group;

import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.IpInfo;
import com.yy.sdk.proto.Marshallable;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Vector;

/**
 * The answer to PJoinChannelString (uri 11464): the channel's sid and its media servers.
 */
public class PJoinChannelStringRes implements Marshallable {
	public int reqid;
	public int srcid;
	public int timestamp;
	public int sid;
	public byte[] cookie;
	public Vector<IpInfo> mediaProxyInfo = new Vector<IpInfo>();
	public Vector<IpInfo> videoProxyInfo = new Vector<IpInfo>();

	@Override
	public ByteBuffer marshall(ByteBuffer out) {
		out.putInt(reqid);
		out.putInt(srcid);
		out.putInt(timestamp);
		out.putInt(sid);
		IProtoHelper.marshall(out, cookie);
		IProtoHelper.marshall(out, mediaProxyInfo);
		IProtoHelper.marshall(out, videoProxyInfo);
		return out;
	}

	@Override
	public int size() {
		// 16 is reqid, srcid, timestamp and sid; the cookie and both proxy lists are sized by
		// IProtoHelper.
		return 16 + IProtoHelper.calcMarshallSize(cookie) + IProtoHelper.calcMarshallSize(mediaProxyInfo)
				+ IProtoHelper.calcMarshallSize(videoProxyInfo);
	}

	@Override
	public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
		try {
			reqid = in.getInt();
			srcid = in.getInt();
			timestamp = in.getInt();
			sid = in.getInt();
			cookie = IProtoHelper.unMarshallByteArray(in);
			IProtoHelper.unMarshall(in, mediaProxyInfo, IpInfo.class);
			IProtoHelper.unMarshall(in, videoProxyInfo, IpInfo.class);
		} catch (BufferUnderflowException e) {
			throw new InvalidProtocolData(e);
		}
	}
}
