/*
 * Holds the state of one group's call, including its sid, media server, members and speakers. User
 * actions such as join, leave, answer and invite are passed to the GroupController singleton. The
 * controller later calls the on* methods, which update mState first and then notify every
 * registered listener. The end notification goes out only once, even if onGroupCallEnd is called
 * again, and leaveCall marks the call ended without notifying.
 */
package com.yy.sdk.module.group.call;

import android.content.Context;

import com.yy.sdk.SDKCache;
import com.yy.sdk.module.group.GroupController;
import com.yy.sdk.module.group.GroupImpl;
import com.yy.sdk.outlet.AudioController;
import com.yy.sdk.outlet.Group.GroupMember;
import com.yy.sdk.outlet.GroupCall;
import com.yy.sdk.outlet.IGroupCallListener;
import com.yy.sdk.outlet.VideoController;
import com.yy.sdk.proto.call.PYYMediaServerInfo;
import com.yy.sdk.util.LogUI;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The call of one group, as GroupController drives it. The on* methods move the state and tell
 * the registered listeners; the end is told once.
 */
public class InternalGroupCall implements GroupCall {
    /**
     * Tag used for the end-of-call log line.
     */
    private static final String TAG = "lorlator-group";

    private final GroupImpl mGroup;
    private final Context mContext;
    private final AudioController mAudioController;
    /**
     * A copy-on-write list, so each notify loop walks a snapshot; a listener can remove itself
     * inside a callback without a ConcurrentModificationException.
     */
    private final CopyOnWriteArrayList<IGroupCallListener> mListeners = new CopyOnWriteArrayList<IGroupCallListener>();
    /**
     * Filled in by whoever ends the call, through getCallDetails, before onGroupCallEnd logs it.
     */
    private final GroupCallDetails mCallDetails = new GroupCallDetails();

    /**
     * Volatile because getGroupCallState may be read from other threads; a new call starts in the
     * dialing state.
     */
    private volatile GroupCallState mState = GroupCallState.GROUP_CALL_ST_DAILING;
    /**
     * Defaults to outgoing; calls created from an invitation must set this explicitly.
     */
    private GroupCallDirection mDirection = GroupCallDirection.GROUP_CALL_OUTGOING;
    /**
     * Set once the end has been announced, so repeated onGroupCallEnd calls stay silent.
     */
    private boolean mEndNotified = false;
    private int mInviter;
    private int mSid;
    private PYYMediaServerInfo mServerInfo;
    private List<GroupMember> mCallMembers = new ArrayList<GroupMember>();
    private List<Integer> mSpeakerUids = new ArrayList<Integer>();

    public InternalGroupCall(GroupImpl group, Context context, AudioController audio, VideoController video) {
        mGroup = group;
        mContext = context;
        mAudioController = audio;
    }

    /**
     * Looked up on every use instead of being cached, so the call always talks to the controller
     * that instance(mContext) currently returns.
     */
    private GroupController controller() {
        return GroupController.instance(mContext);
    }

    public GroupImpl getGroupImpl() {
        return mGroup;
    }

    @Override
    public GroupCallState getGroupCallState() {
        return mState;
    }

    public void setGroupCallState(GroupCallState state) {
        mState = state;
    }

    /**
     * True in every state except END, including before the call has connected.
     */
    public boolean isValid() {
        return mState != GroupCallState.GROUP_CALL_ST_END;
    }

    @Override
    public GroupCallDirection getGroupCallDirection() {
        return mDirection;
    }

    public void setGroupCallDirection(GroupCallDirection direction) {
        mDirection = direction;
    }

    public void setInviter(int inviter) {
        mInviter = inviter;
    }

    public int getSid() {
        return mSid;
    }

    public void setSid(int sid) {
        mSid = sid;
    }

    public PYYMediaServerInfo getPYYMediaServerInfo() {
        return mServerInfo;
    }

    public void setPYYMediaServerInfo(PYYMediaServerInfo info) {
        mServerInfo = info;
    }

    public GroupCallDetails getCallDetails() {
        return mCallDetails;
    }

    @Override
    public List<GroupMember> getGroupCallMembers() {
        // Returns the live list, not a copy, so caller edits change the call's members.
        return mCallMembers;
    }

    public void setGroupCallMembers(List<GroupMember> members) {
        // A null argument becomes an empty list, so find and getGroupCallMembers never see null;
        // the same rule applies to speakers below.
        mCallMembers = members == null ? new ArrayList<GroupMember>() : members;
    }

    public void setGroupCallSpeakerMembers(List<Integer> uids) {
        mSpeakerUids = uids == null ? new ArrayList<Integer>() : uids;
    }

