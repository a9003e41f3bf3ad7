/*
 * Holds one group's client-side state and forwards each user action to the GroupController fetched
 * from the stored Context. User names from the caller are mapped to uids through SDKCache before
 * they reach the controller, and uids in results are mapped back to names before listeners see
 * them. The member list is held by reference, so changes the controller makes to it show up here
 * directly. The leave and kick notify methods remove that member from the list before they tell
 * listeners. The extension notify methods read mExtension when they run, so setExtension has to
 * run before them.
 */
package com.yy.sdk.module.group;

import android.content.Context;

import com.yy.sdk.SDKCache;
import com.yy.sdk.YYMobileSDK.MSG_DIRECTION;
import com.yy.sdk.YYMobileSDK.MSG_FAILED_REASON;
import com.yy.sdk.module.msg.datatypes.YYMessage;
import com.yy.sdk.outlet.Group;
import com.yy.sdk.outlet.GroupCall;
import com.yy.sdk.outlet.IGroupListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A group as the app sees it. Requests go through GroupController; its handlers keep the state
 * here and call the notify methods, which tell the registered listeners with uids turned into
 * user names.
 */
public class GroupImpl implements Group {
    private final Context mContext;
    private final int mGroupNo;
    private long mGroupId;
    private String mGroupName = "";
    private String mGroupAlias;
    private String mExtension;
    /**
     * Volatile so a state written through updateGroupState on one thread is seen by readers on
     * other threads without a lock.
     */
    private volatile GroupState mGroupState = GroupState.GROUP_ST_UNKNOWN;
    private GroupMember.GroupRole mMyRole = GroupMember.GroupRole.ROLE_UNKNOWN;
    private List<GroupMember> mMembers;
    /**
     * Copy-on-write means each notify loop iterates a snapshot, so a listener that adds or removes
     * listeners inside a callback does not disturb the loop in progress.
     */
    private final CopyOnWriteArrayList<IGroupListener> mListeners = new CopyOnWriteArrayList<IGroupListener>();

    public GroupImpl(Context context, List<GroupMember> members, int groupNo) {
        mContext = context;
        mGroupNo = groupNo;
        // A null list becomes an empty one so the member loops never meet null; a non-null list is
        // kept by reference, not copied.
        mMembers = members == null ? new ArrayList<GroupMember>() : members;
    }

    /**
     * Looked up on every call rather than cached, and every request method goes through it.
     */
    private GroupController controller() {
        return GroupController.instance(mContext);
    }

    static String uid2name(int uid) {
        // Resolved through the SDKCache singleton at call time, so the name is whatever the cache
        // holds at that moment.
        return SDKCache.getInstance().getUsernameByUid(uid);
    }

    private static List<String> uids2names(Iterable<Integer> uids) {
        List<String> names = new ArrayList<String>();
        // Null input gives an empty list rather than null, so listeners always receive a list.
        if (uids != null) {
            for (int uid : uids) {
                names.add(uid2name(uid));
            }
        }
        return names;
    }

    /** Names with no known uid are left out. */
    public static List<Integer> names2uids(List<String> names) {
        List<Integer> uids = new ArrayList<Integer>();
        if (names != null) {
            for (String name : names) {
                int uid = SDKCache.getInstance().getUidByUserName(name);
                // A uid of 0 counts as not found, so the result can be shorter than the input:
                // names a, b, c with b unknown give two uids.
                if (uid != 0) {
                    uids.add(uid);
                }
            }
        }
        return uids;
    }

    @Override
    public long getGroupId() {
        return mGroupId;
    }

    public void setGroupId(long gid) {
        mGroupId = gid;
    }

    @Override
    public int getGroupNo() {
        return mGroupNo;
    }

    @Override
    public String getGroupName() {
        return mGroupName;
    }

    public void setGroupName(String name) {
        mGroupName = name;
    }

    @Override
    public String getGroupAlias() {
        return mGroupAlias;
    }

    public void setGroupAlias(String alias) {
        mGroupAlias = alias;
    }

    public void setExtension(String extension) {
        mExtension = extension;
    }

    @Override
    public GroupState getGroupState() {
        return mGroupState;
    }

    public void updateGroupState(GroupState state) {
        mGroupState = state;
    }

