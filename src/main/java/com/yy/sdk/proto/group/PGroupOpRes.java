/*
 * Carries a group-service result or push in one fixed layout: nine fixed-width header fields, then
 * the data bytes, the uid array, the member and group lists and the media server info. marshall,
 * size and unmarshall walk the fields in the same order, and a reader depends on that order. size
 * adds the fixed 40-byte header to the sizes IProtoHelper reports for the variable parts. A short
 * buffer turns into InvalidProtocolData instead of escaping as BufferUnderflowException.
 */
package com.yy.sdk.proto.group;

import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.Marshallable;
import com.yy.sdk.proto.call.PYYMediaServerInfo;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Vector;

/**
 * An answer to a PGroupOp (on its uri + 256, mReqId echoed, mResCode 0 = success) or a push from
 * linkd on one of the PUSH_ uris. mUid is the user the event is about (leaver, kicked user,
 * inviter, sender); mMembers the members concerned, mGroups the groups of a list, mMediaInfo the
 * media servers of a channel.
 */
public class PGroupOpRes implements Marshallable {
	/**
	 * Each push uri puts the command in the bits above the low byte and this value in the low
	 * byte, so every push here shares low byte 74.
	 */
	private static final int GROUP_SVR = 74;

	/**
	 * Example: 101 << 8 = 25856, and 25856 | 74 = 25930.
	 */
	public static final int PUSH_INVITE = (101 << 8) | GROUP_SVR;
	public static final int PUSH_LEAVE = (103 << 8) | GROUP_SVR;
	public static final int PUSH_KICKED = (105 << 8) | GROUP_SVR;
	public static final int PUSH_NAME = (107 << 8) | GROUP_SVR;
	public static final int PUSH_INVITE_CALL = (109 << 8) | GROUP_SVR;
	public static final int PUSH_CALL_END = (111 << 8) | GROUP_SVR;
	public static final int PUSH_STATE = (113 << 8) | GROUP_SVR;
	public static final int PUSH_MEMBER_STATE = (115 << 8) | GROUP_SVR;
	public static final int PUSH_FLAG = (117 << 8) | GROUP_SVR;
	public static final int PUSH_EXTENSION = (119 << 8) | GROUP_SVR;
	public static final int PUSH_MSG = (121 << 8) | GROUP_SVR;

	/**
	 * Lists all eleven push uris, in ascending command order from 101 to 121.
	 */
	public static final int[] PUSH_URIS = { PUSH_INVITE, PUSH_LEAVE, PUSH_KICKED, PUSH_NAME, PUSH_INVITE_CALL,
			PUSH_CALL_END, PUSH_STATE, PUSH_MEMBER_STATE, PUSH_FLAG, PUSH_EXTENSION, PUSH_MSG };

	public int mReqId;
	public int mResCode;
	public long mGid;
	public int mGroupNo;
	public int mSid;
	public int mUid;
	public int mFlag;
	public int mOpType;
	/** Group state: 1 normal, 2 in call. */
	public int mState;
	public byte[] mData;
	/**
	 * The lists and the media info start out empty rather than null, so a freshly built instance
	 * hands IProtoHelper and PYYMediaServerInfo real objects.
	 */
	public int[] mUids = new int[0];
	public Vector<PGroupMember> mMembers = new Vector<PGroupMember>();
	public Vector<PGroupInfo> mGroups = new Vector<PGroupInfo>();
	public PYYMediaServerInfo mMediaInfo = new PYYMediaServerInfo();

	@Override
	public ByteBuffer marshall(ByteBuffer out) {
		out.putInt(mReqId);
		out.putInt(mResCode);
		out.putLong(mGid);
		out.putInt(mGroupNo);
		out.putInt(mSid);
		out.putInt(mUid);
		out.putInt(mFlag);
		out.putInt(mOpType);
		out.putInt(mState);
		IProtoHelper.marshall(out, mData);
		IProtoHelper.marshall(out, mUids);
		IProtoHelper.marshall(out, mMembers);
		IProtoHelper.marshall(out, mGroups);
		mMediaInfo.marshall(out);
		return out;
	}

	@Override
	public int size() {
		// 40 is the fixed header: eight ints of 4 bytes plus mGid's 8 bytes; it must change
		// whenever a fixed field is added or removed.
		return 40 + IProtoHelper.calcMarshallSize(mData) + IProtoHelper.calcMarshallSize(mUids)
				+ IProtoHelper.calcMarshallSize(mMembers) + IProtoHelper.calcMarshallSize(mGroups) + mMediaInfo.size();
	}

	@Override
	public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
		try {
			mReqId = in.getInt();
			mResCode = in.getInt();
			mGid = in.getLong();
			mGroupNo = in.getInt();
			mSid = in.getInt();
			mUid = in.getInt();
			mFlag = in.getInt();
			mOpType = in.getInt();
			mState = in.getInt();
			mData = IProtoHelper.unMarshallByteArray(in);
			mUids = IProtoHelper.unMarshallIntArray(in);
			IProtoHelper.unMarshall(in, mMembers, PGroupMember.class);
			IProtoHelper.unMarshall(in, mGroups, PGroupInfo.class);
			mMediaInfo.unmarshall(in);
		} catch (BufferUnderflowException e) {
			throw new InvalidProtocolData(e);
		}
	}
}
