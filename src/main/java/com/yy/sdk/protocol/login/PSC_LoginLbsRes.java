package com.yy.sdk.protocol.login;

import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.IpInfo;
import com.yy.sdk.proto.Marshallable;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Vector;

/**
 * The LBS's answer (uri 768): resCode 0 or the error (YYMobileSDK.ClientError.fromYYError); the
 * uid, name and app id, the cookie that logs in at linkd, the client's address as the LBS saw it, and
 * the linkd addresses.
 */
public class PSC_LoginLbsRes implements Marshallable {
	public int resCode;
	public int uid;
	public String name;
	public int appId;
	public byte[] cookie;
	public int clientIp;
	public Vector<IpInfo> linkds = new Vector<IpInfo>();

	@Override
	public ByteBuffer marshall(ByteBuffer out) {
		out.putInt(resCode);
		out.putInt(uid);
		IProtoHelper.marshall(out, name);
		out.putInt(appId);
		IProtoHelper.marshall(out, cookie);
		out.putInt(clientIp);
		IProtoHelper.marshall(out, linkds);
		return out;
	}

	@Override
	public int size() {
		return 4 + 4 + IProtoHelper.calcMarshallSize(name) + 4 + IProtoHelper.calcMarshallSize(cookie) + 4 + IProtoHelper.calcMarshallSize(linkds);
	}

	@Override
	public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
		try {
			resCode = in.getInt();
			uid = in.getInt();
			name = IProtoHelper.unMarshallShortString(in);
			appId = in.getInt();
			cookie = IProtoHelper.unMarshallByteArray(in);
			clientIp = in.getInt();
			linkds = new Vector<IpInfo>();
			IProtoHelper.unMarshall(in, linkds, IpInfo.class);
		} catch (BufferUnderflowException e) {
			throw new InvalidProtocolData(e);
		}
	}

	@Override
	public String toString() {
		return "PSC_LoginLbsRes{resCode=" + resCode + ", uid=" + uid + ", name=" + name + ", appId=" + appId + ", clientIp=" + clientIp + ", linkds=" + linkds + "}";
	}
}
