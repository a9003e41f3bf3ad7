/*
 * Receives one-to-one chat messages both live and from offline records and decodes the inner
 * ImTextChatX payload. It filters repeats by seq id and uid, then builds a YYMessage and either
 * delivers it straight to the listener or queues it in One2OneMsgCache, depending on
 * mDeliverUnordered. For a live message from another uid, a response is sent through the data
 * source before the payload is decoded. Every access to the cache and every change of delivery
 * mode is synchronized on mMsgCache. flush and onOfflineRes drain that cache fully or only in
 * sequence.
 */
package com.yy.sdk.module.msg;

import android.content.Context;

import com.yy.sdk.YYMobileSDK;
import com.yy.sdk.config.YYConfig;
import com.yy.sdk.module.msg.datatypes.YYMessage;
import com.yy.sdk.offline.OfflineWrapDispatcher;
import com.yy.sdk.proto.DataSource;
import com.yy.sdk.proto.DuplicateCleaner;
import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.protocol.imchat.ImTextChatX;
import com.yy.sdk.protocol.imchat.PCS_MultiRouteChatMsg;
import com.yy.sdk.protocol.imchat.PCS_MultiRouteChatMsgRes;
import com.yy.sdk.protocol.offline.OfflineMsgRec;
import com.yy.sdk.util.ChatUtils;
import com.yy.sdk.util.Log;
import com.yy.sdk.util.Utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class One2OneMsgReader extends MsgReader {
	/**
	 * false sends messages through the ordering cache; it changes only in setDeliverUnordered.
	 */
	private boolean mDeliverUnordered = false;
	private OfflineWrapDispatcher mOfflineWrapDispatcher;
	private One2OneMsgCache mMsgCache;
	private YYConfig mConfig;
	private MsgManager.On1v1MessageListener m1v1MessageListener;
	/**
	 * Remembers seen seq ids separately for the live path (key 3360) and the offline path (key
	 * 180).
	 */
	private DuplicateCleaner mDuplicateCleaner;

	public One2OneMsgReader(Context context, DataSource dataSource,
			OfflineWrapDispatcher dispatcher, YYConfig config,
			MsgManager msgManager,
			MsgManager.On1v1MessageListener on1v1Listener) {
		mContext = context;
		mDataSource = dataSource;
		mOfflineWrapDispatcher = dispatcher;
		mConfig = config;
		mMsgManager = msgManager;
		m1v1MessageListener = on1v1Listener;
		mMsgCache = new One2OneMsgCache(context, config, msgManager,
				m1v1MessageListener);

		// This same instance handles the uri from both the data source and the offline dispatcher,
		// and onData relies on the client flag to decide whether a header must be skipped.
		mDataSource.regUriHandler(3360, this); // 点对点im消息入口
		mOfflineWrapDispatcher.regUriHandler(3360, this); // 点对点im消息离线入口

		mDuplicateCleaner = new DuplicateCleaner();
		mDuplicateCleaner.addDuplicateCheck(3360, 100);
		mDuplicateCleaner.addDuplicateCheck(180, 100);
	}
	
	/**
	 * Replacing both checks forgets every seq id seen so far, so resent messages pass again; the
	 * ordering cache is left untouched.
	 */
	public void reset() {
		mDuplicateCleaner.removeDuplicateCheck(3360);
		mDuplicateCleaner.removeDuplicateCheck(180);
		mDuplicateCleaner.addDuplicateCheck(3360, 100);
		mDuplicateCleaner.addDuplicateCheck(180, 100);
	}

	/**
	 * Messages whose uid equals the local uid are ignored entirely: no response is sent and
	 * nothing is delivered.
	 */
	private void handleMultiRouteChatMsg(PCS_MultiRouteChatMsg msg) {
		if (msg.uid != mConfig.uid()) {
			PCS_MultiRouteChatMsgRes res = new PCS_MultiRouteChatMsgRes();
			res.uid = (int) msg.m_uClientGuid;
			res.m_uSeqId = msg.m_uSeqId;
			res.appId = mConfig.appId();
			// The low byte of the seq id is used, and values 0, 1 and 2 become 0x55; seq 0x101
			// gives 1 and is sent as 0x55.
			res.sendAck = (byte) (msg.m_uSeqId & 0xFF);
			Log.verbose("lorlator-msg", this, res.toString());
			if (res.sendAck == 0 || res.sendAck == 1 || res.sendAck == 2) {
				Log.verbose("lorlator-msg", this, res.toString());
				res.sendAck = 0x55;
			}

			// Sent before decoding, so messages later dropped as duplicate or unparsable still get
			// a response.
			mDataSource.send(IProtoHelper.protoToByteBuffer(
					3616, res));

			// 解包出来
			if (msg.text == null) {
				Log.e("lorlator-group",
						"handleMultiRouteChatMsg return for msg.text is null.");
				return;
			}
			ImTextChatX x = new ImTextChatX();
			ByteBuffer xbuf = ByteBuffer.wrap(msg.text);
			xbuf.order(ByteOrder.LITTLE_ENDIAN);
			try {
				x.unmarshall(xbuf);
			} catch (InvalidProtocolData e) {
				e.printStackTrace();
				return;
			}

			Log.v("lorlator-group", x.toString());

			// new String(byte[]) decodes with the platform default charset.
			int msgType = YYMessage.typeOfMessage(new String(x.m_strMsg));

			if (msgType == 7) {
				// type 7 skips the duplicate check
			} else {
				// Keyed by seq id and sender uid, so equal seq ids from different senders do not
				// collide.
				boolean isDuplicate = mDuplicateCleaner.isDuplicateMsg(
						3360, msg.m_uSeqId, msg.uid);
				if (isDuplicate) {
					Log.v("lorlator-msg",
							"handleMultiRouteChatMsg return for seq is duplicate. seqId:"
									+ (msg.m_uSeqId & 0xffffffffL)
									+ ", uid:"
									+ (msg.uid & 0xffffffffL));
					return;
				}
			}

			// chatId comes from msg.uid, while yyMsg.uid below is taken from m_uClientGuid.
			long chatId = ChatUtils.genChatIdByUid(msg.uid);
			YYMessage yyMsg = YYMessage.getInstanceAndValidate(new String(x.m_strMsg));
			if (yyMsg == null) {
				Log.e("lorlator-msg",
						"One2OneMsgReader.handleMultiRouteChatMsg parse failed:"
								+ x.m_strMsg);
				return;
			}

			yyMsg.uid = (int) msg.m_uClientGuid;
			yyMsg.chatId = chatId;
			yyMsg.seq = msg.m_uSeqId;
			yyMsg.direction = 1;
			yyMsg.status = 8;
			yyMsg.content = x.m_strMsg;
			yyMsg.version = x.version;
			// These inner-payload values are what One2OneMsgCache orders and restarts on.
			yyMsg.seq_1v1 = x.seq;
			yyMsg.baseseq_1v1 = x.baseSeq;
			yyMsg.sender = x.sender;
			yyMsg.time = Utils.severTs2LocalTs(msg.m_uSendTime);
			// MSG_DONE marks a live message; offline ones carry MSG_DONE_OFFLINE, which the cache
			// can deliver without checks.
			yyMsg.reason = YYMobileSDK.MSG_FAILED_REASON.MSG_DONE.longValue();
			
			// When mDeliverUnordered is true, messages skip the cache and are delivered at once. When it is
			// false, One2OneMsgCache orders them by seq_1v1. Both run under the cache lock, as
			// flush and a change of mode do.
			synchronized (mMsgCache) {
				if (mDeliverUnordered) {
					m1v1MessageListener.on1v1MessageEvent(yyMsg,
							YYMobileSDK.MSG_FAILED_REASON.MSG_DONE.longValue());
				} else {
					mMsgCache.queueMessage(yyMsg);
				}
			}
		}
	}

	@Override
	public void onData(int uri, ByteBuffer data, boolean client) {
		data.order(ByteOrder.LITTLE_ENDIAN);
		// 如果是client从普通入口过来的，需要去掉oss的头
		if (client)
			IProtoHelper.skipHeader(data);

		if (uri == 3360) {
			PCS_MultiRouteChatMsg msg = new PCS_MultiRouteChatMsg();
			try {
				if (uri == 3360) {
					msg.unmarshall(data);
				}

				handleMultiRouteChatMsg(msg);
			} catch (InvalidProtocolData e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Mirrors the live path, but sends no response, checks duplicates under key 180, takes uid
	 * straight from the record and marks the message MSG_DONE_OFFLINE. Null records or text are
	 * only logged.
	 */
	public void processOfflineIMText(OfflineMsgRec msg) {
		if (msg != null && msg.text != null) {
			ImTextChatX x = new ImTextChatX();
			ByteBuffer xbuf = ByteBuffer.wrap(msg.text);
			xbuf.order(ByteOrder.LITTLE_ENDIAN);
			try {
				x.unmarshall(xbuf);
			} catch (InvalidProtocolData e) {
				Log.e("lorlator-msg", "processIMText parse failed:", e);
				return;
			}

			Log.v("lorlator-msg", x.toString());

			int msgType = YYMessage.typeOfMessage(new String(x.m_strMsg));

			if (msgType == 7) {
				// type 7 skips the duplicate check
			} else {
				boolean isDuplicate = mDuplicateCleaner.isDuplicateMsg(
						180, msg.m_uSeqId, msg.uid);
				if (isDuplicate) {
					Log.v("lorlator-group", "processIMText return for seq is duplicate, seqId:" + msg.m_uSeqId + ", uid:" + msg.uid);
					return;
				}
			}

			long chatId = ChatUtils.genChatIdByUid(msg.uid);
			YYMessage yyMsg = YYMessage.getInstanceAndValidate(new String(x.m_strMsg));
			if (yyMsg == null) {
				Log.e("lorlator-msg",
						"One2OneMsgReader.processOfflineIMText parse fail:"
								+ x.m_strMsg);
				return;
			}

			yyMsg.uid = msg.uid;
			yyMsg.chatId = chatId;
			yyMsg.seq = msg.m_uSeqId;
			yyMsg.direction = 1;
			yyMsg.status = 8;
			yyMsg.content = x.m_strMsg;
			yyMsg.version = x.version;
			yyMsg.seq_1v1 = x.seq;
			yyMsg.baseseq_1v1 = x.baseSeq;
			yyMsg.sender = x.sender;
			yyMsg.time = Utils.severTs2LocalTs(msg.m_uSendTime);
			yyMsg.reason = YYMobileSDK.MSG_FAILED_REASON.MSG_DONE_OFFLINE.longValue();

			synchronized (mMsgCache) {
				if (mDeliverUnordered) {
					m1v1MessageListener.on1v1MessageEvent(yyMsg,
							YYMobileSDK.MSG_FAILED_REASON.MSG_DONE_OFFLINE.longValue());
				} else {
					mMsgCache.queueMessage(yyMsg);
				}
			}
		} else {
			Log.e("lorlator-msg", "processIMText null msg");
		}
	}

	/**
	 * Switching mode fully flushes the cache so held messages are not stranded; passing the
	 * current value does nothing.
	 */
	public void setDeliverUnordered(boolean unordered) {
		synchronized (mMsgCache) {
			Log.info("lorlator-msg", this, "setDeliverUnordered, unordered = "
					+ unordered + ", mDeliverUnordered = " + mDeliverUnordered);
			
			if (unordered != mDeliverUnordered) {
				mDeliverUnordered = unordered;
				mMsgCache.flush(true);
			}
		}
	}

	public void flush() {
		synchronized (mMsgCache) {
			mMsgCache.flush(true);
		}
	}

	/**
	 * A partial flush delivers the contiguous runs and leaves gaps cached, with another fetch
	 * requested for them.
	 */
	public void onOfflineRes() {
		synchronized (mMsgCache) {
			mMsgCache.flush(false);
		}
	}
}
