/*
 * Process-wide singleton cache that keeps two-way uid and username maps, group id to group number
 * to group object maps, session-to-group ids, queued incoming and outgoing messages per peer, and
 * last query times per uid and name. Busy flags, call state and proxy settings are forwarded to
 * the bound client's sdk-state object over remote calls. Most accessors are synchronized on the
 * instance, so paired maps change together under one lock. clear() empties every map and the user
 * name but leaves the uid and proxy fields. A RemoteException is printed, and the getters then
 * return false or SDK_IDLE.
 */
package com.yy.sdk;

import android.annotation.SuppressLint;
import android.os.RemoteException;

import com.yy.sdk.module.group.GroupImpl;
import com.yy.sdk.module.msg.datatypes.YYMessage;
import com.yy.sdk.outlet.YYGlobals;
import com.yy.sdk.util.LogUI;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

@SuppressLint("UseSparseArrays")
public final class SDKCache {

    public static final String TAG = SDKCache.class.getSimpleName();

    /**
     * Created lazily by getInstance and never reset.
     */
    private static SDKCache mInstance = null;

    /**
     * mUidUserName and mUserNameUid mirror each other one-to-one; only insertUidName and the
     * removeUidUserName methods change them, and each call updates both maps.
     */
    private Map<Integer, String> mUidUserName;
    private Map<String, Integer> mUserNameUid;

    /**
     * Maps a group id to the group number that keys mGroupImplMap, so lookups by id go through
     * both maps.
     */
    private Map<Long, Integer> mGroupIdMap;
    private Map<Integer, GroupImpl> mGroupImplMap;

    private Map<Integer, Long> mSidGid = new HashMap<Integer, Long>();

    /**
     * Incoming one-to-one messages per peer uid, kept in arrival order until getMessage drains
     * them.
     */
    private Map<Integer, Vector<YYMessage>> m1v1Msg = new HashMap<Integer, Vector<YYMessage>>();

    /**
     * Last query time per uid and per name; the getters report 0 when no time is recorded.
     */
    private Map<Integer, Long> mUidQuery = new HashMap<Integer, Long>();
    private Map<String, Long> mNameQuery = new HashMap<String, Long>();

    private Map<String, Vector<YYMessage>> mSendMsg = new HashMap<String, Vector<YYMessage>>();

    private String mUserName = "";
    private int mUid = 0;

    // proxy params
    public String mProxyIp = null;
    /**
     * Set by setProxy and not touched by clear, so they survive a cache reset.
     */
    public int mProxyPort = 0;
    public boolean mEnableAuth = false;
    public String mAuthName = null;
    public String mAuthPasswd = null;

    /**
     * The int values, not the ordinals, are what cross the remote sdkState interface.
     */
    public enum SDK_CALL_STATE {
        SDK_IDLE(0),
        SDK_1V1_CALLOUT(1),
        SDK_1V1_INCOMING(2),
        SDK_GROUPCHAT(3),
        SDK_MONITOR(4),
        SDK_GROUPCALL(5),
        SDK_UNKNOWN(6),
        ;

        private int state;

        private SDK_CALL_STATE(int state) {
            this.state = state;
        }

        public int intValue() {
            return state;
        }

        /**
         * Any int without a matching constant maps to SDK_IDLE, not SDK_UNKNOWN; for example, 9
         * gives SDK_IDLE.
         */
        public static SDK_CALL_STATE fromInt(int state) {
            for (SDK_CALL_STATE st : values()) {
                if (st.intValue() == state) {
                    return st;
                }
            }

            return SDK_IDLE;
        }

    }

    private SDKCache() {
        mUidUserName = new HashMap<Integer, String>();
        mUserNameUid = new HashMap<String, Integer>();

        mGroupIdMap = new HashMap<Long, Integer>();
        mGroupImplMap = new HashMap<Integer, GroupImpl>();

        LogUI.verbose(TAG, this, "init  sdk dache. this--> " + this);
    }

    /**
     * Synchronized on the class, so concurrent first calls still create a single instance.
     */
    public static synchronized SDKCache getInstance() {
        if (null == mInstance) {
            mInstance = new SDKCache();
        }

        return mInstance;
    }

    /**
     * Holds the instance lock, so readers never see one map of a pair cleared and the other not.
     */
    public synchronized void clear() {
        LogUI.verbose(TAG, this, "clear sdk dache.");
        mUidUserName.clear();
        mUserNameUid.clear();

        mGroupIdMap.clear();
        mGroupImplMap.clear();

        mSidGid.clear();

        mNameQuery.clear();
        mUidQuery.clear();

        m1v1Msg.clear();
        mSendMsg.clear();
        mUserName = "";
    }

    /**
     * Not synchronized, unlike the map accessors.
     */
    public void setUsername(String username) {
        mUserName = username;
    }

    public synchronized String getUsernameByUid(int uid) {
        return mUidUserName.get(uid);
    }

    /**
     * Unknown names give 0, the same uid value that the update methods reject as invalid.
     */
    public synchronized int getUidByUserName(String username) {
        Integer uid = mUserNameUid.get(username);
        return null == uid ? 0 : uid;
    }