    /** The speakers in the order media reports them, with what the call or group knows of each. */
    @Override
    public List<GroupMember> getGroupSpeakerMembers() {
        // Example: speakers [7, 9], call members holding uid 7, and a group without 9 give the
        // call's member 7 followed by a new member 9 named from SDKCache.
        List<GroupMember> speakers = new ArrayList<GroupMember>();
        for (int uid : mSpeakerUids) {
            GroupMember found = find(mCallMembers, uid);
            if (found == null) {
                // Falls back to the group's full member list for speakers not in the call list.
                found = find(mGroup.getGroupMembers(), uid);
            }
            if (found == null) {
                // The placeholder is built anew on each call and is not stored anywhere, so edits
                // to it are lost.
                found = new GroupMember();
                found.mUserUid = uid;
                found.mUserName = SDKCache.getInstance().getUsernameByUid(uid);
            }
            speakers.add(found);
        }
        return speakers;
    }

    private static GroupMember find(List<GroupMember> members, int uid) {
        // Linear search where the first match wins; returns null when the uid is absent.
        for (GroupMember m : members) {
            if (m.mUserUid == uid) {
                return m;
            }
        }
        return null;
    }

    @Override
    public AudioController getAudioController() {
        return mAudioController;
    }

    @Override
    public void addGroupCallListener(IGroupCallListener listener) {
        if (listener != null) {
            // A null listener is ignored, and registering the same one twice still yields one
            // notification per event.
            mListeners.addIfAbsent(listener);
        }
    }

    @Override
    public void removeGroupCallListener(IGroupCallListener listener) {
        mListeners.remove(listener);
    }

    /** Asks linkd to join this group's call; the answer moves the call on. */
    public boolean joinCall() {
        return controller().joinCall(this);
    }

    /**
     * Leaves the call without telling the listeners; callers that end it for them follow with
     * onGroupCallEnd.
     */
    @Override
    public boolean leaveCall() {
        boolean res = controller().leaveCall(this);
        // The state is set to END whatever the controller returned, but mEndNotified stays false,
        // so a following onGroupCallEnd still notifies listeners.
        mState = GroupCallState.GROUP_CALL_ST_END;
        return res;
    }

    @Override
    public boolean answerCall(boolean accept) {
        return controller().answerCall(this, accept);
    }

    @Override
    public boolean inviteCall(List<String> userNames) {
        // User names are turned into uids before the controller sees them.
        return controller().inviteCall(this, GroupImpl.names2uids(userNames));
    }

    public void onGroupCallConnecting() {
        // The state is set before the loop, so a listener reading getGroupCallState inside the
        // callback sees the new state.
        mState = GroupCallState.GROUP_CALL_ST_CONNECTING;
        for (IGroupCallListener l : mListeners) {
            l.onGroupCallConnecting(this);
        }
    }

    public void onGroupCallEstablished() {
        mState = GroupCallState.GROUP_CALL_ST_ESTABLISHED;
        for (IGroupCallListener l : mListeners) {
            l.onGroupCallEstablished(this);
        }
    }

    public void onGroupCallReConnecting() {
        mState = GroupCallState.GROUP_CALL_ST_RECONNECTING;
        for (IGroupCallListener l : mListeners) {
            l.onGroupCallReConnecting(this);
        }
    }

    public void onGroupCallEnd() {
        // The state moves to END even on repeated calls; only the notification is guarded.
        mState = GroupCallState.GROUP_CALL_ST_END;
        if (mEndNotified) {
            return;
        }
        // Set before the loop, so a listener that ends the call again from inside its callback
        // returns early.
        mEndNotified = true;
        LogUI.i(TAG, "[InternalGroupCall] end gid:" + mGroup.getGroupId() + ", " + mCallDetails);
        for (IGroupCallListener l : mListeners) {
            l.onGroupCallEnd(this);
        }
    }

    /**
     * The notify-only methods from here on leave mState unchanged.
     */
    public void onGroupCallMemberStateChange() {
        for (IGroupCallListener l : mListeners) {
            l.onGroupCallMemberStateChange(this);
        }
    }

    public void onGroupCallPeerNotAliveChange() {
        for (IGroupCallListener l : mListeners) {
            l.onGroupCallPeerNotAliveChange(this);
        }
    }

    public void onGroupCallSpeakersChange() {
        for (IGroupCallListener l : mListeners) {
            l.onGroupCallSpeakersChange(this);
        }
    }

    /** speaking: nonzero while the local user speaks. */
    public void onGroupCallSpeakerVolumeChange(int speaking) {
        for (IGroupCallListener l : mListeners) {
            // 0 becomes false, and any other value, such as 1 or -1, becomes true.
            l.onGroupCallSpeakerVolumeChange(this, speaking != 0);
        }
    }
}
