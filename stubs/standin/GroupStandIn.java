package standin;

import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.IpInfo;
import com.yy.sdk.proto.call.PLeaveChannel;
import com.yy.sdk.proto.call.PLeaveChannelRes;
import com.yy.sdk.proto.call.PReGetMediaServer;
import com.yy.sdk.proto.call.PReGetMediaServerRes;
import com.yy.sdk.proto.call.PYYMediaServerInfo;
import com.yy.sdk.proto.group.PGroupInfo;
import com.yy.sdk.proto.group.PGroupMember;
import com.yy.sdk.proto.group.PGroupOp;
import com.yy.sdk.proto.group.PGroupOpRes;
import com.yy.sdk.proto.group.PJoinChannelString;
import com.yy.sdk.proto.group.PJoinChannelStringRes;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * Stand-in: the group and channel part of the voice servers (linkd and what
 * stands behind it). It keeps groups with their members, roles, names, calls
 * and channels, answers each group request from that state, pushes state and
 * member changes to the members, relays room messages, starts group calls
 * and hands out media-server info. It is hooked into the linkd stand-in,
 * which gives it the packets of its uris with the sender's uid and sends its
 * answers and pushes to logged-in users.
 */
public final class GroupStandIn implements VoiceServer.Part {
	static final int URI_JOIN_CHANNEL = 11208;
	static final int URI_LEAVE_CHANNEL = 1480;
	static final int URI_REGET_MS = 5576;

	static final int ROLE_CREATOR = 1;
	static final int ROLE_ACTOR = 2;
	static final int ROLE_ADMIN = 3;
	static final int ST_IN_CALL = 0x8;
	static final int NUMBER_LIMIT = 100;
	static final int KICK_BY_ADMIN = 4;

	static final class Group {
		long gid;
		int sid;
		String name;
		String extension = "";
		final Map<Integer, Integer> roles = new LinkedHashMap<Integer, Integer>();
		final Map<Integer, String> aliases = new HashMap<Integer, String>();
		final Set<Integer> inCall = new LinkedHashSet<Integer>();

		int state() {
			return inCall.isEmpty() ? 1 : 2;
		}
	}

	static final class Channel {
		int sid;
		final Set<Integer> members = new LinkedHashSet<Integer>();
	}

	private final VoiceServer mLinkd;
	private final Map<Long, Group> mGroups = new LinkedHashMap<Long, Group>();
	private final Map<String, Channel> mChannels = new HashMap<String, Channel>();
	private final int mMediaPort;
	private int mNextSid = 100001;

	/** mediaPort: where the media servers it hands out listen, a port of this machine. */
	private GroupStandIn(VoiceServer linkd, int mediaPort) {
		mLinkd = linkd;
		mMediaPort = mediaPort;
	}

	/** Hooks a group part into the voice server's linkd and returns it. */
	public static GroupStandIn addTo(VoiceServer server, int mediaPort) {
		GroupStandIn groups = new GroupStandIn(server, mediaPort);
		server.addPart(uris(), groups);
		return groups;
	}

	/** The uris this part answers. */
	private static int[] uris() {
		int[] uris = new int[PGroupOp.REQUEST_URIS.length + 3];
		System.arraycopy(PGroupOp.REQUEST_URIS, 0, uris, 0, PGroupOp.REQUEST_URIS.length);
		int n = PGroupOp.REQUEST_URIS.length;
		uris[n] = URI_JOIN_CHANNEL;
		uris[n + 1] = URI_LEAVE_CHANNEL;
		uris[n + 2] = URI_REGET_MS;
		return uris;
	}

	/** The uids in a channel, for a run to read. */
	public synchronized List<Integer> channelMembers(String channel) {
		Channel c = mChannels.get(channel);
		return c == null ? new ArrayList<Integer>() : new ArrayList<Integer>(c.members);
	}

