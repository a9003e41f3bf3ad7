package com.yy.sdk.module.msg;

import android.content.Context;
import android.util.SparseBooleanArray;

import com.yy.sdk.config.YYConfig;
import com.yy.sdk.module.group.GroupManager;
import com.yy.sdk.offline.OfflineWrapDispatcher;
import com.yy.sdk.proto.DataSource;
import com.yy.sdk.proto.DuplicateCleaner;

import java.nio.ByteBuffer;

/**
 * Group messages themselves are read by the GroupManager; this reader keeps, per group, the
 * history of the messages seen, which leaving the group (removeMsgCache) or a new session (reset)
 * drops.
 */
public class GroupMsgReader extends MsgReader {
	private static final int DUPLICATE_CAPACITY = 100;

	private final DuplicateCleaner mDuplicateCleaner = new DuplicateCleaner();
	private final SparseBooleanArray mGroups = new SparseBooleanArray();

	public GroupMsgReader(Context context, DataSource dataSource, OfflineWrapDispatcher dispatcher,
			YYConfig config, GroupManager groupMgr, MsgManager msgManager) {
		mContext = context;
		mDataSource = dataSource;
		mMsgManager = msgManager;
	}

	@Override
	public void reset() {
		synchronized (mDuplicateCleaner) {
			for (int i = 0; i < mGroups.size(); i++) {
				mDuplicateCleaner.removeDuplicateCheck(mGroups.keyAt(i));
			}
			mGroups.clear();
		}
	}

	public void removeMsgCache(long gid) {
		synchronized (mDuplicateCleaner) {
			mDuplicateCleaner.removeDuplicateCheck((int) gid);
			mGroups.delete((int) gid);
		}
	}

	/** True for a message of the group already seen in this session. */
	public boolean isDuplicate(long gid, int seqId, int uid) {
		synchronized (mDuplicateCleaner) {
			if (mGroups.indexOfKey((int) gid) < 0) {
				mDuplicateCleaner.addDuplicateCheck((int) gid, DUPLICATE_CAPACITY);
				mGroups.put((int) gid, true);
			}
			return mDuplicateCleaner.isDuplicateMsg((int) gid, seqId, uid);
		}
	}

	@Override
	public void onData(int uri, ByteBuffer data, boolean hasHead) {
	}
}
