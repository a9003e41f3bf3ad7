package com.yy.sdk.proto.group;

import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.Marshallable;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * A group request to linkd. The uri names the operation; each answer comes back as a PGroupOpRes
 * on the request's uri + 256 and carries mReqId back. Which fields an operation reads:
 * CREATE groupNo, data (name), uids; INVITE gid, data, uids; KICK gid, uids; KICK_MEDIA gid, sid,
 * uids; UPDATE_NAME / UPDATE_ALIAS / UPDATE_EXTENSION / SEND_MSG gid, data; UPDATE_FLAG gid, flag,
 * opType, uids; START_CALL gid, uids; INVITE_CALL gid, sid, uids; ANSWER_CALL gid, sid, flag (1
 * accept); JOIN_CHANNEL / LEAVE_CHANNEL / REGET_CHANNEL gid, sid; BIND_CALL sid, uids2
 * (inviters), uids; PULL_NAME gids; FETCH_GROUPS gid (0 = all); the others gid only.
 */
public class PGroupOp implements Marshallable {
	private static final int GROUP_SVR = 74;

	public static final int URI_CREATE = (2 << 8) | GROUP_SVR;
	public static final int URI_INVITE = (4 << 8) | GROUP_SVR;
	public static final int URI_KICK = (6 << 8) | GROUP_SVR;
	public static final int URI_KICK_MEDIA = (8 << 8) | GROUP_SVR;
	public static final int URI_LEAVE = (10 << 8) | GROUP_SVR;
	public static final int URI_JOIN = (12 << 8) | GROUP_SVR;
	public static final int URI_UPDATE_NAME = (14 << 8) | GROUP_SVR;
	public static final int URI_GET_ROLE = (16 << 8) | GROUP_SVR;
	public static final int URI_START_CALL = (18 << 8) | GROUP_SVR;
	public static final int URI_JOIN_CALL = (20 << 8) | GROUP_SVR;
	public static final int URI_INVITE_CALL = (22 << 8) | GROUP_SVR;
	public static final int URI_ANSWER_CALL = (24 << 8) | GROUP_SVR;
	public static final int URI_LEAVE_CALL = (26 << 8) | GROUP_SVR;
	public static final int URI_JOIN_CHANNEL = (28 << 8) | GROUP_SVR;
	public static final int URI_LEAVE_CHANNEL = (30 << 8) | GROUP_SVR;
	public static final int URI_REGET_CHANNEL = (32 << 8) | GROUP_SVR;
	public static final int URI_BIND_CALL = (34 << 8) | GROUP_SVR;
	public static final int URI_PULL_STATUS = (36 << 8) | GROUP_SVR;
	public static final int URI_FETCH_GROUPS = (38 << 8) | GROUP_SVR;
	public static final int URI_PULL_MEDIA_INFO = (40 << 8) | GROUP_SVR;
	public static final int URI_SUBSCRIBE = (42 << 8) | GROUP_SVR;
	public static final int URI_PULL_NAME = (44 << 8) | GROUP_SVR;
	public static final int URI_UPDATE_FLAG = (46 << 8) | GROUP_SVR;
	public static final int URI_UPDATE_ALIAS = (48 << 8) | GROUP_SVR;
	public static final int URI_UPDATE_EXTENSION = (50 << 8) | GROUP_SVR;
	public static final int URI_PING = (52 << 8) | GROUP_SVR;
	public static final int URI_SEND_MSG = (54 << 8) | GROUP_SVR;

	public static final int[] REQUEST_URIS = { URI_CREATE, URI_INVITE, URI_KICK, URI_KICK_MEDIA, URI_LEAVE,
			URI_JOIN, URI_UPDATE_NAME, URI_GET_ROLE, URI_START_CALL, URI_JOIN_CALL, URI_INVITE_CALL,
			URI_ANSWER_CALL, URI_LEAVE_CALL, URI_JOIN_CHANNEL, URI_LEAVE_CHANNEL, URI_REGET_CHANNEL,
			URI_BIND_CALL, URI_PULL_STATUS, URI_FETCH_GROUPS, URI_PULL_MEDIA_INFO, URI_SUBSCRIBE, URI_PULL_NAME,
			URI_UPDATE_FLAG, URI_UPDATE_ALIAS, URI_UPDATE_EXTENSION, URI_PING, URI_SEND_MSG };

	public int mReqId;
	public long mGid;
	public int mGroupNo;
	public int mSid;
	public int mFlag;
	public short mOpType;
	public int[] mUids = new int[0];
	public int[] mUids2 = new int[0];
	public long[] mGids = new long[0];
	public byte[] mData;

	@Override
	public ByteBuffer marshall(ByteBuffer out) {
		out.putInt(mReqId);
		out.putLong(mGid);
		out.putInt(mGroupNo);
		out.putInt(mSid);
		out.putInt(mFlag);
		out.putShort(mOpType);
		IProtoHelper.marshall(out, mUids);
		IProtoHelper.marshall(out, mUids2);
		out.putInt(mGids.length);
		for (long gid : mGids) {
			out.putLong(gid);
		}
		IProtoHelper.marshall(out, mData);
		return out;
	}

	@Override
	public int size() {
		return 26 + IProtoHelper.calcMarshallSize(mUids) + IProtoHelper.calcMarshallSize(mUids2) + 4
				+ 8 * mGids.length + IProtoHelper.calcMarshallSize(mData);
	}

	@Override
	public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
		try {
			mReqId = in.getInt();
			mGid = in.getLong();
			mGroupNo = in.getInt();
			mSid = in.getInt();
			mFlag = in.getInt();
			mOpType = in.getShort();
			mUids = IProtoHelper.unMarshallIntArray(in);
			mUids2 = IProtoHelper.unMarshallIntArray(in);
			int n = in.getInt();
			if (n < 0 || n * 8L > in.remaining()) {
				throw new InvalidProtocolData("bad gid count " + n);
			}
			mGids = new long[n];
			for (int i = 0; i < n; i++) {
				mGids[i] = in.getLong();
			}
			mData = IProtoHelper.unMarshallByteArray(in);
		} catch (BufferUnderflowException e) {
			throw new InvalidProtocolData(e);
		}
	}
}
