/*
 * Logs in at linkd in three fields: the uid, the cookie as a length-prefixed byte array, and the
 * client version.
 */
package com.yy.sdk.protocol.login;

import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.Marshallable;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * Login at linkd with the LBS's cookie (uri 1024, answered on 1280).
 */
public class PCS_LoginLinkd implements Marshallable {
	public int uid;
	public byte[] cookie;
	public int clientVer;

	@Override
	public ByteBuffer marshall(ByteBuffer out) {
		out.putInt(uid);
		IProtoHelper.marshall(out, cookie);
		out.putInt(clientVer);
		return out;
	}

	@Override
	public int size() {
		return 4 + IProtoHelper.calcMarshallSize(cookie) + 4;
	}

	@Override
	public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
		try {
			uid = in.getInt();
			cookie = IProtoHelper.unMarshallByteArray(in);
			clientVer = in.getInt();
		} catch (BufferUnderflowException e) {
			throw new InvalidProtocolData(e);
		}
	}

	@Override
	public String toString() {
		// The cookie bytes are not printed; only uid and clientVer appear.
		return "PCS_LoginLinkd{uid=" + uid + ", clientVer=" + clientVer + "}";
	}
}
