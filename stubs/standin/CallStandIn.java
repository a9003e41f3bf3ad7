package standin;

import android.os.Parcel;

import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.call.PCallMsg;
import com.yy.sdk.proto.call.PYYMediaServerInfo;
import com.yy.sdk.stat.CallStat;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in: the 1:1 call part of the voice servers (linkd and what stands
 * behind it). It relays call signalling between the two users of a call
 * (PCallMsg), gives each call a session with media-server info for both
 * sides, answers pings and server-list requests for calls it knows, ends a
 * call whose user went away, and keeps the call statistics it is sent. It is
 * hooked into the linkd stand-in, which gives it the packets of its uris with
 * the sender's uid and sends its answers and pushes to logged-in users.
 */
public final class CallStandIn implements VoiceServer.Part {
	/** Reasons of a call that cannot be made (CallController's codes) */
	static final int REMOTE_NOT_REGISTERED = 10240;
	static final int REMOTE_NOT_ONLINE = 10496;

	static final class Call {
		int ssrc;
		int caller;
		int callee;
		int sid;
	}

	private final VoiceServer mLinkd;
	private final Map<Integer, Call> mCalls = new HashMap<Integer, Call>();
	private final List<byte[]> mStats = new ArrayList<byte[]>();
	private final int mMediaPort;
	private int mNextSid = 0x20000001;

	/** mediaPort: where the media servers it hands out listen, a port of this machine. */
	private CallStandIn(VoiceServer linkd, int mediaPort) {
		mLinkd = linkd;
		mMediaPort = mediaPort;
	}

	/** A call part on the voice server, handing out media servers at mediaPort. */
	public static CallStandIn addTo(VoiceServer server, int mediaPort) {
		CallStandIn calls = new CallStandIn(server, mediaPort);
		server.addPart(PCallMsg.REQUEST_URIS, calls);
		return calls;
	}

	/** The call statistics received so far, for a run to read. */
	public synchronized List<CallStat> callStats() {
		List<CallStat> out = new ArrayList<CallStat>();
		for (byte[] b : mStats) {
			Parcel p = Parcel.obtain();
			p.unmarshall(b, 0, b.length);
			p.setDataPosition(0);
			out.add(CallStat.CREATOR.createFromParcel(p));
			p.recycle();
		}
		return out;
	}

	/** A logged-in user's connection went away: the other side of the user's call is told. */
	@Override
	public synchronized void onLogout(int uid) {
		for (Call c : new ArrayList<Call>(mCalls.values())) {
			if (c.caller == uid || c.callee == uid) {
				mCalls.remove(c.ssrc);
				PCallMsg end = msg(c.ssrc);
				end.mReason = REMOTE_NOT_ONLINE;
				mLinkd.send(c.caller == uid ? c.callee : c.caller, PCallMsg.URI_STOP + 256, end);
			}
		}
	}

	/** One packet from a logged-in user, the header still in front. */
	@Override
	public synchronized void onPacket(int uid, int uri, ByteBuffer packet) throws InvalidProtocolData {
		packet.order(ByteOrder.LITTLE_ENDIAN);
		IProtoHelper.skipHeader(packet);
		PCallMsg in = new PCallMsg();
		in.unmarshall(packet);
		if (uri == PCallMsg.URI_START) {
			start(uid, in);
			return;
		}
		if (uri == PCallMsg.URI_STAT) {
			mStats.add(in.mData);
			mLinkd.send(uid, uri + 256, msg(0));
			return;
		}
		Call c = mCalls.get(in.mSsrc);
		if (c == null || (c.caller != uid && c.callee != uid)) {
			return; // no such call, or not the sender's: no answer
		}
		int peer = c.caller == uid ? c.callee : c.caller;
		PCallMsg out = msg(c.ssrc);
		out.mFromUid = uid;
		if (uri == PCallMsg.URI_RINGING) {
			out.mUVersion = in.mUVersion;
			mLinkd.send(peer, uri + 256, out);
		} else if (uri == PCallMsg.URI_ANSWER) {
			out.mReason = in.mReason;
			out.mCallType = in.mCallType;
			out.mNetworkType = in.mNetworkType;
			if (in.mReason != 0) {
				mCalls.remove(c.ssrc);
			}
			mLinkd.send(peer, uri + 256, out);
		} else if (uri == PCallMsg.URI_STOP) {
			mCalls.remove(c.ssrc);
			out.mReason = in.mReason;
			mLinkd.send(peer, uri + 256, out);
		} else if (uri == PCallMsg.URI_EXCHANGE) {
			out.mKey = in.mKey;
			out.mValue = in.mValue;
			mLinkd.send(peer, uri + 256, out);
		} else if (uri == PCallMsg.URI_PING) {
			mLinkd.send(uid, uri + 256, out);
		} else if (uri == PCallMsg.URI_REGET) {
			out.mSid = c.sid;
			out.mMsInfo = mediaInfo(uid, c.sid);
			mLinkd.send(uid, uri + 256, out);
		}
	}

	/** A new call: refused when the callee is unknown or away, else a session for both sides. */
	private void start(int caller, PCallMsg in) {
		int callee = mLinkd.uidOf(in.mName);
		PCallMsg res = msg(in.mSsrc);
		if (callee == 0 || callee == caller) {
			res.mReason = REMOTE_NOT_REGISTERED;
		} else if (!mLinkd.isOnline(in.mName)) {
			res.mReason = REMOTE_NOT_ONLINE;
		}
		if (res.mReason != 0 || mCalls.containsKey(in.mSsrc)) {
			mLinkd.send(caller, PCallMsg.URI_START + 256, res);
			return;
		}
		Call c = new Call();
		c.ssrc = in.mSsrc;
		c.caller = caller;
		c.callee = callee;
		c.sid = mNextSid++;
		mCalls.put(c.ssrc, c);

		res.mSid = c.sid;
		res.mToUid = callee;
		res.mMsInfo = mediaInfo(caller, c.sid);
		mLinkd.send(caller, PCallMsg.URI_START + 256, res);

		PCallMsg incoming = msg(c.ssrc);
		incoming.mFromUid = caller;
		incoming.mToUid = callee;
		String name = mLinkd.nameOf(caller);
		incoming.mName = name == null ? "" : name;
		incoming.mCallType = in.mCallType;
		incoming.mInitCallType = in.mInitCallType;
		incoming.mNetworkType = in.mNetworkType;
		incoming.mUVersion = in.mUVersion;
		incoming.mSid = c.sid;
		incoming.mMsInfo = mediaInfo(callee, c.sid);
		mLinkd.send(callee, PCallMsg.URI_INCOMING, incoming);
	}

	private static PCallMsg msg(int ssrc) {
		PCallMsg m = new PCallMsg();
		m.mSsrc = ssrc;
		return m;
	}

	private PYYMediaServerInfo mediaInfo(int uid, int sid) {
		PYYMediaServerInfo info = new PYYMediaServerInfo();
		info.mSrcId = uid;
		info.mTimestamp = (int) (System.currentTimeMillis() / 1000);
		info.mCookie = ByteBuffer.allocate(8).putInt(uid).putInt(sid).array();
		info.mMediaProxyInfo = GroupStandIn.mediaServers(mMediaPort);
		info.mVideoProxyInfo = GroupStandIn.mediaServers(mMediaPort);
		return info;
	}
}
