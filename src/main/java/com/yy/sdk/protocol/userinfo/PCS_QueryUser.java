/*
 * Request body for a user lookup. marshall writes reqId, then uids, then names, and unmarshall
 * reads them back in that same order, so size() must add up to exactly what marshall writes.
 */
package com.yy.sdk.protocol.userinfo;

import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.Marshallable;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * Asks for users by uid and by name (uri 1027, answered on 1283).
 */
public class PCS_QueryUser implements Marshallable {
	/**
	 * Taken from the session's sequence counter and echoed in the answer, which is how the pending
	 * request is found again.
	 */
	public int reqId;
	public int[] uids;
	public String[] names;

	@Override
	public ByteBuffer marshall(ByteBuffer out) {
		out.putInt(reqId);
		IProtoHelper.marshall(out, uids);
		IProtoHelper.marshall(out, names);
		return out;
	}

	@Override
	public int size() {
		return 4 + IProtoHelper.calcMarshallSize(uids) + IProtoHelper.calcMarshallSize(names);
	}

	@Override
	public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
		try {
			reqId = in.getInt();
			uids = IProtoHelper.unMarshallIntArray(in);
			names = IProtoHelper.unMarshallStringArray(in);
		} catch (BufferUnderflowException e) {
			// Running out of bytes partway through is reported as InvalidProtocolData, which the
			// session's packet handler logs before dropping the packet.
			throw new InvalidProtocolData(e);
		}
	}

	@Override
	public String toString() {
		return "PCS_QueryUser{reqId=" + reqId + ", uids=" + java.util.Arrays.toString(uids) + ", names=" + java.util.Arrays.toString(names) + "}";
	}
}
