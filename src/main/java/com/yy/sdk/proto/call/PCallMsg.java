package com.yy.sdk.proto.call;

import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.Marshallable;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * A 1:1 call signalling message on linkd. The uri names it; what linkd sends back for a request
 * arrives on the request's uri + 256, at the sender (START: the call's session or the refusal,
 * PING, REGET, STAT) or at the peer (ANSWER: accepted or refused, STOP: ended, EXCHANGE, RINGING:
 * alerting). INCOMING is linkd's push to the callee. Which fields a message carries:
 * START ssrc, toName, callType, initCallType, networkType, uVersion / START res ssrc, reason (0 or
 * the refusal), sid, toUid, uVersion, msInfo; INCOMING ssrc, fromUid, fromName, callType,
 * initCallType, networkType, sid, uVersion, missed, msInfo; RINGING ssrc, uVersion; ANSWER ssrc,
 * reason (0 accept, else the refusal), callType, networkType; STOP ssrc, reason; EXCHANGE ssrc,
 * toUid, key, value; PING ssrc; REGET ssrc, sid / res sid, msInfo; STAT data.
 */
public class PCallMsg implements Marshallable {
	private static final int CALL_SVR = 75;

	public static final int URI_START = (2 << 8) | CALL_SVR;
	public static final int URI_ANSWER = (4 << 8) | CALL_SVR;
	public static final int URI_STOP = (6 << 8) | CALL_SVR;
	public static final int URI_EXCHANGE = (8 << 8) | CALL_SVR;
	public static final int URI_PING = (10 << 8) | CALL_SVR;
	public static final int URI_REGET = (12 << 8) | CALL_SVR;
	public static final int URI_STAT = (14 << 8) | CALL_SVR;
	public static final int URI_RINGING = (16 << 8) | CALL_SVR;
	public static final int URI_INCOMING = (18 << 8) | CALL_SVR;

	public static final int[] REQUEST_URIS = { URI_START, URI_ANSWER, URI_STOP, URI_EXCHANGE, URI_PING, URI_REGET,
			URI_STAT, URI_RINGING };

	public int mSsrc;
	public int mSid;
	public int mFromUid;
	public int mToUid;
	public String mName = "";
	public int mCallType;
	public int mInitCallType;
	public int mNetworkType;
	public int mReason;
	public int mUVersion;
	public int mMissed;
	public String mKey = "";
	public String mValue = "";
	public byte[] mData;
	public PYYMediaServerInfo mMsInfo;

	@Override
	public ByteBuffer marshall(ByteBuffer out) {
		out.putInt(mSsrc);
		out.putInt(mSid);
		out.putInt(mFromUid);
		out.putInt(mToUid);
		IProtoHelper.marshall(out, mName);
		out.putInt(mCallType);
		out.putInt(mInitCallType);
		out.putInt(mNetworkType);
		out.putInt(mReason);
		out.putInt(mUVersion);
		out.putInt(mMissed);
		IProtoHelper.marshall(out, mKey);
		IProtoHelper.marshall(out, mValue);
		IProtoHelper.marshall(out, mData);
		out.put((byte) (mMsInfo == null ? 0 : 1));
		if (mMsInfo != null) {
			mMsInfo.marshall(out);
		}
		return out;
	}

	@Override
	public int size() {
		return 16 + IProtoHelper.calcMarshallSize(mName) + 24 + IProtoHelper.calcMarshallSize(mKey)
				+ IProtoHelper.calcMarshallSize(mValue) + IProtoHelper.calcMarshallSize(mData) + 1
				+ (mMsInfo == null ? 0 : mMsInfo.size());
	}

	@Override
	public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
		try {
			mSsrc = in.getInt();
			mSid = in.getInt();
			mFromUid = in.getInt();
			mToUid = in.getInt();
			mName = IProtoHelper.unMarshallShortString(in);
			mCallType = in.getInt();
			mInitCallType = in.getInt();
			mNetworkType = in.getInt();
			mReason = in.getInt();
			mUVersion = in.getInt();
			mMissed = in.getInt();
			mKey = IProtoHelper.unMarshallShortString(in);
			mValue = IProtoHelper.unMarshallShortString(in);
			mData = IProtoHelper.unMarshallByteArray(in);
			if (in.get() != 0) {
				mMsInfo = new PYYMediaServerInfo();
				mMsInfo.unmarshall(in);
			} else {
				mMsInfo = null;
			}
		} catch (BufferUnderflowException e) {
			throw new InvalidProtocolData(e);
		}
	}

	@Override
	public String toString() {
		return "PCallMsg{ssrc=" + mSsrc + ", sid=" + mSid + ", from=" + mFromUid + ", to=" + mToUid + ", name=" + mName
				+ ", type=" + mCallType + "/" + mInitCallType + ", reason=" + mReason + ", missed=" + mMissed
				+ ", key=" + mKey + ", msInfo=" + mMsInfo + "}";
	}
}