	/** The uids of a group and of its call, for a run to read. */
	public synchronized List<Integer> groupMembers(long gid, boolean inCallOnly) {
		Group g = mGroups.get(gid);
		if (g == null) {
			return new ArrayList<Integer>();
		}
		return new ArrayList<Integer>(inCallOnly ? g.inCall : g.roles.keySet());
	}

	/** A logged-in user's connection went away: the user leaves every call and channel. */
	@Override
	public synchronized void onLogout(int uid) {
		for (Group g : mGroups.values()) {
			if (g.inCall.contains(uid)) {
				leaveCall(g, uid);
			}
		}
		for (Channel c : mChannels.values()) {
			c.members.remove(uid);
		}
	}

	/** One packet from a logged-in user, the header still in front. */
	@Override
	public synchronized void onPacket(int uid, int uri, ByteBuffer packet) throws InvalidProtocolData {
		packet.order(ByteOrder.LITTLE_ENDIAN);
		IProtoHelper.skipHeader(packet);
		if (uri == URI_JOIN_CHANNEL) {
			PJoinChannelString req = new PJoinChannelString();
			req.unmarshall(packet);
			onJoinChannel(uid, req);
		} else if (uri == URI_LEAVE_CHANNEL) {
			PLeaveChannel req = new PLeaveChannel();
			req.unmarshall(packet);
			for (Channel c : mChannels.values()) {
				if (c.sid == req.mSid) {
					c.members.remove(uid);
				}
			}
			PLeaveChannelRes res = new PLeaveChannelRes();
			res.mReqid = req.mReqid;
			mLinkd.send(uid, URI_LEAVE_CHANNEL + 256, res);
		} else if (uri == URI_REGET_MS) {
			PReGetMediaServer req = new PReGetMediaServer();
			req.unmarshall(packet);
			PReGetMediaServerRes res = new PReGetMediaServerRes();
			res.mReqId = req.mReqId;
			res.mSid = req.mSid;
			res.mMediaProxyInfo = mediaServers();
			res.mVideoProxyInfo = mediaServers();
			mLinkd.send(uid, URI_REGET_MS + 256, res);
		} else {
			PGroupOp op = new PGroupOp();
			op.unmarshall(packet);
			onGroupOp(uid, uri, op);
		}
	}

	private void onJoinChannel(int uid, PJoinChannelString req) {
		String name = new String(req.mGameStr);
		Channel c = mChannels.get(name);
		if (c == null) {
			c = new Channel();
			c.sid = mNextSid++;
			mChannels.put(name, c);
		}
		c.members.add(uid);
		PJoinChannelStringRes res = new PJoinChannelStringRes();
		res.reqid = req.mReqId;
		res.srcid = req.mSrcId;
		res.timestamp = (int) (System.currentTimeMillis() / 1000);
		res.sid = c.sid;
		res.cookie = cookie(uid, c.sid);
		res.mediaProxyInfo = mediaServers();
		res.videoProxyInfo = mediaServers();
		mLinkd.send(uid, URI_JOIN_CHANNEL + 256, res);
	}

	private static byte[] cookie(int uid, int sid) {
		return ByteBuffer.allocate(8).putInt(uid).putInt(sid).array();
	}

	private Vector<IpInfo> mediaServers() {
		return mediaServers(mMediaPort);
	}

	/** One media server on this machine at port; the call part hands out the same. */
	static Vector<IpInfo> mediaServers(int port) {
		IpInfo ip = new IpInfo();
		ip.mIp = 0x0100007F; // 127.0.0.1, first byte lowest
		ip.mTcpPorts.add((short) port);
		ip.mUdpPorts.add((short) port);
		Vector<IpInfo> list = new Vector<IpInfo>();
		list.add(ip);
		return list;
	}

	private PGroupOpRes res(PGroupOp op, Group g, int resCode) {
		PGroupOpRes res = new PGroupOpRes();
		res.mReqId = op.mReqId;
		res.mResCode = resCode;
		res.mGid = g == null ? op.mGid : g.gid;
		res.mSid = g == null ? op.mSid : g.sid;
		res.mState = g == null ? 0 : g.state();
		return res;
	}

