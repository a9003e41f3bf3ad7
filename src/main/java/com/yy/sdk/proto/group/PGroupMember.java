package com.yy.sdk.proto.group;

import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.Marshallable;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * One member of a group as the server sends it: role 1 creator, 2 actor, 3 admin; status the
 * call-state bits (0x8 active in the call).
 */
public class PGroupMember implements Marshallable {
	public int mUid;
	public String mName;
	public String mAlias;
	public int mRole;
	public int mStatus;

	@Override
	public ByteBuffer marshall(ByteBuffer out) {
		out.putInt(mUid);
		IProtoHelper.marshall(out, mName);
		IProtoHelper.marshall(out, mAlias);
		out.putInt(mRole);
		out.putInt(mStatus);
		return out;
	}

	@Override
	public int size() {
		return 4 + IProtoHelper.calcMarshallSize(mName) + IProtoHelper.calcMarshallSize(mAlias) + 8;
	}

	@Override
	public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
		try {
			mUid = in.getInt();
			mName = IProtoHelper.unMarshallShortString(in);
			mAlias = IProtoHelper.unMarshallShortString(in);
			mRole = in.getInt();
			mStatus = in.getInt();
		} catch (BufferUnderflowException e) {
			throw new InvalidProtocolData(e);
		}
	}
}
