package com.yy.sdk.proto;

import android.util.SparseArray;

import java.util.LinkedHashSet;

/**
 * Remembers the last (uid, seqId) pairs seen under each key, up to a capacity per key.
 */
public class DuplicateCleaner {
	private static class History {
		final int capacity;
		final LinkedHashSet<Long> seen = new LinkedHashSet<Long>();

		History(int capacity) {
			this.capacity = capacity;
		}
	}

	private final SparseArray<History> mChecks = new SparseArray<History>();

	public synchronized void addDuplicateCheck(int key, int capacity) {
		mChecks.put(key, new History(capacity));
	}

	public synchronized void removeDuplicateCheck(int key) {
		mChecks.remove(key);
	}

	/** False for a key with no check. A new pair is remembered, pushing out the oldest. */
	public synchronized boolean isDuplicateMsg(int key, int seqId, int uid) {
		History h = mChecks.get(key);
		if (h == null) {
			return false;
		}
		Long id = ((long) uid << 32) | (seqId & 0xFFFFFFFFL);
		if (!h.seen.add(id)) {
			return true;
		}
		if (h.seen.size() > h.capacity) {
			h.seen.remove(h.seen.iterator().next());
		}
		return false;
	}
}