    public synchronized Integer getGroupNoByGid(long gid) {
        return mGroupIdMap.get(gid);
    }

    /**
     * Returns null when either the id has no number or the number has no group object.
     */
    public synchronized GroupImpl getGroupByGid(long gid) {
        Integer index = mGroupIdMap.get(gid);
        if (null != index) {
            return mGroupImplMap.get(index);
        }
        return null;
    }

    public synchronized GroupImpl getGroupByGroupNo(int group_no) {
        return mGroupImplMap.get(group_no);
    }

    /**
     * addSidGid refuses a zero gid, so 0 here always means the session has no mapping.
     */
    public synchronized long getGidBySid(int sid) {
        Long ret = mSidGid.get(sid);
        return null == ret ? 0 : ret.longValue();
    }

    /**
     * Runs under the caller's lock. Trace: with 5↔"a" cached, inserting (7,"a") puts 7→"a", then
     * "a"→7 returns old uid 5, and uid 5 is dropped, leaving only 7↔"a". Uids are logged masked
     * with 0xFFFFFFFFL, so -1 prints as 4294967295.
     */
    private void insertUidName(int uid, String username) {
        // An unchanged name for the same uid skips both puts and is only logged as already cached.
        if (null != username && !username.equals(mUidUserName.get(uid))) {
            LogUI.verbose(TAG, this, "[cachein]uid = " + (uid & 0xFFFFFFFFL) + ", username = " + username);
            // Reverse entries of the uid's old name and of the name's old uid go, so the maps
            // keep mirroring each other.
            String oldName = mUidUserName.put(uid, username);
            if (null != oldName) {
                mUserNameUid.remove(oldName);
            }

            Integer oldUid = mUserNameUid.put(username, uid);
            if (null != oldUid) {
                mUidUserName.remove(oldUid);
            }
        } else {
            LogUI.verbose(TAG, this, "[cached]uid = " + (uid & 0xFFFFFFFFL) + ", username = " + username);
        }
    }

    /**
     * Rejects uid 0 and null or empty names, logging them as errors instead of caching them.
     */
    public synchronized void updateUidUserName(int uid, String username) {
        if (0 != uid && null != username && username.length() != 0) {
            insertUidName(uid, username);
        } else {
            LogUI.e(TAG, "updateUidUserName, uid = " + (uid & 0xFFFFFFFFL) + ", username = " + username);
        }
    }

    public synchronized void updateUidUserName(List<Integer> uidList, List<String> usernameList) {
        // The lists pair up by index; a usernameList shorter than uidList throws
        // IndexOutOfBoundsException, and extra names are ignored.
        for (int i = 0; i < uidList.size(); ++i) {
            if (0 != uidList.get(i) && null != usernameList.get(i) && usernameList.get(i).length() != 0) {
                insertUidName(uidList.get(i), usernameList.get(i));
            } else {
                LogUI.e(TAG, "updateUidUserName, uid = " + (uidList.get(i) & 0xFFFFFFFFL)
                        + ", username = " + usernameList.get(i));
            }
        }
    }

    public synchronized void updateUidUserName(Map<Integer, String> uid_user) {
        // Each entry is checked on its own, so one invalid entry does not stop the rest.
        for (int uid : uid_user.keySet()) {
            String username = uid_user.get(uid);
            if (0 != uid && null != username && username.length() != 0) {
                insertUidName(uid, username);
            } else {
                LogUI.e(TAG, "updateUidUserName, uid = " + (uid & 0xFFFFFFFFL) + ", username = "
                        + (null == username ? "null" : username));
            }
        }
    }

    public synchronized void updateUidUserName(int[] uids, String[] names) {
        // Returns early on empty input; a names array shorter than uids throws
        // ArrayIndexOutOfBoundsException inside the loop.
        if (uids.length == 0 || names == null || names.length == 0) {
            return;
        }

        for (int i = 0; i < uids.length; ++i) {
            if (0 != uids[i] && null != names[i] && names[i].length() != 0) {
                insertUidName(uids[i], names[i]);
            } else {
                LogUI.e(TAG, "updateUidUserName, uid = " + (uids[i] & 0xFFFFFFFFL) + ", username = "
                        + (null == names[i] ? "null" : names[i]));
            }
        }
    }

    /**
     * Drops the reverse entry too, keeping the two maps mirrored.
     */
    public synchronized void removeUidUserName(int uid) {
        String username = mUidUserName.remove(uid);

        if (null == username) {
            return;
        }

        mUserNameUid.remove(username);
    }

    public synchronized void removeUidUserName(String username) {
        Integer uid = mUserNameUid.remove(username);

        if (null == uid) {
            return;
        }

        mUidUserName.remove(uid);
    }

    /**
     * A zero sid or gid is ignored, so 0 can stand for "no mapping" in getGidBySid.
     */
    public synchronized void addSidGid(int sid, long gid) {
        if (sid == 0 || gid == 0) {
            return;
        }

        mSidGid.put(sid, gid);
    }

    public synchronized void removeSidGid(int sid) {
        mSidGid.remove(sid);
    }

