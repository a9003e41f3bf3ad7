/*
 * Wires the one-to-one reader, the group reader and the sender around a shared context, data
 * source, config and one-to-one listener, and serves the remote Stub calls by passing each one to
 * one of them. Offline records that reach the handler built here are handed to the one-to-one
 * reader one at a time. The end-of-offline signal lets that reader's cache deliver the runs it
 * holds in sequence. The one-to-one cache calls back into fetchOffline when it is left holding a
 * sequence gap.
 */
package com.yy.sdk.module.msg;

import android.content.Context;
import android.os.RemoteException;

import com.yy.sdk.config.YYConfig;
import com.yy.sdk.module.group.GroupManager;
import com.yy.sdk.module.msg.datatypes.YYMessage;
import com.yy.sdk.offline.OfflineProcessor;
import com.yy.sdk.offline.OfflineUriDataHandler;
import com.yy.sdk.offline.OfflineWrapDispatcher;
import com.yy.sdk.proto.DataSource;
import com.yy.sdk.protocol.offline.OfflineMsgRec;
import com.yy.sdk.util.Log;

import java.util.List;

public class MsgManager extends IMsgManager.Stub {
	public static interface On1v1MessageListener {
		void on1v1MessageEvent(YYMessage msg, long failReason);
	}

	private Context mContext;
	private YYConfig mConfig;
	private One2OneMsgReader mOne2OneMsgReader;
	private GroupMsgReader mGroupMsgReader;
	private MsgSender mMsgSender;
	private OfflineUriDataHandler mOfflineUriDataHandler;
	private OfflineProcessor mOfflineProcessor;

	/**
	 * Passes itself to both readers, and the one-to-one listener goes to the reader and the sender
	 * alike, so sent and received one-to-one messages reach the same callback.
	 */
	public MsgManager(Context context, DataSource dataSource,
			OfflineWrapDispatcher offlineDispatcher, YYConfig config,
			GroupManager groupMgr, On1v1MessageListener on1v1Listener, OfflineProcessor offlineProcessor) {
		mContext = context;
		mConfig = config;
		mOfflineProcessor = offlineProcessor;
		mOne2OneMsgReader = new One2OneMsgReader(context, dataSource,
				offlineDispatcher, config, this, on1v1Listener);
		mGroupMsgReader = new GroupMsgReader(context, dataSource,
				offlineDispatcher, config, groupMgr, this);
		mMsgSender = new MsgSender(context, dataSource, config, groupMgr, on1v1Listener);
		mOfflineUriDataHandler = new OfflineUriDataHandler() {
			@Override
			public void onOfflineData(int uri, List<OfflineMsgRec> datas) {
				// The uri is masked to print as unsigned, so -1 logs as 4294967295.
				Log.v("lorlator-msg",
						"onOfflineData uri:"
								+ (uri & 0xffffffffL)
								+ ", size:"
								+ (datas == null ? 0 : datas
										.size()));

				// A null list logs size 0 and processes nothing; each record goes through the same
				// ordering and duplicate path as a live message.
				if (datas != null) {
					for (OfflineMsgRec msg : datas) {
						mOne2OneMsgReader.processOfflineIMText(msg);
					}
				}
			}

			@Override
			public void onOfflineRes() {
				// Leads to a partial flush of the one-to-one cache: contiguous runs are delivered,
				// and a remaining gap triggers another fetchOffline.
				mOne2OneMsgReader.onOfflineRes();
			}
		};
	}

	public MsgSender sender() {
		return mMsgSender;
	}

	public OfflineUriDataHandler offlineHandler() {
		return mOfflineUriDataHandler;
	}

	/**
	 * Clears the one-to-one reader's duplicate history but leaves its ordering cache as it is;
	 * flush() is what empties that cache.
	 */
	public void reset() {
		mMsgSender.reset();
		mOne2OneMsgReader.reset();
		mGroupMsgReader.reset();
	}

	/* from Stub */
	@Override
	public long sendWithSeq(YYMessage msg) throws RemoteException {
		return mMsgSender.queueSendMessage(msg);
	}

	@Override
	public void removeMsgCache(long gid) throws RemoteException {
		mGroupMsgReader.removeMsgCache(gid);
	}

	/**
	 * Value true keeps 1v1 messages in order; the reader's flag means delivering them as they come.
	 */
	@Override
	public void ensure1v1MessageOrder(boolean value) throws RemoteException {
		mOne2OneMsgReader.setDeliverUnordered(!value);
	}
	/* from Stub */

	public void fetchOffline() {
		// Called by One2OneMsgCache whenever messages are still held behind a sequence gap.
		mOfflineProcessor.fetchOffline();
	}

	public void flush() {
		// Delivers every cached one-to-one message, whether or not there are gaps, and forgets all
		// per-uid sequence state.
		mOne2OneMsgReader.flush();
	}
}
