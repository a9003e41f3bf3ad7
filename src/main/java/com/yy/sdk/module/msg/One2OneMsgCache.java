/*
 * Holds back incoming one-to-one messages per sender uid until they can be handed to the listener
 * in seq_1v1 order. For each uid it tracks the last delivered sequence, the base sequence, and a
 * sorted vector of messages that arrived ahead of a gap. A message that continues the sequence is
 * delivered, and any cached successors follow it. When a gap remains it asks MsgManager to fetch
 * offline messages. Callers in One2OneMsgReader hold the lock on this instance around every call.
 */
package com.yy.sdk.module.msg;

import android.content.Context;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.yy.sdk.YYMobileSDK;
import com.yy.sdk.config.YYConfig;
import com.yy.sdk.module.msg.datatypes.YYMessage;
import com.yy.sdk.util.Log;

import java.util.Vector;

public class One2OneMsgCache {
	private static final String TAG = One2OneMsgCache.class.getSimpleName();

	private MsgManager mMsgManager;
	/**
	 * Per uid, the messages waiting behind a gap, kept sorted by seq_1v1 through addAndSort.
	 */
	private SparseArray<Vector<YYMessage>> mCacheMap;
	/**
	 * Last delivered seq_1v1 per uid; SparseIntArray returns 0 for a missing uid, and 0 is treated
	 * as unknown.
	 */
	private SparseIntArray mSeqMap;
	/**
	 * Base sequence per uid; 0 means none has been recorded yet.
	 */
	private SparseIntArray mBaseSeqMap;
	private MsgManager.On1v1MessageListener m1v1Listener;

	public One2OneMsgCache(Context context, YYConfig config,
			MsgManager msgManager, MsgManager.On1v1MessageListener on1v1Listener) {
		mCacheMap = new SparseArray<Vector<YYMessage>>();
		mSeqMap = new SparseIntArray();
		mBaseSeqMap = new SparseIntArray();
		mMsgManager = msgManager;
		m1v1Listener = on1v1Listener;
	}

	/**
	 * With all true, every cached message is delivered in cache order and the three maps are then
	 * cleared, so the next message from each uid starts a new sequence. With all false, each uid's
	 * queue is drained from its head while every seq_1v1 is one more than the last; the first
	 * message is delivered without a check against mSeqMap. The break only ends the current uid,
	 * so for [7, 8, 10] the flush delivers 7 and 8, records 8, keeps 10 and requests a fetch.
	 */
	public void flush(boolean all) {
		Log.info(TAG, this, "flush");
		// With no listener nothing is delivered, but a full flush still clears the maps below.
		if (m1v1Listener != null) {
			boolean needfetch = false;
			for (int i = 0; i < mCacheMap.size(); i++) {
				Vector<YYMessage> vector = mCacheMap.valueAt(i);
				int lastSequence = 0;
				while (vector.size() > 0) {
					YYMessage message = vector.elementAt(0);
					if (!all) {
						if (lastSequence == 0) {
							lastSequence = message.seq_1v1;
						} else if (lastSequence + 1 != message.seq_1v1) {
							needfetch = true;
							break;
						}

						lastSequence = message.seq_1v1;
					}

					Log.verbose(
							TAG,
							this,
							"[1v1 cache][flush msg<" + all
									+ ">, uid:"
									+ (message.uid & 0xffffffffL) + ", seq:"
									+ (message.seq_1v1 & 0xffffffffL)
									+ ",base_seq:"
									+ (message.baseseq_1v1 & 0xffffffffL));
					m1v1Listener.on1v1MessageEvent(message, message.reason);
					vector.remove(0);
				}

				// lastSequence stays 0 in full mode, so mSeqMap is updated only by a partial
				// flush.
				if (lastSequence != 0) {
					Log.verbose(
							TAG,
							this,
							"[1v1 cache][flush msg<"
									+ all
									+ ">, update sequence:"
									+ (mCacheMap.keyAt(i) & 0xffffffffL)
									+ ", seq:" + (lastSequence & 0xffffffffL));
					mSeqMap.put(mCacheMap.keyAt(i), lastSequence);
				}
			}

			// A single fetch covers every uid that stopped on a gap.
			if (needfetch) {
				mMsgManager.fetchOffline();
			}
		}

		if (all) {
			mCacheMap.clear();
			mBaseSeqMap.clear();
			mSeqMap.clear();
		}
	}

	/**
	 * Inserts before the first element with a larger seq_1v1, the sequence the queue is drained
	 * by, so equal values keep their arrival order. For example, [3, 5] plus 4 gives [3, 4, 5],
	 * and plus 5 gives [3, 5, 5].
	 */
	private void addAndSort(Vector<YYMessage> vector, YYMessage message) {
		int index = 0;
		int n = vector.size();
		int i = 0;
		for (; i < n; i++) {
			YYMessage msg = vector.get(i);
			if (msg.seq_1v1 > message.seq_1v1) {
				index = i;
				break;
			}
		}

		if (i == n) {
			index = n;
		}

		vector.add(index, message);
	}

