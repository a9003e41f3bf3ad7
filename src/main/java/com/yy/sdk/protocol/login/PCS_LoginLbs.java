/*
 * Builds the LBS login request: two strings, the auth type, two more strings and the client
 * version. Its int fields are interleaved with the strings, so marshall, size and unmarshall must
 * all keep the exact field order.
 */
package com.yy.sdk.protocol.login;

import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.Marshallable;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * Login at the LBS (uri 512, answered on 768): the app's id and secret, the auth type
 * (YYMobileSDK.AuthType), the user id and token, and the client version word.
 */
public class PCS_LoginLbs implements Marshallable {
	public String appId;
	public String appSecret;
	public int authType;
	public String userId;
	public String token;
	public int clientVer;

	@Override
	public ByteBuffer marshall(ByteBuffer out) {
		IProtoHelper.marshall(out, appId);
		IProtoHelper.marshall(out, appSecret);
		out.putInt(authType);
		IProtoHelper.marshall(out, userId);
		IProtoHelper.marshall(out, token);
		out.putInt(clientVer);
		return out;
	}

	@Override
	public int size() {
		// The two 4s are authType and clientVer, which sit at different points in the layout;
		// every other term is a string size.
		return IProtoHelper.calcMarshallSize(appId) + IProtoHelper.calcMarshallSize(appSecret) + 4 + IProtoHelper.calcMarshallSize(userId) + IProtoHelper.calcMarshallSize(token) + 4;
	}

	@Override
	public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
		try {
			appId = IProtoHelper.unMarshallShortString(in);
			appSecret = IProtoHelper.unMarshallShortString(in);
			authType = in.getInt();
			userId = IProtoHelper.unMarshallShortString(in);
			token = IProtoHelper.unMarshallShortString(in);
			clientVer = in.getInt();
		} catch (BufferUnderflowException e) {
			throw new InvalidProtocolData(e);
		}
	}

	@Override
	public String toString() {
		return "PCS_LoginLbs{appId=" + appId + ", appSecret=" + appSecret + ", authType=" + authType + ", userId=" + userId + ", token=" + token + ", clientVer=" + clientVer + "}";
	}
}