	private PGroupMember member(Group g, int uid) {
		PGroupMember m = new PGroupMember();
		m.mUid = uid;
		m.mName = mLinkd.nameOf(uid);
		m.mAlias = g.aliases.get(uid);
		Integer role = g.roles.get(uid);
		m.mRole = role == null ? 0 : role;
		m.mStatus = g.inCall.contains(uid) ? ST_IN_CALL : 0;
		return m;
	}

	private Vector<PGroupMember> members(Group g, Iterable<Integer> uids) {
		Vector<PGroupMember> list = new Vector<PGroupMember>();
		for (int uid : uids) {
			list.add(member(g, uid));
		}
		return list;
	}

	private PGroupInfo info(Group g) {
		PGroupInfo info = new PGroupInfo();
		info.mGid = g.gid;
		info.mSid = g.sid;
		info.mName = g.name.getBytes();
		info.mMembers = members(g, g.roles.keySet());
		return info;
	}

	private static int[] toArray(Iterable<Integer> uids) {
		List<Integer> list = new ArrayList<Integer>();
		for (int uid : uids) {
			list.add(uid);
		}
		int[] a = new int[list.size()];
		for (int i = 0; i < a.length; i++) {
			a[i] = list.get(i);
		}
		return a;
	}

	/** Pushes to every member of the group but one (0: to all). */
	private void push(Group g, int except, int uri, PGroupOpRes msg) {
		for (int member : new ArrayList<Integer>(g.roles.keySet())) {
			if (member != except) {
				mLinkd.send(member, uri, msg);
			}
		}
	}

	private void pushState(Group g) {
		PGroupOpRes st = new PGroupOpRes();
		st.mGid = g.gid;
		st.mSid = g.sid;
		st.mState = g.state();
		push(g, 0, PGroupOpRes.PUSH_STATE, st);
	}

	private void pushMemberState(Group g, int except, int flag, Iterable<Integer> uids) {
		PGroupOpRes ms = new PGroupOpRes();
		ms.mGid = g.gid;
		ms.mSid = g.sid;
		ms.mFlag = flag;
		ms.mMembers = members(g, uids);
		for (int member : new ArrayList<Integer>(g.inCall)) {
			if (member != except) {
				mLinkd.send(member, PGroupOpRes.PUSH_MEMBER_STATE, ms);
			}
		}
	}

	private void joinCall(Group g, int uid) {
		boolean wasIdle = g.inCall.isEmpty();
		g.inCall.add(uid);
		if (wasIdle) {
			pushState(g);
		}
		List<Integer> joiner = new ArrayList<Integer>();
		joiner.add(uid);
		pushMemberState(g, uid, 1, joiner);
	}

	private void leaveCall(Group g, int uid) {
		if (!g.inCall.remove(uid)) {
			return;
		}
		List<Integer> leaver = new ArrayList<Integer>();
		leaver.add(uid);
		pushMemberState(g, uid, 3, leaver);
		if (g.inCall.isEmpty()) {
			pushState(g);
		}
	}

	private void inviteToCall(Group g, int inviter, int[] uids) {
		for (int uid : uids) {
			if (g.roles.containsKey(uid) && !g.inCall.contains(uid)) {
				PGroupOpRes inv = new PGroupOpRes();
				inv.mGid = g.gid;
				inv.mSid = g.sid;
				inv.mUid = inviter;
				mLinkd.send(uid, PGroupOpRes.PUSH_INVITE_CALL, inv);
			}
		}
	}