    @Override
    public GroupMember.GroupRole getMyRole() {
        return mMyRole;
    }

    public void setMyRole(GroupMember.GroupRole role) {
        mMyRole = role;
    }

    /** The live list; GroupController adds to it. */
    @Override
    public List<GroupMember> getGroupMembers() {
        return mMembers;
    }

    public void updateGroupMembers(List<GroupMember> members) {
        // Replaces the reference, so a caller still holding the list from an earlier
        // getGroupMembers keeps the old one. Null becomes an empty list, as in the constructor.
        mMembers = members == null ? new ArrayList<GroupMember>() : members;
    }

    public void resetAllGroupMembersState() {
        // Only each member's state changes; no member is added or removed.
        for (GroupMember m : mMembers) {
            m.mMemberState = GroupMember.MemberState.MEMBER_ST_NOT_IN_CALL;
        }
    }

    private void removeMember(int uid) {
        // Removing through the iterator keeps the loop valid while it deletes, and it removes
        // every entry with that uid, not just the first one.
        for (Iterator<GroupMember> it = mMembers.iterator(); it.hasNext();) {
            if (it.next().mUserUid == uid) {
                it.remove();
            }
        }
    }

    @Override
    public void addGroupListener(IGroupListener listener) {
        if (listener != null) {
            // Null is ignored, and addIfAbsent keeps one entry per listener, so registering twice
            // still gives one callback per event.
            mListeners.addIfAbsent(listener);
        }
    }

    @Override
    public void removeGroupListener(IGroupListener listener) {
        mListeners.remove(listener);
    }

    @Override
    public void requestJoin() {
        controller().requestJoin(this);
    }

    @Override
    public GroupCall requestJoinGroupCall() {
        return controller().requestJoinGroupCall(this);
    }

    @Override
    public void leave() {
        controller().leave(this);
    }

    @Override
    public long sendMessage(byte[] content) {
        return controller().sendMessage(this, content);
    }

    @Override
    public int invite(List<String> userNames) {
        // The group name is sent as bytes in the platform default charset, or as null when no name
        // is set. Names that SDKCache cannot resolve are silently left out of the invite.
        return controller().invite(this, names2uids(userNames), mGroupName == null ? null : mGroupName.getBytes());
    }

    @Override
    public void kick(List<String> userNames) {
        controller().kickOff(this, names2uids(userNames));
    }

    /** The member list (onPulledMembersRes) and, in a call, who is in it. */
    @Override
    public void pullMembers() {
        controller().pullMeidaGroupInfo(mGroupId);
    }

    /** The group's state (onGroupStateChange). */
    public void pullGroupInfo() {
        controller().pullGroupStatus(mGroupId);
    }

    @Override
    public void updateGroupName(String name) {
        controller().updateGroupName(this, name);
    }

    @Override
    public void updateGroupAlias(String alias) {
        controller().updateGroupAlias(this, alias);
    }

    @Override
    public void updateGroupExtension(String extension) {
        controller().updateGroupExtension(this, extension);
    }

    @Override
    public void updateGroupFlag(int flag, short opType, List<String> userNames) {
        List<Integer> uids = names2uids(userNames);
        // Only resolved uids remain after names2uids, so the array can be shorter than userNames;
        // each Integer is unboxed into the int array the controller takes.
        int[] a = new int[uids.size()];
        for (int i = 0; i < a.length; ++i) {
            a[i] = uids.get(i);
        }
        controller().updateGroupFlag(this, flag, opType, a);
    }

    @Override
    public void fetchMyRole() {
        controller().getGroupRole(this, mGroupId);
    }

    public void notifyOnMembersChange() {
        for (IGroupListener l : mListeners) {
            l.onMembersChange(this);
        }
    }

    public void notifyInviteGroupRes(boolean success, int res, List<Integer> uids, int numberLimit) {
        List<String> names = uids2names(uids);
        for (IGroupListener l : mListeners) {
            l.onInviteGroupResult(this, success, res, names, numberLimit);
        }
    }

    public void notifyJoinGroupRes(boolean success) {
        for (IGroupListener l : mListeners) {
            l.onJoinGroupResult(this, success);
        }
    }