	/**
	 * Delivers the message at once when it continues the uid's sequence or starts a new one, drops
	 * it when its seq_1v1 is at or below the last delivered value, and otherwise caches it and
	 * requests a fetch.
	 */
	public void queueMessage(YYMessage message) {
		Log.verbose(TAG, this,
				"queue message, uid = " + (message.uid & 0xffffffffL)
						+ ", seq = " + (message.seq_1v1 & 0xffffffffL));

		if (m1v1Listener == null) {
			Log.error("One2OneMsgCache", this, "m1v1Listener = null");
			return;
		}

		Vector<YYMessage> vector = mCacheMap.get(message.uid);

		int lastSequence = mSeqMap.get(message.uid);
		int lastBaseSeq = mBaseSeqMap.get(message.uid);

		// An offline-complete message for a uid with no cache is delivered directly, skipping
		// every sequence check and leaving mSeqMap unchanged.
		if (vector == null
				&& (message.reason == YYMobileSDK.MSG_FAILED_REASON.MSG_DONE_OFFLINE
						.longValue())) {
			Log.verbose(TAG, this, "MSG_DONE_OFFLINE");
			m1v1Listener.on1v1MessageEvent(message, message.reason);
			return;
		}

		Log.verbose(TAG, this,
				"queue message, uid = " + (message.uid & 0xffffffffL)
						+ ", seq = " + (message.seq_1v1 & 0xffffffffL)
						+ ", lastSequence = "
						+ (lastSequence & 0xffffffffL));

		// The sequence restarts on a base message (seq_1v1 equal to baseseq_1v1) or when no state
		// is known. Anything cached is delivered in sorted order and cleared, so with [12, 13]
		// cached and a base message 20 arriving, 12 and 13 go out before 20.
		if ((message.seq_1v1 == message.baseseq_1v1) || (lastSequence == 0)
				|| (lastBaseSeq == 0)) {
			Log.info(TAG,
					this,
					"[SEQUENCE_INIT_VALUE]. baseseq:"
							+ (message.baseseq_1v1 & 0xffffffffL)
							+ ", lastBaseSeq:"
							+ (lastBaseSeq & 0xffffffffL) + ", lastSequence:"
							+ (lastSequence & 0xffffffffL));
			if (vector != null) {
				for (YYMessage msg : vector) {
					m1v1Listener.on1v1MessageEvent(msg, msg.reason);

					Log.verbose(TAG, this,
							"[SEQUENCE_INIT_VALUE], flush, uid = "
									+ (msg.uid & 0xffffffffL)
									+ ", seq_1v1 = "
									+ (msg.seq_1v1 & 0xffffffffL));
				}

				vector.clear();
			}

			lastBaseSeq = message.baseseq_1v1;
			mBaseSeqMap.put(message.uid, message.baseseq_1v1);
		}

		// Applies only when a last sequence is known, the message is not the next one, and it is
		// not a base. With last 5, seq 8 is cached, while seq 5 or 3 is dropped.
		if ((message.seq_1v1 != lastSequence + 1) && (lastSequence != 0)
				&& (message.seq_1v1 != message.baseseq_1v1)) {
			if (message.seq_1v1 <= lastSequence) {
				Log.error(TAG, this, "[invalid message][uid:]"
						+ (message.uid & 0xffffffffL) + ", seq:"
						+ (message.seq_1v1 & 0xffffffffL) + ", last:"
						+ (lastSequence & 0xffffffffL));
				return;
			}

			if (vector == null) {
				Log.verbose(TAG, this,
						"create cache for uid = "
								+ (message.uid & 0xffffffffL) + ", seq = "
								+ (message.seq_1v1 & 0xffffffffL));
				vector = new Vector<YYMessage>();
				mCacheMap.put(message.uid, vector);
			}

			Log.verbose(TAG, this,
					"[cache for] uid = " + (message.uid & 0xffffffffL)
							+ ", seq = " + (message.seq_1v1 & 0xffffffffL));
			addAndSort(vector, message);
		} else {
			// A next-in-line or restarting message is delivered at once and becomes the new last
			// sequence.
			lastSequence = message.seq_1v1;
			Log.verbose(TAG, this,
					"handle, uid = " + (message.uid & 0xffffffffL)
							+ ", seq_1v1 = "
							+ (message.seq_1v1 & 0xffffffffL));
			m1v1Listener.on1v1MessageEvent(message, message.reason);
		}

		// Releases cached successors. With last 5, delivering 6 against a cache of [7, 9] also
		// delivers 7, then stops at 9.
		if ((vector != null) && (vector.size() > 0)) {
			while (vector.size() > 0) {
				YYMessage msg = vector.get(0);
				if (msg.seq_1v1 != lastSequence + 1) {
					break;
				}

				Log.verbose(TAG, this,
						"[handle cache] uid = " + (msg.uid & 0xffffffffL)
								+ ", seq = " + (msg.seq_1v1 & 0xffffffffL));
				m1v1Listener.on1v1MessageEvent(msg, msg.reason);
				lastSequence = msg.seq_1v1;
				vector.remove(0);
			}
		}

		// Anything still cached sits behind a gap, so offline messages are requested to fill it.
		if ((vector != null) && (vector.size() > 0)) {
			mMsgManager.fetchOffline();
		}
		Log.info(TAG, this,
				"[update sequence] uid = " + (message.uid & 0xffffffffL)
						+ ", seq = " + (lastSequence & 0xffffffffL));
		// Written on every path that reaches here; a cached message leaves the value unchanged.
		mSeqMap.put(message.uid, lastSequence);
	}
}