    /**
     * Writes both maps; addGroupKey and addGroupImpl each write only one, so getGroupByGid needs
     * both of them called.
     */
    public synchronized void addGroup(int groupNo, long groupId, GroupImpl groupImpl) {
        mGroupIdMap.put(groupId, groupNo);
        mGroupImplMap.put(groupNo, groupImpl);
    }

    public synchronized void addGroupKey(long groupId, int groupNo) {
        mGroupIdMap.put(groupId, groupNo);
    }

    public synchronized void addGroupImpl(int groupNo, GroupImpl groupImpl) {
        mGroupImplMap.put(groupNo, groupImpl);
    }

    /**
     * Removes through the stored number, so the group object goes only if the id was mapped.
     */
    public synchronized void removeGroup(long groupId) {
        Integer index = mGroupIdMap.remove(groupId);
        if (null != index) {
            mGroupImplMap.remove(index);
        }
    }

    /**
     * Uses the group's own getGroupId() to find the id key, so an id mapped to this number under a
     * different value stays behind.
     */
    public synchronized void removeGroup(int groupNo) {
        GroupImpl groupImpl = mGroupImplMap.remove(groupNo);
        if (groupImpl != null) {
            mGroupIdMap.remove(groupImpl.getGroupId());
        }
    }

    /**
     * Neither synchronized nor reset by clear.
     */
    public void setUid(int uid) {
        mUid = uid;
    }

    public int getUid() {
        return mUid;
    }

    /**
     * The first message for a uid creates its vector; later ones append in call order.
     */
    public synchronized void addMessage(int uid, YYMessage message) {
        if (m1v1Msg.containsKey(uid)) {
            m1v1Msg.get(uid).add(message);
        } else {
            Vector<YYMessage> vec = new Vector<YYMessage>();
            vec.add(message);
            m1v1Msg.put(uid, vec);
        }
    }

    /**
     * Removes and returns the whole queue, so a second call returns null until a new message
     * arrives.
     */
    public synchronized Vector<YYMessage> getMessage(int uid) {
        return m1v1Msg.remove(uid);
    }

    public synchronized long getLastUidQueryTime(int uid) {
        Long ret = mUidQuery.get(uid);

        return null == ret ? 0 : ret.longValue();
    }

    public synchronized long getLastNameQueryTime(String name) {
        Long ret = mNameQuery.get(name);

        return null == ret ? 0 : ret.longValue();
    }

    public synchronized void updateLastUidQueryTime(int uid, long time) {
        mUidQuery.put(uid, time);
    }

    public synchronized void updateLastNameQueryTime(String name, long time) {
        mNameQuery.put(name, time);
    }

    /**
     * Clears both query-time keys together, whether or not they were recorded.
     */
    public synchronized void removeQueryTime(int uid, String name) {
        mUidQuery.remove(uid);
        mNameQuery.remove(name);
    }

    /**
     * Messages queue per peer user name until getSendMessage drains them.
     */
    public synchronized void addSendMessage(String userName, YYMessage message) {
        if (mSendMsg.containsKey(userName)) {
            mSendMsg.get(userName).add(message);
        } else {
            Vector<YYMessage> ms = new Vector<YYMessage>();
            ms.add(message);
            mSendMsg.put(userName, ms);
        }
    }

    /**
     * Drains like getMessage: returns null if nothing is queued.
     */
    public synchronized Vector<YYMessage> getSendMessage(String userName) {
        return mSendMsg.remove(userName);
    }

    /**
     * Not synchronized; a failed remote call yields false, so a lost connection reads as not busy.
     */
    public boolean isSdkBusy() {
        boolean ret = false;
        try {
            ret = YYGlobals.client().sdkState().isSdkBusy();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return ret;
    }

    public boolean isOutsideBusy() {
        boolean ret = false;
        try {
            ret = YYGlobals.client().sdkState().isOutsideBusy();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return ret;
    }

    public synchronized void setOutsideBusy(boolean busy) {
        try {
            YYGlobals.client().sdkState().setOutsideBusy(busy);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the enum's int value, which getSdkCallState turns back through fromInt.
     */
    public synchronized void setSdkCallState(SDK_CALL_STATE callState) {
        try {
            YYGlobals.client().sdkState().setSdkCallState(callState.intValue());
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Falls back to SDK_IDLE when the remote call throws.
     */
    public synchronized SDK_CALL_STATE getSdkCallState() {
        SDK_CALL_STATE ret = SDK_CALL_STATE.SDK_IDLE;
        try {
            ret = SDK_CALL_STATE.fromInt(YYGlobals.client().sdkState()
                    .getSdkCallState());
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Fields are stored first even when the client is unbound; nulls are sent as empty strings
     * across the remote call.
     */
    public void setProxy(String ip, int port, boolean enableAuth, String name, String passwd) {
        mProxyIp = ip;
        mProxyPort = port;
        mEnableAuth = enableAuth;
        mAuthName = name;
        mAuthPasswd = passwd;

        if (YYGlobals.isBound()) {
            try {
                YYGlobals.client().sdkState()
                        .setProxy(null == ip ? "" : ip, port, enableAuth, null == name ? "" : name,
                                null == passwd ? "" : passwd);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

}
