/*
 * Answer body for a user lookup, laid out as reqId, uids, names, states. marshall, unmarshall and
 * size() must keep that order. The session uses states as its loop bound and treats state 0 as not
 * found.
 */
package com.yy.sdk.protocol.userinfo;

import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.Marshallable;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * The users found (uri 1283), lined up index by index, with their state (0 unknown, 1 offline,
 * 2 online, as YYMobileSDK.UserState).
 */
public class PSC_QueryUserRes implements Marshallable {
	/**
	 * Matches the reqId of the PCS_QueryUser being answered; the session uses it to find and
	 * remove the pending entry.
	 */
	public int reqId;
	public int[] uids;
	public String[] names;
	public int[] states;

	@Override
	public ByteBuffer marshall(ByteBuffer out) {
		out.putInt(reqId);
		IProtoHelper.marshall(out, uids);
		IProtoHelper.marshall(out, names);
		IProtoHelper.marshall(out, states);
		return out;
	}

	@Override
	public int size() {
		return 4 + IProtoHelper.calcMarshallSize(uids) + IProtoHelper.calcMarshallSize(names) + IProtoHelper.calcMarshallSize(states);
	}

	@Override
	public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
		try {
			reqId = in.getInt();
			uids = IProtoHelper.unMarshallIntArray(in);
			names = IProtoHelper.unMarshallStringArray(in);
			// states is read last, so a packet cut short after names fails here with
			// InvalidProtocolData, and the fields already assigned keep their new values.
			states = IProtoHelper.unMarshallIntArray(in);
		} catch (BufferUnderflowException e) {
			throw new InvalidProtocolData(e);
		}
	}

	@Override
	public String toString() {
		return "PSC_QueryUserRes{reqId=" + reqId + ", uids=" + java.util.Arrays.toString(uids) + ", names=" + java.util.Arrays.toString(names) + ", states=" + java.util.Arrays.toString(states) + "}";
	}
}
