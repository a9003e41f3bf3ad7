/*
 * Sends the group join, leave and reget requests over linkd and parses their answers, which arrive
 * in onData for the three uris registered in the constructor. Each request takes a sequence number
 * from the config service and records it in mReqSet. An answer is accepted only while its request
 * id is still in the set, and the id is removed so a repeated answer is dropped. Join and reget
 * answers are repacked into PYYMediaServerInfo and passed to the single listener; leave answers
 * are only logged.
 */
package com.yy.sdk.groupchat;

import android.os.RemoteException;

import com.yy.sdk.linkd.IUriDataHandler;
import com.yy.sdk.outlet.YYGlobals;
import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.call.PLeaveChannel;
import com.yy.sdk.proto.call.PLeaveChannelRes;
import com.yy.sdk.proto.call.PReGetMediaServer;
import com.yy.sdk.proto.call.PReGetMediaServerRes;
import com.yy.sdk.proto.call.PYYMediaServerInfo;
import com.yy.sdk.proto.group.PJoinChannelString;
import com.yy.sdk.proto.group.PJoinChannelStringRes;
import com.yy.sdk.util.LogUI;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashSet;

public class GroupSignalHandler extends IUriDataHandler.Stub {

	private HashSet<Integer> mReqSet;
	private static GroupSignalHandler sInstance = null;
	private ISignalEventListener mEventListener = null;

	public interface ISignalEventListener {
		public void onJoinChannelRes(int sid, PYYMediaServerInfo ms);

		public void onRegetMsRes(int sid, PYYMediaServerInfo ytp);
	}

	/**
	 * The instance is created on the first call, and its constructor registers the answer uris.
	 */
	public static GroupSignalHandler getInstance() {
		if (sInstance == null) {
			sInstance = new GroupSignalHandler();
		}
		return sInstance;
	}

	private GroupSignalHandler() {
		mReqSet = new HashSet<Integer>();
		init();
	}

	private boolean init() {
		try {
			YYGlobals.linkd().regUriHandler(11464, this);
			YYGlobals.linkd().regUriHandler(5832, this);
			YYGlobals.linkd().regUriHandler(1736, this);
		} catch (RemoteException e) {
			LogUI.e("lorlator-group", "[group]register uri handler failed", e);
			return false;
		}
		return true;
	}

	/**
	 * sInstance is kept, so a later getInstance returns this same instance without registering the
	 * uris again.
	 */
	public void deinit() {
		try {
			YYGlobals.linkd().unregUriHandler(11464, this);
			YYGlobals.linkd().unregUriHandler(5832, this);
			YYGlobals.linkd().unregUriHandler(1736, this);
		} catch (RemoteException e) {
			LogUI.e("lorlator-group", "[group]unregister uri handler failed", e);
		}
	}

	/**
	 * Only one listener is held; with null, join and reget answers are still parsed and then
	 * dropped.
	 */
	public void setListener(ISignalEventListener listener) {
		mEventListener = listener;
	}

