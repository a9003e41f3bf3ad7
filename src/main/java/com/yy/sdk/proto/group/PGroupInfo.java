/*
 * Reads and writes a group entry: an 8-byte gid, an int sid, a length-prefixed name kept as raw
 * bytes, and a count-prefixed member list.
 */
package com.yy.sdk.proto.group;

import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.Marshallable;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Vector;

/**
 * One group in a list the server sends: gid, sid, name and members.
 */
public class PGroupInfo implements Marshallable {
	public long mGid;
	public int mSid;
	public byte[] mName;
	public Vector<PGroupMember> mMembers = new Vector<PGroupMember>();

	@Override
	public ByteBuffer marshall(ByteBuffer out) {
		out.putLong(mGid);
		out.putInt(mSid);
		IProtoHelper.marshall(out, mName);
		IProtoHelper.marshall(out, mMembers);
		return out;
	}

	@Override
	public int size() {
		// 12 is the gid's 8 bytes plus the sid's 4.
		return 12 + IProtoHelper.calcMarshallSize(mName) + IProtoHelper.calcMarshallSize(mMembers);
	}

	@Override
	public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
		try {
			mGid = in.getLong();
			mSid = in.getInt();
			mName = IProtoHelper.unMarshallByteArray(in);
			// Members are appended to mMembers without clearing it first.
			IProtoHelper.unMarshall(in, mMembers, PGroupMember.class);
		} catch (BufferUnderflowException e) {
			throw new InvalidProtocolData(e);
		}
	}
}