	private void onGroupOp(int uid, int uri, PGroupOp op) {
		if (uri == PGroupOp.URI_CREATE) {
			Group g = new Group();
			g.sid = mNextSid++;
			g.gid = (1L << 32) | (g.sid & 0xFFFFFFFFL);
			g.name = op.mData == null ? "" : new String(op.mData);
			g.roles.put(uid, ROLE_CREATOR);
			for (int friend : op.mUids) {
				if (friend != uid && mLinkd.nameOf(friend) != null) {
					g.roles.put(friend, ROLE_ACTOR);
				}
			}
			mGroups.put(g.gid, g);
			PGroupOpRes res = res(op, g, 0);
			res.mGroupNo = op.mGroupNo;
			res.mData = op.mData;
			res.mMembers = members(g, g.roles.keySet());
			mLinkd.send(uid, uri + 256, res);
			PGroupOpRes inv = res(op, g, 0);
			inv.mUids = toArray(g.roles.keySet());
			inv.mMembers = res.mMembers;
			push(g, uid, PGroupOpRes.PUSH_INVITE, inv);
			return;
		}
		if (uri == PGroupOp.URI_PULL_NAME) {
			PGroupOpRes res = res(op, null, 0);
			for (long gid : op.mGids) {
				Group g = mGroups.get(gid);
				if (g != null) {
					PGroupInfo info = new PGroupInfo();
					info.mGid = g.gid;
					info.mName = g.name.getBytes();
					res.mGroups.add(info);
				}
			}
			mLinkd.send(uid, uri + 256, res);
			return;
		}
		if (uri == PGroupOp.URI_FETCH_GROUPS) {
			PGroupOpRes res = res(op, null, 0);
			for (Group g : mGroups.values()) {
				if (g.roles.containsKey(uid) && (op.mGid == 0 || op.mGid == g.gid)) {
					res.mGroups.add(info(g));
				}
			}
			mLinkd.send(uid, uri + 256, res);
			return;
		}
		if (uri == PGroupOp.URI_BIND_CALL) {
			op.mGid = (1L << 32) | (op.mSid & 0xFFFFFFFFL);
		}
		Group g = mGroups.get(op.mGid);
		if (uri == PGroupOp.URI_LEAVE && (g == null || !g.roles.containsKey(uid))) {
			// Leaving a group one is not in leaves one out of it, as asked.
			PGroupOpRes res = res(op, g, 0);
			res.mUid = uid;
			mLinkd.send(uid, uri + 256, res);
			return;
		}
		if (g == null) {
			// No such group: every request with an answer fails with code 1.
			if (uri != PGroupOp.URI_KICK_MEDIA && uri != PGroupOp.URI_ANSWER_CALL && uri != PGroupOp.URI_LEAVE_CALL
					&& uri != PGroupOp.URI_LEAVE_CHANNEL) {
				mLinkd.send(uid, uri + 256, res(op, null, 1));
			}
			return;
		}
		boolean member = g.roles.containsKey(uid);
		Integer role = g.roles.get(uid);
		boolean manager = role != null && (role == ROLE_CREATOR || role == ROLE_ADMIN);

		if (uri == PGroupOp.URI_JOIN) {
			boolean isNew = !member;
			if (isNew) {
				g.roles.put(uid, ROLE_ACTOR);
			}
			// The state reaches the joiner before the join result, so the joiner can join the call
			// at once.
			PGroupOpRes st = res(op, g, 0);
			mLinkd.send(uid, PGroupOpRes.PUSH_STATE, st);
			mLinkd.send(uid, uri + 256, res(op, g, 0));
			if (isNew) {
				PGroupOpRes inv = res(op, g, 0);
				inv.mUids = new int[] { uid };
				inv.mMembers = members(g, g.roles.keySet());
				push(g, uid, PGroupOpRes.PUSH_INVITE, inv);
			}
		} else if (uri == PGroupOp.URI_PULL_STATUS) {
			mLinkd.send(uid, uri + 256, res(op, g, 0));
		} else if (!member) {
			// The remaining requests are for members only.
			if (uri != PGroupOp.URI_KICK_MEDIA && uri != PGroupOp.URI_ANSWER_CALL && uri != PGroupOp.URI_LEAVE_CALL
					&& uri != PGroupOp.URI_LEAVE_CHANNEL) {
				mLinkd.send(uid, uri + 256, res(op, g, 1));
			}
		} else if (uri == PGroupOp.URI_LEAVE) {
			leaveCall(g, uid);
			g.roles.remove(uid);
			g.aliases.remove(uid);
			PGroupOpRes res = res(op, g, 0);
			res.mUid = uid;
			mLinkd.send(uid, uri + 256, res);
			push(g, uid, PGroupOpRes.PUSH_LEAVE, res);
		} else if (uri == PGroupOp.URI_INVITE) {
			List<Integer> added = new ArrayList<Integer>();
			for (int friend : op.mUids) {
				if (!g.roles.containsKey(friend) && mLinkd.nameOf(friend) != null
						&& g.roles.size() < NUMBER_LIMIT) {
					g.roles.put(friend, ROLE_ACTOR);
					added.add(friend);
				}
			}
			PGroupOpRes res = res(op, g, added.size() == op.mUids.length ? 0 : 2);
			res.mUids = toArray(added);
			res.mFlag = NUMBER_LIMIT;
			res.mMembers = members(g, added);
			mLinkd.send(uid, uri + 256, res);
			PGroupOpRes inv = res(op, g, 0);
			inv.mUids = toArray(g.roles.keySet());
			inv.mMembers = members(g, g.roles.keySet());
			push(g, uid, PGroupOpRes.PUSH_INVITE, inv);
		} else if (uri == PGroupOp.URI_KICK) {
			if (!manager) {
				mLinkd.send(uid, uri + 256, res(op, g, 2));
				return;
			}
			mLinkd.send(uid, uri + 256, res(op, g, 0));
			for (int kicked : op.mUids) {
				if (kicked != uid && g.roles.containsKey(kicked)) {
					PGroupOpRes k = res(op, g, 0);
					k.mUid = kicked;
					push(g, 0, PGroupOpRes.PUSH_KICKED, k);
					leaveCall(g, kicked);
					g.roles.remove(kicked);
				}
			}
		} else if (uri == PGroupOp.URI_UPDATE_NAME) {
			g.name = op.mData == null ? "" : new String(op.mData);
			PGroupOpRes res = res(op, g, 0);
			res.mData = op.mData;
			mLinkd.send(uid, uri + 256, res);
			push(g, uid, PGroupOpRes.PUSH_NAME, res);
		} else if (uri == PGroupOp.URI_GET_ROLE) {
			PGroupOpRes res = res(op, g, 0);
			res.mFlag = role;
			mLinkd.send(uid, uri + 256, res);
		} else if (uri == PGroupOp.URI_START_CALL || uri == PGroupOp.URI_JOIN_CALL) {
			// Joining the call of an idle group starts it.
			joinCall(g, uid);
			mLinkd.send(uid, uri + 256, res(op, g, 0));
			if (uri == PGroupOp.URI_START_CALL) {
				inviteToCall(g, uid, op.mUids);
			}
		} else if (uri == PGroupOp.URI_INVITE_CALL) {
			PGroupOpRes res = res(op, g, g.inCall.contains(uid) ? 0 : 1);
			res.mUid = uid;
			mLinkd.send(uid, uri + 256, res);
			if (res.mResCode == 0) {
				inviteToCall(g, uid, op.mUids);
			}
		} else if (uri == PGroupOp.URI_ANSWER_CALL) {
			if (op.mFlag == 1) {
				joinCall(g, uid);
			}
		} else if (uri == PGroupOp.URI_LEAVE_CALL) {
			leaveCall(g, uid);
		} else if (uri == PGroupOp.URI_KICK_MEDIA) {
			if (manager) {
				for (int kicked : op.mUids) {
					if (kicked != uid && g.inCall.contains(kicked)) {
						leaveCall(g, kicked);
						PGroupOpRes end = res(op, g, 0);
						end.mFlag = KICK_BY_ADMIN;
						mLinkd.send(kicked, PGroupOpRes.PUSH_CALL_END, end);
					}
				}
			}
		} else if (uri == PGroupOp.URI_JOIN_CHANNEL || uri == PGroupOp.URI_REGET_CHANNEL) {
			PGroupOpRes res = res(op, g, g.inCall.contains(uid) ? 0 : 1);
			res.mMediaInfo = mediaInfo(uid, g);
			mLinkd.send(uid, uri + 256, res);
		} else if (uri == PGroupOp.URI_LEAVE_CHANNEL) {
			// The call itself is left with LEAVE_CALL.
		} else if (uri == PGroupOp.URI_BIND_CALL) {
			for (int m : op.mUids) {
				if (g.roles.containsKey(m)) {
					g.inCall.add(m);
				}
			}
			PGroupOpRes res = res(op, g, 0);
			res.mUids = toArray(g.inCall);
			mLinkd.send(uid, uri + 256, res);
		} else if (uri == PGroupOp.URI_PULL_MEDIA_INFO) {
			PGroupOpRes res = res(op, g, 0);
			res.mMembers = members(g, g.roles.keySet());
			mLinkd.send(uid, uri + 256, res);
		} else if (uri == PGroupOp.URI_SUBSCRIBE || uri == PGroupOp.URI_PING) {
			mLinkd.send(uid, uri + 256, res(op, g, 0));
		} else if (uri == PGroupOp.URI_UPDATE_FLAG) {
			if (!manager) {
				mLinkd.send(uid, uri + 256, res(op, g, 2));
				return;
			}
			List<Integer> changed = new ArrayList<Integer>();
			for (int target : op.mUids) {
				if (op.mFlag == 0x20000 && g.roles.containsKey(target) && g.roles.get(target) != ROLE_CREATOR) {
					g.roles.put(target, op.mOpType == 0 ? ROLE_ADMIN : ROLE_ACTOR);
					changed.add(target);
				}
			}
			PGroupOpRes res = res(op, g, 0);
			res.mFlag = op.mFlag;
			res.mOpType = op.mOpType;
			res.mUids = toArray(changed);
			mLinkd.send(uid, uri + 256, res);
			PGroupOpRes flag = res(op, g, 0);
			flag.mFlag = op.mOpType == 0 ? op.mFlag : 1;
			flag.mMembers = members(g, changed);
			push(g, uid, PGroupOpRes.PUSH_FLAG, flag);
		} else if (uri == PGroupOp.URI_SEND_MSG) {
			mLinkd.send(uid, uri + 256, res(op, g, 0));
			PGroupOpRes msg = res(op, g, 0);
			msg.mUid = uid;
			msg.mData = op.mData;
			msg.mMembers.add(member(g, uid));
			push(g, uid, PGroupOpRes.PUSH_MSG, msg);
		} else if (uri == PGroupOp.URI_UPDATE_ALIAS) {
			g.aliases.put(uid, op.mData == null ? "" : new String(op.mData));
			PGroupOpRes res = res(op, g, 0);
			res.mData = op.mData;
			mLinkd.send(uid, uri + 256, res);
		} else if (uri == PGroupOp.URI_UPDATE_EXTENSION) {
			g.extension = op.mData == null ? "" : new String(op.mData);
			PGroupOpRes res = res(op, g, 0);
			res.mData = op.mData;
			res.mUid = uid;
			mLinkd.send(uid, uri + 256, res);
			push(g, uid, PGroupOpRes.PUSH_EXTENSION, res);
		}
	}

	private PYYMediaServerInfo mediaInfo(int uid, Group g) {
		PYYMediaServerInfo info = new PYYMediaServerInfo();
		info.mSrcId = uid;
		info.mTimestamp = (int) (System.currentTimeMillis() / 1000);
		info.mCookie = cookie(uid, g.sid);
		info.mMediaProxyInfo = mediaServers();
		info.mVideoProxyInfo = mediaServers();
		return info;
	}
}
