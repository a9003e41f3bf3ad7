/*
 * The pending list is shared by callers of send, onRes and reset and by the resend task, which
 * runs on the request daemon's looper, so every access to it holds its lock. One timer serves
 * every pending packet.
 */
package com.yy.sdk.proto;

import android.os.Handler;

import com.yy.sdk.util.Daemon;
import com.yy.sdk.util.Log;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Sends a packet and sends it again every RESEND_INTERVAL until a packet with its response uri
 * arrives (onRes), at most MAX_TRIES times.
 */
public class EnsureSender {
	private static final String TAG = "lorlator-proto";
	static final int RESEND_INTERVAL = 5000;
	static final int MAX_TRIES = 3;

	private static class Item {
		ByteBuffer data;
		int resUri;
		int tries;
	}

	private final DataSource mDataSource;
	private final ArrayList<Item> mPending = new ArrayList<Item>();
	private final Handler mHandler = new Handler(Daemon.reqHandler().getLooper());

	public EnsureSender(DataSource dataSource) {
		mDataSource = dataSource;
	}

	public void send(ByteBuffer data, int resUri) {
		Item item = new Item();
		item.data = data;
		item.resUri = resUri;
		synchronized (mPending) {
			mPending.add(item);
		}
		trySend(item);
		// Removing before posting keeps a single timer queued, so each send restarts the wait for
		// all pending packets. With one packet, tries reach 1 at once, 2 at 5 s and 3 at 10 s, and
		// the packet is dropped at 15 s.
		mHandler.removeCallbacks(mResendTask);
		mHandler.postDelayed(mResendTask, RESEND_INTERVAL);
	}

	public void onRes(int uri) {
		synchronized (mPending) {
			for (Iterator<Item> it = mPending.iterator(); it.hasNext();) {
				if (it.next().resUri == uri) {
					it.remove();
					// Each response clears only the oldest packet waiting on that uri.
					break;
				}
			}
		}
	}

	public void reset() {
		synchronized (mPending) {
			mPending.clear();
		}
		mHandler.removeCallbacks(mResendTask);
	}

	private void trySend(Item item) {
		item.tries++;
		// duplicate gives each send its own position, so the stored buffer stays at its start for
		// the next try.
		mDataSource.send(item.data.duplicate());
	}

	private final Runnable mResendTask = new Runnable() {
		@Override
		public void run() {
			ArrayList<Item> resend = new ArrayList<Item>();
			synchronized (mPending) {
				for (Iterator<Item> it = mPending.iterator(); it.hasNext();) {
					Item item = it.next();
					if (item.tries >= MAX_TRIES) {
						Log.w(TAG, "EnsureSender gives up, resUri=" + item.resUri);
						it.remove();
					} else {
						resend.add(item);
					}
				}
			}
			for (Item item : resend) {
				trySend(item);
			}
			if (!resend.isEmpty()) {
				mHandler.postDelayed(this, RESEND_INTERVAL);
			}
		}
	};
}