	/**
	 * If nextSeq throws, the id is 0 and is still recorded, so an answer carrying 0 would then be
	 * accepted.
	 */
	private int getReqId() {
		int seq = 0;
		try {
			seq = YYGlobals.config().nextSeq();
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		synchronized (mReqSet) {
			mReqSet.add(seq);
		}

		return seq;
	}

	/**
	 * Checks and removes under one lock, so each request id validates at most one answer.
	 */
	private boolean isResValid(int reqId) {
		boolean ret = false;
		synchronized (mReqSet) {
			if (mReqSet.contains(reqId)) {
				mReqSet.remove(reqId);
				ret = true;
			}
		}
		return ret;
	}

	/**
	 * Group name and device id are sent as bytes in the platform default charset. It returns false
	 * only when the send throws RemoteException, and the request id stays in mReqSet until an
	 * answer arrives.
	 */
	public boolean sendJoinChannel(String gameStr, int appId, int srcId,
			int ip, String clientMac) {
		PJoinChannelString packet = new PJoinChannelString();
		packet.mReqId = getReqId();
		packet.mSrcId = srcId;
		packet.mGameStr = gameStr.getBytes();
		packet.mClientMac = clientMac.getBytes();
		packet.mAppId = appId;
		packet.mIp = ip;
		packet.mClientType = 1;
		packet.mFlag = 0x0091;

		ByteBuffer bb = IProtoHelper
				.protoToByteBuffer(11208, packet);
		try {
			YYGlobals.linkd().ensureSend(bb.array(), 11464);
		} catch (RemoteException re) {
			LogUI.e("lorlator-group", "send join channel string failed", re);
			return false;
		}

		return true;
	}

	/**
	 * A failed send is only logged; the caller is not told.
	 */
	public void sendLeaveChannel(int myuid, int sid) {
		PLeaveChannel lc = new PLeaveChannel();
		lc.mReqid = getReqId();
		lc.mSid = sid;
		lc.mUid = myuid;
		lc.mSrcId = myuid;
		LogUI.i("lorlator-group", lc.toString());

		ByteBuffer bb = IProtoHelper.protoToByteBuffer(1480, lc);
		try {
			YYGlobals.linkd().ensureSend(bb.array(), 1736);
		} catch (RemoteException re) {
			LogUI.e("lorlator-group", "send join channel string failed", re);
		}
	}

	public void sendRegetMSRequest(int myuid, int sid, int ip) {
		PReGetMediaServer mm = new PReGetMediaServer();
		mm.mReqId = getReqId();
		mm.mSrcId = myuid;
		mm.mUid = myuid;
		mm.mIp = ip;
		mm.mSid = sid;
		// The flag gains 0x20 when a sid is known: sid 0 sends 17, and any other sid sends 17 |
		// 0x20 = 49.
		mm.mFlag = 17;
		if (mm.mSid != 0)
			mm.mFlag |= 0x20;

		ByteBuffer bb = IProtoHelper.protoToByteBuffer(5576, mm);
		try {
			YYGlobals.linkd().ensureSend(bb.array(), 5832);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The payload is read little-endian, after the header when hasHead is set. Join and reget
	 * answers return after dispatch or after a parse failure; unknown uris, leave answers and
	 * leave parse failures fall through to the closing warning.
	 */
	@Override
	public void onData(int uri, byte[] payload, boolean hasHead)
			throws RemoteException {
		LogUI.verbose("lorlator-group", this, "recv uri = " + uri);

		ByteBuffer bb = ByteBuffer.wrap(payload);
		bb.order(ByteOrder.LITTLE_ENDIAN);

		if (hasHead) {
			// skip the packet head
			((Buffer) bb).position(IProtoHelper.HEADER_LEN);
		}

		switch (uri) {
		case 11464:
			PJoinChannelStringRes res = new PJoinChannelStringRes();
			try {
				res.unmarshall(bb);
			} catch (InvalidProtocolData e) {
				e.printStackTrace();
				return;
			}
			// Stale or repeated answers stop here and never reach the listener.
			if (!isResValid(res.reqid))
				return;
			PYYMediaServerInfo ms = new PYYMediaServerInfo();
			ms.mSrcId = res.srcid;
			ms.mTimestamp = res.timestamp;
			ms.mCookie = res.cookie;
			ms.mMediaProxyInfo = res.mediaProxyInfo;
			ms.mVideoProxyInfo = res.videoProxyInfo;
			// The sid is passed on its own; GroupChatImpl keeps it only when the media proxy list
			// is not empty.
			int sid = res.sid;
			if (mEventListener != null)
				mEventListener.onJoinChannelRes(sid, ms);

			return;
		case 5832:
			PReGetMediaServerRes unRes = new PReGetMediaServerRes();

			try {
				unRes.unmarshall(bb);
			} catch (InvalidProtocolData e) {
				e.printStackTrace();
				return;
			}
			if (!isResValid(unRes.mReqId))
				return;

			// wrap into PYYMediaServerInfo
			PYYMediaServerInfo myMs = new PYYMediaServerInfo();
			// Only the two proxy lists are copied; source id, timestamp and cookie are not set for
			// a reget answer.
			myMs.mMediaProxyInfo = unRes.mMediaProxyInfo;
			myMs.mVideoProxyInfo = unRes.mVideoProxyInfo;
			if (mEventListener != null)
				mEventListener.onRegetMsRes(unRes.mSid, myMs);
			return;
		case 1736:
			PLeaveChannelRes lc = new PLeaveChannelRes();
			try {
				lc.unmarshall(bb);
			} catch (InvalidProtocolData e) {
				e.printStackTrace();
				break;
			}
			if (!isResValid(lc.mReqid))
				return;
			LogUI.i("lorlator-group", lc.toString());
			break;

		default:
			break;
		}
		LogUI.w("lorlator-group", "unknown group signal data, uri=" + uri);
	}
}
