/*
 * Runs an LBS listener on loopback port 14001, retrying every 200 ms for up to ten minutes while
 * the port is taken, and a linkd listener on a free loopback port, one per JVM, each connection on
 * its own daemon thread reading little-endian length-prefixed packets. The LBS checks the app
 * secret and user name, gives a uid on first login and a new 16-byte cookie each time, and names
 * linkd. Linkd needs that cookie at login and closes a connection that sends anything first; a
 * newer login kicks the older one. Offline 1v1 messages stay queued until acknowledged, and other
 * uris go to added parts.
 */
package standin;

import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.IpInfo;
import com.yy.sdk.proto.Marshallable;
import com.yy.sdk.protocol.imchat.PCS_MultiRouteChatMsg;
import com.yy.sdk.protocol.imchat.PCS_MultiRouteChatMsgRes;
import com.yy.sdk.protocol.imchat.PCS_SendChatMsg;
import com.yy.sdk.protocol.imchat.PCS_TransmitMsg;
import com.yy.sdk.protocol.imchat.PSC_SendChatMsgRes;
import com.yy.sdk.protocol.imchat.PSC_TransmitMsgNotify;
import com.yy.sdk.protocol.imchat.PSC_TransmitMsgRes;
import com.yy.sdk.protocol.login.PCS_LoginLbs;
import com.yy.sdk.protocol.login.PCS_LoginLinkd;
import com.yy.sdk.protocol.login.PSC_KickOff;
import com.yy.sdk.protocol.login.PSC_LoginLbsRes;
import com.yy.sdk.protocol.login.PSC_LoginLinkdRes;
import com.yy.sdk.protocol.offline.OfflineMsgRec;
import com.yy.sdk.protocol.offline.OfflineMsgRecList;
import com.yy.sdk.protocol.offline.PSC_OfflineMsgRequestNormalRes;
import com.yy.sdk.protocol.userinfo.PCS_QueryUser;
import com.yy.sdk.protocol.userinfo.PSC_QueryUserRes;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in: the voice servers, one small program on this machine. An LBS
 * (LbsLinkManager's test environment, port 14001) checks the app
 * and the user, hands out a uid, a cookie and where linkd is; linkd logs the
 * user in with that cookie, kicks an older session of the same user, answers
 * user queries, relays 1v1 and transmitted messages, keeps 1v1 messages for
 * users who are offline until they fetch and acknowledge them, and hands the
 * packets of other uris to the parts added by uri (groups, calls).
 */
public final class VoiceServer {
	/**
	 * LbsLinkManager's first port for the test environment (lbsIndex 1), the one it tries first.
	 */
	static final int LBS_PORT = 14001;

	/** Error codes the client knows (YYMobileSDK.ClientError.fromYYError). */
	static final int ERR_APP_VERIFY = 21;
	static final int ERR_USER_VERIFY = 23;
	static final int AUTH_USERNAME = 4;
	static final int USER_UNKNOWN = 0, USER_OFFLINE = 1, USER_ONLINE = 2;
	static final int TEXT_TYPE_1V1 = 0;

	/** A part of linkd that answers the uris it is added under. */
	public interface Part {
		/** One packet from a logged-in user, the header still in front. */
		void onPacket(int uid, int uri, ByteBuffer packet) throws InvalidProtocolData;

		/** The user's session ended. */
		void onLogout(int uid);
	}

	final class Session {
		final Socket socket;
		int uid;

		Session(Socket socket) {
			this.socket = socket;
		}

		synchronized void send(int uri, Marshallable msg) {
			ByteBuffer bb = IProtoHelper.protoToByteBuffer(uri, msg);
			try {
				OutputStream out = socket.getOutputStream();
				out.write(bb.array(), 0, bb.limit());
				out.flush();
			} catch (IOException e) {
				close(this);
			}
		}
	}

	private final SecureRandom mRandom = new SecureRandom();
	private final Map<String, String> mApps = new HashMap<String, String>();
	private final Map<String, Integer> mUids = new HashMap<String, Integer>();
	private final Map<Integer, String> mNames = new HashMap<Integer, String>();
	private final Map<Integer, byte[]> mCookies = new HashMap<Integer, byte[]>();
	private final Map<Integer, Session> mOnline = new HashMap<Integer, Session>();
	private final Map<Integer, List<OfflineMsgRec>> mOffline = new HashMap<Integer, List<OfflineMsgRec>>();
	/** Offline messages handed out and not yet acknowledged, by receiver. */
	private final Map<Integer, List<OfflineMsgRec>> mOfflineSent = new HashMap<Integer, List<OfflineMsgRec>>();
	private final Map<Integer, Integer> mSeqs = new HashMap<Integer, Integer>();
	private final Map<Integer, Part> mParts = new HashMap<Integer, Part>();
	private final List<Part> mAllParts = new CopyOnWriteArrayList<Part>();
	private final List<String> mLog = new CopyOnWriteArrayList<String>();
	private int mNextUid = 10001;
	private ServerSocket mLbs;
	private ServerSocket mLinkd;
	private volatile boolean mStopped;
	private static VoiceServer sRunning;

	/** The app credentials the client is built with are registered here. */
	public VoiceServer() {
		mApps.put("YOUR_APP_ID", "YOUR_APP_SECRET");
	}

	/** Answers the uris given through part. */
	public synchronized void addPart(int[] uris, Part part) {
		for (int uri : uris) {
			mParts.put(uri, part);
		}
		mAllParts.add(part);
	}

	/**
	 * Starts the LBS on the first LBS port, which the client tries first, and linkd on any free
	 * port. One server runs per JVM; a server of another run on this machine is waited for.
	 */
	public void start() throws IOException {
		synchronized (VoiceServer.class) {
			if (sRunning != null) {
				throw new IllegalStateException("a VoiceServer already runs in this JVM; use it");
			}
			sRunning = this;
		}
		long deadline = System.currentTimeMillis() + 10 * 60 * 1000;
		while (true) {
			try {
				mLbs = new ServerSocket();
				mLbs.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), LBS_PORT));
				break;
			} catch (IOException e) {
				mLbs.close();
				if (System.currentTimeMillis() > deadline) {
					sRunning = null;
					throw e;
				}
				try {
					Thread.sleep(200);
				} catch (InterruptedException ie) {
					throw new IOException(ie);
				}
			}
		}
		mLinkd = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		accept(mLbs, true);
		accept(mLinkd, false);
		log("started: lbs " + mLbs.getLocalPort() + ", linkd " + mLinkd.getLocalPort());
	}

	public int lbsPort() {
		return mLbs.getLocalPort();
	}

	public void stop() {
		mStopped = true;
		synchronized (VoiceServer.class) {
			if (sRunning == this) {
				sRunning = null;
			}
		}
		try {
			mLbs.close();
			mLinkd.close();
		} catch (IOException e) {
			// closing
		}
		List<Session> sessions;
		synchronized (this) {
			sessions = new ArrayList<Session>(mOnline.values());
		}
		for (Session s : sessions) {
			close(s);
		}
	}

	/** What reached the server, one line per event. */
	public List<String> log() {
		return new ArrayList<String>(mLog);
	}

	private void log(String line) {
		mLog.add(line);
		System.out.println("[voice-server] " + line);
	}

	/** The connection of a logged-in user breaks, as when the network goes away. */
	public void dropConnection(String name) {
		Session s;
		synchronized (this) {
			Integer uid = mUids.get(name);
			s = uid == null ? null : mOnline.get(uid);
		}
		if (s != null) {
			log("drop " + name);
			close(s);
		}
	}

	public synchronized boolean isOnline(String name) {
		Integer uid = mUids.get(name);
		return uid != null && mOnline.containsKey(uid);
	}

	/** Sends to the user's connection if the user is logged in. */
	public void send(int uid, int uri, Marshallable msg) {
		Session s;
		synchronized (this) {
			s = mOnline.get(uid);
		}
		if (s != null) {
			s.send(uri, msg);
		}
	}

	/** The name the user logged in with, or null for an unknown uid. */
	public synchronized String nameOf(int uid) {
		return mNames.get(uid);
	}

	/** The uid of a user who has logged in, or 0 for an unknown name. */
	public synchronized int uidOf(String name) {
		Integer uid = mUids.get(name);
		return uid == null ? 0 : uid;
	}

	public synchronized boolean isOnline(int uid) {
		return mOnline.containsKey(uid);
	}

	static int ipToInt(InetAddress addr) {
		byte[] b = addr.getAddress();
		return (b[0] & 0xFF) | (b[1] & 0xFF) << 8 | (b[2] & 0xFF) << 16 | (b[3] & 0xFF) << 24;
	}

	private void accept(final ServerSocket server, final boolean lbs) {
		Thread t = new Thread("voice-server-" + (lbs ? "lbs" : "linkd")) {
			@Override
			public void run() {
				while (!mStopped) {
					try {
						final Socket s = server.accept();
						Thread c = new Thread("voice-server-conn") {
							@Override
							public void run() {
								serve(new Session(s), lbs);
							}
						};
						c.setDaemon(true);
						c.start();
					} catch (IOException e) {
						return;
					}
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}

	private void serve(Session s, boolean lbs) {
		try {
			DataInputStream in = new DataInputStream(s.socket.getInputStream());
			byte[] lenBytes = new byte[4];
			while (true) {
				in.readFully(lenBytes);
				int len = ByteBuffer.wrap(lenBytes).order(ByteOrder.LITTLE_ENDIAN).getInt();
				if (len < IProtoHelper.HEADER_LEN || len > 1024 * 1024) {
					break;
				}
				byte[] packet = new byte[len];
				System.arraycopy(lenBytes, 0, packet, 0, 4);
				in.readFully(packet, 4, len - 4);
				ByteBuffer bb = ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN);
				int uri = IProtoHelper.peekUri(bb);
				try {
					if (lbs) {
						onLbsPacket(s, uri, bb);
					} else {
						onLinkdPacket(s, uri, bb);
					}
				} catch (InvalidProtocolData e) {
					log("bad packet, uri " + uri + ": " + e);
				}
			}
		} catch (IOException e) {
			// the connection ended
		}
		close(s);
	}

	private void close(Session s) {
		try {
			s.socket.close();
		} catch (IOException e) {
			// already closed
		}
		boolean wasOnline;
		synchronized (this) {
			wasOnline = s.uid != 0 && mOnline.get(s.uid) == s;
			if (wasOnline) {
				mOnline.remove(s.uid);
				requeueOffline(s.uid);
			}
		}
		if (wasOnline) {
			log("logout " + nameOf(s.uid));
			for (Part p : mAllParts) {
				p.onLogout(s.uid);
			}
		}
	}

	private void onLbsPacket(Session s, int uri, ByteBuffer packet) throws InvalidProtocolData {
		if (uri != 512) {
			return;
		}
		PCS_LoginLbs req = new PCS_LoginLbs();
		IProtoHelper.unmarshall(packet, req);
		PSC_LoginLbsRes res = new PSC_LoginLbsRes();
		synchronized (this) {
			String secret = mApps.get(req.appId);
			if (secret == null || !secret.equals(req.appSecret)) {
				res.resCode = ERR_APP_VERIFY;
			} else if (!validUser(req)) {
				res.resCode = ERR_USER_VERIFY;
			} else {
				Integer uid = mUids.get(req.userId);
				if (uid == null) {
					uid = mNextUid++;
					mUids.put(req.userId, uid);
					mNames.put(uid, req.userId);
				}
				byte[] cookie = new byte[16];
				mRandom.nextBytes(cookie);
				mCookies.put(uid, cookie);
				res.uid = uid;
				res.name = req.userId;
				res.appId = new ArrayList<String>(mApps.keySet()).indexOf(req.appId) + 1;
				res.cookie = cookie;
				res.clientIp = ipToInt(s.socket.getInetAddress());
				IpInfo linkd = new IpInfo();
				linkd.mIp = ipToInt(mLinkd.getInetAddress());
				linkd.mTcpPorts.add((short) mLinkd.getLocalPort());
				res.linkds.add(linkd);
			}
		}
		log("lbs login " + req.userId + " -> " + (res.resCode == 0 ? "uid " + res.uid : "refused " + res.resCode));
		s.send(768, res);
	}

	/** A user name: 1 to 32 characters, no spaces; other auth types also need their token. */
	private static boolean validUser(PCS_LoginLbs req) {
		String id = req.userId;
		if (id == null || id.isEmpty() || id.length() > 32 || !id.equals(id.replaceAll("\\s", ""))) {
			return false;
		}
		return req.authType == AUTH_USERNAME || (req.token != null && !req.token.isEmpty());
	}

	private void onLinkdPacket(Session s, int uri, ByteBuffer packet) throws InvalidProtocolData {
		if (uri == 1024) {
			onLinkdLogin(s, packet);
			return;
		}
		if (s.uid == 0) {
			log("uri " + uri + " before login, closing");
			close(s);
			return;
		}
		switch (uri) {
		case 1025:
			close(s);
			break;
		case 1027:
			onQuery(s, packet);
			break;
		case 1028:
			onTransmit(s, packet);
			break;
		case 3872:
			on1v1(s, packet);
			break;
		case 3616:
			PCS_MultiRouteChatMsgRes ack = new PCS_MultiRouteChatMsgRes();
			IProtoHelper.unmarshall(packet, ack);
			log("1v1 ack from " + nameOf(s.uid) + " seq " + ack.m_uSeqId);
			break;
		case 1460:
			onOfflineRequest(s);
			break;
		case 1972:
			synchronized (this) {
				List<OfflineMsgRec> acked = mOfflineSent.remove(s.uid);
				log("offline ack from " + nameOf(s.uid) + ": " + (acked == null ? 0 : acked.size()));
			}
			break;
		default:
			Part part;
			synchronized (this) {
				part = mParts.get(uri);
			}
			if (part != null) {
				part.onPacket(s.uid, uri, packet);
			} else {
				log("no part for uri " + uri);
			}
		}
	}

	private void onLinkdLogin(Session s, ByteBuffer packet) throws InvalidProtocolData {
		PCS_LoginLinkd req = new PCS_LoginLinkd();
		IProtoHelper.unmarshall(packet, req);
		PSC_LoginLinkdRes res = new PSC_LoginLinkdRes();
		Session old = null;
		synchronized (this) {
			byte[] cookie = mCookies.get(req.uid);
			if (cookie == null || !Arrays.equals(cookie, req.cookie)) {
				res.resCode = ERR_USER_VERIFY;
			} else {
				old = mOnline.get(req.uid);
				s.uid = req.uid;
				mOnline.put(req.uid, s);
			}
		}
		if (old != null && old != s) {
			log("kick older session of " + nameOf(req.uid));
			PSC_KickOff kick = new PSC_KickOff();
			kick.reason = 1;
			old.send(1536, kick);
			old.uid = 0;
			close(old);
		}
		log("linkd login uid " + req.uid + " -> " + res.resCode);
		s.send(1280, res);
	}

	private void onQuery(Session s, ByteBuffer packet) throws InvalidProtocolData {
		PCS_QueryUser req = new PCS_QueryUser();
		IProtoHelper.unmarshall(packet, req);
		int n = req.uids.length + req.names.length;
		PSC_QueryUserRes res = new PSC_QueryUserRes();
		res.reqId = req.reqId;
		res.uids = new int[n];
		res.names = new String[n];
		res.states = new int[n];
		synchronized (this) {
			for (int i = 0; i < n; i++) {
				int uid;
				String name;
				if (i < req.uids.length) {
					uid = req.uids[i];
					name = mNames.get(uid);
				} else {
					name = req.names[i - req.uids.length];
					Integer u = mUids.get(name);
					uid = u == null ? 0 : u;
				}
				boolean known = name != null && uid != 0 && mNames.containsKey(uid);
				res.uids[i] = uid;
				res.names[i] = name == null ? "" : name;
				res.states[i] = !known ? USER_UNKNOWN : mOnline.containsKey(uid) ? USER_ONLINE : USER_OFFLINE;
			}
		}
		log("query from " + nameOf(s.uid) + ": " + Arrays.toString(res.names) + " " + Arrays.toString(res.states));
		s.send(1283, res);
	}

	private void onTransmit(Session s, ByteBuffer packet) throws InvalidProtocolData {
		PCS_TransmitMsg req = new PCS_TransmitMsg();
		IProtoHelper.unmarshall(packet, req);
		PSC_TransmitMsgRes res = new PSC_TransmitMsgRes();
		res.reqId = req.reqId;
		Session to;
		synchronized (this) {
			Integer uid = mUids.get(req.toUser);
			to = uid == null ? null : mOnline.get(uid);
			res.resCode = uid == null ? 2 : to == null ? 1 : 0;
		}
		if (to != null) {
			PSC_TransmitMsgNotify notify = new PSC_TransmitMsgNotify();
			notify.fromUser = nameOf(s.uid);
			notify.content = req.content;
			to.send(1537, notify);
		}
		log("transmit " + nameOf(s.uid) + " -> " + req.toUser + ": " + res.resCode);
		s.send(1284, res);
	}

	private void on1v1(Session s, ByteBuffer packet) throws InvalidProtocolData {
		PCS_SendChatMsg req = new PCS_SendChatMsg();
		IProtoHelper.unmarshall(packet, req);
		PSC_SendChatMsgRes res = new PSC_SendChatMsgRes();
		res.m_uSeqId = req.m_uSeqId;
		Session to = null;
		PCS_MultiRouteChatMsg msg = new PCS_MultiRouteChatMsg();
		synchronized (this) {
			if (!mNames.containsKey(req.toUid)) {
				res.resCode = 2;
			} else {
				Integer seq = mSeqs.get(req.toUid);
				seq = seq == null ? 1 : seq + 1;
				mSeqs.put(req.toUid, seq);
				msg.uid = s.uid;
				msg.m_uClientGuid = s.uid & 0xFFFFFFFFL;
				msg.m_uSeqId = seq;
				msg.text = req.text;
				msg.m_uSendTime = (int) (System.currentTimeMillis() / 1000);
				to = mOnline.get(req.toUid);
				if (to == null) {
					OfflineMsgRec rec = new OfflineMsgRec();
					rec.uid = s.uid;
					rec.m_uTextType = TEXT_TYPE_1V1;
					rec.m_uOUri = 3360;
					rec.m_uSeqId = seq;
					rec.m_uSendTime = msg.m_uSendTime;
					rec.text = req.text;
					mOffline.computeIfAbsent(req.toUid, k -> new ArrayList<OfflineMsgRec>()).add(rec);
					res.resCode = 1;
				}
			}
		}
		if (to != null) {
			to.send(3360, msg);
		}
		log("1v1 " + nameOf(s.uid) + " -> " + nameOf(req.toUid) + ": " + res.resCode);
		s.send(4128, res);
	}

	private void onOfflineRequest(Session s) {
		PSC_OfflineMsgRequestNormalRes res = new PSC_OfflineMsgRequestNormalRes();
		int count = 0;
		synchronized (this) {
			List<OfflineMsgRec> kept = mOffline.remove(s.uid);
			if (kept != null) {
				mOfflineSent.computeIfAbsent(s.uid, k -> new ArrayList<OfflineMsgRec>()).addAll(kept);
				for (OfflineMsgRec rec : kept) {
					res.m_MsgListMap.computeIfAbsent(rec.uid, k -> new OfflineMsgRecList()).m_MsgList.add(rec);
				}
				count = kept.size();
			}
		}
		log("offline fetch by " + nameOf(s.uid) + ": " + count);
		s.send(1716, res);
	}

	/** Offline messages handed out but not acknowledged are kept again. */
	private void requeueOffline(int uid) {
		List<OfflineMsgRec> sent = mOfflineSent.remove(uid);
		if (sent != null) {
			List<OfflineMsgRec> kept = mOffline.get(uid);
			if (kept != null) {
				sent.addAll(kept);
			}
			mOffline.put(uid, sent);
		}
	}
}
