/*
 * Sends 1v1 chat messages and gives each one at most one outcome report. queueSendMessage fills in
 * the message's seq, uid, sender and per-peer 1v1 number, wraps the text in an ImTextChatX inside
 * a PCS_SendChatMsg packet, stores the message in mPending under its seq and sends the packet.
 * Whichever event comes first then takes the message out of mPending and reports it: an immediate
 * send failure, the server's answer through onData, or the timeout posted on the request handler.
 * reset drops all of this state at once.
 */
package com.yy.sdk.module.msg;

import android.content.Context;
import android.os.Handler;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.yy.sdk.YYMobileSDK;
import com.yy.sdk.config.YYConfig;
import com.yy.sdk.module.group.GroupManager;
import com.yy.sdk.module.msg.datatypes.YYMessage;
import com.yy.sdk.proto.DataSource;
import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.UriDataHandler;
import com.yy.sdk.protocol.imchat.ImTextChatX;
import com.yy.sdk.protocol.imchat.PCS_SendChatMsg;
import com.yy.sdk.protocol.imchat.PSC_SendChatMsgRes;
import com.yy.sdk.util.Daemon;
import com.yy.sdk.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Sends 1v1 messages (the chat id is the peer uid), numbering them per peer, and reports each
 * one's outcome to the On1v1MessageListener. Group messages go through the GroupManager.
 */
public class MsgSender implements UriDataHandler {
	private static final String TAG = "lorlator-msg";
	/**
	 * After 15 000 ms a message still in mPending is reported as MSG_TIMEOUT.
	 */
	static final int SEND_TIMEOUT = 15 * 1000;

	private final DataSource mDataSource;
	private final YYConfig mConfig;
	private final MsgManager.On1v1MessageListener m1v1Listener;
	private final Handler mHandler = new Handler(Daemon.reqHandler().getLooper());
	/**
	 * Messages sent and not yet answered, keyed by msg.seq; whoever removes one through take
	 * reports it.
	 */
	private final SparseArray<YYMessage> mPending = new SparseArray<YYMessage>();
	/**
	 * Last 1v1 number per peer uid; a peer not yet seen reads as 0, so its first message gets 1.
	 */
	private final SparseIntArray mPeerSeq = new SparseIntArray();

	public MsgSender(Context context, DataSource dataSource, YYConfig config, GroupManager groupMgr,
			MsgManager.On1v1MessageListener on1v1Listener) {
		mDataSource = dataSource;
		mConfig = config;
		m1v1Listener = on1v1Listener;
		// Answers to sends arrive on uri 4128 and are handled in onData.
		mDataSource.regUriHandler(4128, this);
	}

	/** Returns the message's id; the outcome comes later. */
	public long queueSendMessage(YYMessage msg) {
		// 0 means unset; a seq the caller set is kept, and it is the mPending key, so two pending
		// messages with the same seq share one slot.
		if (msg.seq == 0) {
			msg.seq = mConfig.nextSeq();
		}
		msg.uid = mConfig.uid();
		msg.sender = mConfig.name();
		int peer = (int) msg.chatId;
		ImTextChatX x = new ImTextChatX();
		x.m_strMsg = msg.content;
		x.version = msg.version;
		// Read, increment and store under one lock so two concurrent sends to the same peer get
		// distinct numbers, e.g. 3 and then 4.
		synchronized (mPeerSeq) {
			x.baseSeq = 1;
			x.seq = mPeerSeq.get(peer) + 1;
			mPeerSeq.put(peer, x.seq);
		}
		x.sender = msg.sender;
		msg.seq_1v1 = x.seq;
		msg.baseseq_1v1 = x.baseSeq;
		ByteBuffer xbuf = ByteBuffer.allocate(x.size()).order(ByteOrder.LITTLE_ENDIAN);
		PCS_SendChatMsg req = new PCS_SendChatMsg();
		req.m_uSeqId = msg.seq;
		req.toUid = peer;
		req.text = x.marshall(xbuf).array();
		ByteBuffer packet = IProtoHelper.protoToByteBuffer(3872, req);
		// pending before it is sent, since the answer may come before send returns
		synchronized (mPending) {
			mPending.put(msg.seq, msg);
		}
		final int seq = msg.seq;
		// A disconnected source skips send. The report depends on take, so a reset or an answer
		// that got there first prevents a second report.
		if (!mDataSource.isConnected() || !mDataSource.send(packet)) {
			if (take(seq) != null) {
				report(msg, YYMobileSDK.MSG_FAILED_REASON.MSG_SERVER_DISCONNECT.longValue());
			}
			return msg.id;
		}
		// The timeout is posted only after a successful send and holds the seq, not the message.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				YYMessage m = take(seq);
				if (m != null) {
					report(m, YYMobileSDK.MSG_FAILED_REASON.MSG_TIMEOUT.longValue());
				}
			}
		}, SEND_TIMEOUT);
		return msg.id;
	}

	/**
	 * Get and remove under one lock: of failure, answer and timeout, only the first caller gets
	 * the message, the others get null.
	 */
	private YYMessage take(int seq) {
		synchronized (mPending) {
			YYMessage m = mPending.get(seq);
			mPending.remove(seq);
			return m;
		}
	}

	private void report(YYMessage msg, long reason) {
		msg.reason = reason;
		msg.direction = YYMobileSDK.MSG_DIRECTION.MSG_DIR_OUTBOUND.intValue();
		if (m1v1Listener != null) {
			m1v1Listener.on1v1MessageEvent(msg, reason);
		}
	}

	@Override
	public void onData(int uri, ByteBuffer data, boolean hasHead) {
		data.order(ByteOrder.LITTLE_ENDIAN);
		if (hasHead) {
			IProtoHelper.skipHeader(data);
		}
		try {
			if (uri == 4128) {
				PSC_SendChatMsgRes res = new PSC_SendChatMsgRes();
				res.unmarshall(data);
				YYMessage m = take(res.m_uSeqId);
				if (m != null) {
					// resCode 0 gives MSG_DONE, 1 gives MSG_DONE_SERVER_RECEIVED, and any other
					// value, e.g. 2, gives MSG_INVALID_RECEIVER.
					report(m, res.resCode == 0 ? YYMobileSDK.MSG_FAILED_REASON.MSG_DONE.longValue()
							: res.resCode == 1 ? YYMobileSDK.MSG_FAILED_REASON.MSG_DONE_SERVER_RECEIVED.longValue()
									: YYMobileSDK.MSG_FAILED_REASON.MSG_INVALID_RECEIVER.longValue());
				}
			}
		} catch (InvalidProtocolData e) {
			// A malformed answer leaves its message pending, so it is later reported by the
			// timeout.
			Log.e(TAG, "MsgSender bad answer on uri " + uri, e);
		}
	}

	/** Pending messages are dropped without a report; the 1v1 numbering starts again. */
	public void reset() {
		synchronized (mPending) {
			mPending.clear();
		}
		synchronized (mPeerSeq) {
			mPeerSeq.clear();
		}
		// Removes only this handler's posted timeouts; other users of the shared request looper
		// keep theirs.
		mHandler.removeCallbacksAndMessages(null);
	}
}