    public void notifyLeaveGroupRes(boolean success, int res) {
        for (IGroupListener l : mListeners) {
            l.onLeaveGroupResult(this, success, res);
        }
    }

    public void notifyUserLeave(int uid) {
        // The member is removed before listeners are called, so getGroupMembers inside a callback
        // already leaves them out.
        removeMember(uid);
        String name = uid2name(uid);
        for (IGroupListener l : mListeners) {
            l.onNotifyUserLeave(this, name);
        }
    }

    public void notifyKickGroupResult(boolean success, int res) {
        for (IGroupListener l : mListeners) {
            l.onKickGroupResult(this, success, res);
        }
    }

    public void notifyOnNotifyKickedUser(int uid) {
        // As in notifyUserLeave, the kicked member is gone from the list before any listener hears
        // of it.
        removeMember(uid);
        String name = uid2name(uid);
        for (IGroupListener l : mListeners) {
            l.onNotifyKickedUser(this, name);
        }
    }

    public void notifyOnUpdateNameRes(boolean success, int res) {
        for (IGroupListener l : mListeners) {
            l.onUpdateNameRes(this, success, res);
        }
    }

    public void notifyOnUpdateNameNotify() {
        for (IGroupListener l : mListeners) {
            l.onUpdateNameNotify(this);
        }
    }

    public void notifyGetMyRoleResult(GroupMember.GroupRole role) {
        for (IGroupListener l : mListeners) {
            l.onGetMyRoleResult(this, role);
        }
    }

    public void notifyOnGroupStateChange() {
        for (IGroupListener l : mListeners) {
            l.onGroupStateChange(this);
        }
    }

    public void notifyOnPulledMembersRes(boolean success, int res) {
        for (IGroupListener l : mListeners) {
            l.onPulledMembersRes(this, success, res);
        }
    }

    public void notifyOnUpdateGroupFlagRes(boolean success, int res, int flag, int opType, int[] uids) {
        // Uses the same mapping as uids2names but reads an int array; null gives an empty list.
        List<String> names = new ArrayList<String>();
        if (uids != null) {
            for (int uid : uids) {
                names.add(uid2name(uid));
            }
        }
        for (IGroupListener l : mListeners) {
            l.onUpdateGroupFlagRes(this, success, res, flag, opType, names);
        }
    }

    public void notifyGroupFlagChange() {
        for (IGroupListener l : mListeners) {
            l.onNotifyGroupFlagChange(this);
        }
    }

    public void notifyGroupExtensionChange(int from) {
        // The sender uid is turned into a name once. Every listener receives the current
        // mExtension, which must already hold the new value.
        String name = uid2name(from);
        for (IGroupListener l : mListeners) {
            l.onNotifyGroupExtensionChange(this, mExtension, name);
        }
    }

    public void notifyPullGroupExtensionRes(boolean success, int res) {
        for (IGroupListener l : mListeners) {
            // Passes the stored mExtension rather than a value carried by the result, so listeners
            // see whatever setExtension last stored.
            l.onGetGroupExtensionRes(this, success, res, mExtension);
        }
    }

    public void notifyUpdateGroupExtensionRes(boolean success, int res) {
        for (IGroupListener l : mListeners) {
            l.onUpdateGroupExtensionRes(this, success, res, mExtension);
        }
    }

    public void notifyOnUpdateGroupAliasRes(boolean success, int res, String alias) {
        for (IGroupListener l : mListeners) {
            l.onUpdateGroupAliasRes(this, success, res, alias);
        }
    }

    public void notifyMessageEvent(YYMessage msg, MSG_DIRECTION dir, MSG_FAILED_REASON reason) {
        // A sender name already on the message wins; the name is looked up from msg.uid only when
        // that field is null.
        String sender = msg.sender != null ? msg.sender : uid2name(msg.uid);
        for (IGroupListener l : mListeners) {
            l.onMessageEvent(this, sender, msg.content, msg.time, dir, reason);
        }
    }

    @Override
    public String toString() {
        return "GroupImpl{gid=" + mGroupId + ", no=" + mGroupNo + ", name=" + mGroupName + ", state=" + mGroupState
                + ", role=" + mMyRole + ", members=" + mMembers + "}";
    }
}
