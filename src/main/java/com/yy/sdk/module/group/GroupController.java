/*
 * Keeps local group objects and at most one group call in step with replies and notifications from
 * GroupLet. Public methods send requests through GroupLet. Replies come back through the listener
 * registered in setEventListener and are handled by the handle* methods, which find the GroupImpl
 * through SDKCache by gid or by local group number. The current InternalGroupCall moves through
 * the phases joinCall/startMediaGroupCall, joinMediaChannel, media SDK bind and start, and
 * established. A one-second keep-alive task, phone-state events, network events and media SDK
 * status callbacks can each end the call by writing its end cause and fail code and then calling
 * onGroupCallEnd.
 */
package com.yy.sdk.module.group;

import static com.yy.sdk.outlet.Group.GroupMember.MemberState.MEMBER_ST_NOT_IN_CALL;

import android.content.Context;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.yy.sdk.SDKCache;
import com.yy.sdk.SDKCache.SDK_CALL_STATE;
import com.yy.sdk.YYMobileSDK;
import com.yy.sdk.YYMobileSDK.MSG_DIRECTION;
import com.yy.sdk.YYMobileSDK.MSG_FAILED_REASON;
import com.yy.sdk.call.MediaSdkManager;
import com.yy.sdk.call.data.CallType;
import com.yy.sdk.module.group.call.GroupCallDetails.GroupCallEndCause;
import com.yy.sdk.module.group.call.GroupCallDetails.GroupFailCode;
import com.yy.sdk.module.group.call.GroupMediaSdkManager;
import com.yy.sdk.module.group.call.InternalGroupCall;
import com.yy.sdk.module.group.data.BindGroupResInfo;
import com.yy.sdk.module.group.data.CreateGroupResInfo;
import com.yy.sdk.module.group.data.GroupMemberInner;
import com.yy.sdk.module.group.data.GroupMemberStateInfo;
import com.yy.sdk.module.group.data.GroupStateInfo;
import com.yy.sdk.module.group.data.InviteGroupInfo;
import com.yy.sdk.module.group.data.InviteGroupResInfo;
import com.yy.sdk.module.group.data.InviteMediaGroupInfo;
import com.yy.sdk.module.group.data.KickUserResInfo;
import com.yy.sdk.module.group.data.LeaveGroupInfo;
import com.yy.sdk.module.group.data.NotifyGroupFlag;
import com.yy.sdk.module.group.data.NotifyKickedInfo;
import com.yy.sdk.module.group.data.UserGroupInfo;
import com.yy.sdk.module.msg.datatypes.YYMessage;
import com.yy.sdk.outlet.ConfigLet;
import com.yy.sdk.outlet.Group;
import com.yy.sdk.outlet.Group.GroupMember;
import com.yy.sdk.outlet.Group.GroupMember.GroupRole;
import com.yy.sdk.outlet.Group.GroupMember.MemberState;
import com.yy.sdk.outlet.Group.GroupState;
import com.yy.sdk.outlet.GroupCall;
import com.yy.sdk.outlet.GroupCall.GroupCallDirection;
import com.yy.sdk.outlet.GroupCall.GroupCallState;
import com.yy.sdk.outlet.GroupLet;
import com.yy.sdk.outlet.YYGlobals;
import com.yy.sdk.proto.call.PYYMediaServerInfo;
import com.yy.sdk.util.ChatUtils;
import com.yy.sdk.util.LogUI;
import com.yy.sdk.util.NetworkReceiver;
import com.lorlator.mobile.mediasdk.YYMedia;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Coordinates group membership and a single group call. At most one call object is held in
 * mInternalGroupCall. The call-result handlers below act on it only when isGroupCallSignalValid
 * matches the event's gid, so replies for any other gid are dropped. Groups are addressed locally
 * by a group number and on the wire by a gid, and SDKCache keeps the mapping between the two.
 */
public class GroupController implements MediaSdkManager.OnMediaSDKStatusListener, YYMedia.OnSpeakerChangeListener,
        NetworkReceiver.NetworkStateListener, YYMedia.LocalSpeakChangeListener {
    private static final String TAG = "lorlator-group";
    /**
     * Passed together with MUTE_DETECT_IN_MS to mMediaSdk.setVadConfig after the media SDK starts,
     * with the mute interval first and the voice interval second.
     */
    private static final int VOICE_DETECT_IN_MS = 800;
    private static final int MUTE_DETECT_IN_MS = 400;

    // 通信保活
    private static final int CALL_ALIVE_INTERVAL = 1000;
    /**
     * Unanswered keep-alive ticks allowed before the call is dropped. Ticks are
     * CALL_ALIVE_INTERVAL (1000 ms) apart and each ping reply sets the count back to 0. Counts 5
     * to 8 (above LIMIT/2 = 4) also re-register the event listener. The tick that reaches 9, about
     * nine seconds after the last reply, ends the call with UI_PING_TIMEOUT.
     */
    private static final int CALL_PING_LIMIT = 8;

    /**
     * Lazily created by instance(). Only the Context from the first call is kept.
     */
    private static GroupController sInstance = null;
    /**
     * Static, so every caller sees the same value. setEventListener sets it to true, and only
     * after GroupLet accepted the listener without throwing.
     */
    private static boolean mInited = false;

    private Context mContext;
    /**
     * The one call this controller tracks. It is replaced by call, requestJoinGroupCall and
     * performOnInviteMediaGroupCall, and cleared only when this user leaves the group it belongs
     * to. Ended calls stay referenced, so handlers check isValid or the call state before acting.
     */
    private InternalGroupCall mInternalGroupCall;
    /**
     * Created once in the constructor. It is handed to every InternalGroupCall as both media
     * arguments and receives the status and bind callbacks through this object.
     */
    private GroupMediaSdkManager mMediaSdk;
    private TelephonyManager mTelephonyManager;
    /**
     * Bound to the main looper, so the keep-alive task and the delayed media-start retry both run
     * on the main thread.
     */
    private Handler mUIHandler = new Handler(Looper.getMainLooper());

    /**
     * Next local group number. The cast keeps only the low 32 bits of the clock, so the first
     * value may be negative. Each group this class creates takes the current value and then
     * increments it.
     */
    private int mGroupNo = (int) System.currentTimeMillis();

    /**
     * A ringing or off-hook system call ends a live group call with cause BUSY and fail code
     * SYSTEM_CALL_BUSY. CALL_STATE_IDLE falls through the switch untouched.
     */
    private PhoneStateListener mPhoneCallStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
            case TelephonyManager.CALL_STATE_RINGING:
            case TelephonyManager.CALL_STATE_OFFHOOK: {
                // A call already in GROUP_CALL_ST_END is skipped, so onGroupCallEnd is not
                // reported a second time.
                if (mInternalGroupCall != null
                        && mInternalGroupCall.getGroupCallState() != GroupCallState.GROUP_CALL_ST_END) {
                    // Media is released before the call leaves, and the end details are written
                    // before onGroupCallEnd so that listeners read BUSY and not an older cause.
                    mMediaSdk.unprepareMSSDK();
                    mInternalGroupCall.leaveCall();
                    mInternalGroupCall.getCallDetails().mGroupCallEndCause = GroupCallEndCause.BUSY;
                    mInternalGroupCall.getCallDetails().getError().mFailCode = GroupFailCode.SYSTEM_CALL_BUSY;
                    mInternalGroupCall.getCallDetails().getError().mFailDesc = "system call in";
                    mInternalGroupCall.onGroupCallEnd();
                }
                // Logged for every ringing or off-hook event, whether or not a group call was
                // active.
                LogUI.w(TAG, "[GroupController] drop group call as a phone call comes.");
                break;
            }
            }

            // Runs after the switch, so the base class is notified of every state, including the
            // ones that ended the call.
            super.onCallStateChanged(state, incomingNumber);
        }
    };

    /**
     * Raised by mCallAliveTask on each tick and set to 0 by resetCallPingCount when a ping reply
     * for the current call's group arrives. The atomic lets increments and resets be done without
     * a lock.
     */
    private AtomicInteger mCallPingCount = new AtomicInteger(0);

    /**
     * One keep-alive tick. Each tick counts an unanswered ping and asks GroupLet.onUIPing to ping,
     * then posts itself again. The chain ends when the call is gone or invalid, when the count
     * passes CALL_PING_LIMIT, or when onUIPing returns false.
     */
    private Runnable mCallAliveTask = new Runnable() {
        public void run() {
            // With no valid call, nothing is re-posted, so the chain stops by itself.
            if (mInternalGroupCall == null || !mInternalGroupCall.isValid()) {
                return;
            }
            int count = mCallPingCount.incrementAndGet();
            // The count is compared after incrementing. With limit 8, the ninth tick without a
            // reply lands here.
            if (count > CALL_PING_LIMIT) {
                LogUI.v(TAG, "[GroupController] mCallPingCount exceed CALL_PING_LIMIT count: " + count + ", gid:"
                        + mInternalGroupCall.getGroupImpl().getGroupId());
                // The controller's leaveCall sends the leave requests, stops the keep-alive and
                // writes HUNG_UP details. The FAILURE/UI_PING_TIMEOUT details written next replace
                // those before onGroupCallEnd reports them.
                leaveCall(mInternalGroupCall);
                mInternalGroupCall.getCallDetails().mGroupCallEndCause = GroupCallEndCause.FAILURE;
                mInternalGroupCall.getCallDetails().getError().mFailCode = GroupFailCode.UI_PING_TIMEOUT;
                mInternalGroupCall.getCallDetails().getError().mFailDesc = " " + count + " > CALL_PING_LIMIT ";
                mInternalGroupCall.onGroupCallEnd();
            } else {
                // Past half the limit (count 5 and up), the GroupLet event listener is registered
                // again on every tick until a reply resets the count.
                if (count > CALL_PING_LIMIT / 2) {
                    setEventListener();
                }

                // A false return from onUIPing ends the call at once with the same fail code as a
                // ping timeout. Only its description differs.
                if (!GroupLet.onUIPing(mInternalGroupCall.getGroupImpl().getGroupId())) {
                    LogUI.v(TAG, "[GroupController] mCallPingCount exceed CALL_PING_LIMIT: "
                            + mInternalGroupCall.getGroupImpl().getGroupId());
                    leaveCall(mInternalGroupCall);
                    mInternalGroupCall.getCallDetails().mGroupCallEndCause = GroupCallEndCause.FAILURE;
                    mInternalGroupCall.getCallDetails().getError().mFailCode = GroupFailCode.UI_PING_TIMEOUT;
                    mInternalGroupCall.getCallDetails().getError().mFailDesc = " GroupLet.onUIPing False ";
                    mInternalGroupCall.onGroupCallEnd();
                } else {
                    // Posts the next tick only when the ping went out, which keeps exactly one
                    // pending tick per chain.
                    mUIHandler.postDelayed(mCallAliveTask, CALL_ALIVE_INTERVAL);
                }
            }
        }
    };

    /**
     * Set by procGroupMemberState when a call member is in neither the call list nor the group
     * list. Cleared by handleOnMediaGroupMemberStateChange after it re-pulls the user list and
     * media info.
     */
    private boolean bNeedRePull = false;
    /**
     * True only between answerCall(accept=true) and leaveCall. onNetworkStateChanged reads it to
     * end an unanswered incoming call when the network drops.
     */
    private boolean mHasAccept = false;
    /**
     * Set true when a call starts or is accepted, and false in leaveCall.
     */
    private boolean mCanRingSuggestSound = false;

    /**
     * Private so that only instance() builds the controller. It subscribes to system call-state
     * changes and to network changes for the whole life of the singleton.
     */
    private GroupController(Context context) {
        LogUI.verbose(TAG, this, "init");

        mContext = context;
        mMediaSdk = new GroupMediaSdkManager(mContext, mUIHandler, this);
        mTelephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        // LISTEN_CALL_STATE delivers call-state changes to mPhoneCallStateListener, which can end
        // a group call.
        mTelephonyManager.listen(mPhoneCallStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        NetworkReceiver.addNetworkStateListener(this);
    }

    /**
     * Synchronized, so concurrent first calls build a single controller. Later calls return it and
     * ignore their context argument.
     */
    public synchronized static GroupController instance(Context context) {
        if (sInstance == null) {
            sInstance = new GroupController(context);
        }
        return sInstance;
    }

    public boolean isInited() {
        return GroupController.mInited;
    }

    /**
     * Registers one listener with GroupLet whose callbacks each forward to a handle* method in
     * this class. Calling it again (as the keep-alive task does) registers a fresh listener
     * object.
     */
    public void setEventListener() {
        try {
            GroupLet.setGroupEventListener(new IGroupEventListener() {
                @Override
                public void onCreateGroupRes(int res, CreateGroupResInfo resInfo) throws RemoteException {
                    handleOnCreateGroupRes(res, resInfo);
                }

                @Override
                public void onInviteGroup(InviteGroupInfo res) throws RemoteException {
                    handleOnInviteGroup(res);
                }

                @Override
                public void onInviteGroupRes(int res, InviteGroupResInfo resInfo) throws RemoteException {
                    handleOnInviteGroupRes(res, resInfo);
                }

                @Override
                public void onJoinGroupRes(int res, long gid) throws RemoteException {
                    handleOnJoinGroup(res, gid);
                }

                @Override
                public void onLeaveGroup(LeaveGroupInfo res) throws RemoteException {
                    handleOnLeaveGroup(res);
                }

                @Override
                public void onKickSomeRes(int res, KickUserResInfo resInfo) throws RemoteException {
                    handleOnKickSomeRes(res, resInfo);
                }

                @Override
                public void onNotifyKicked(NotifyKickedInfo res) throws RemoteException {
                    handleOnNotifyKicked(res);
                }

                @Override
                public void onUpdateGroupNameRes(int res, long gid, String name) throws RemoteException {
                    handleOnUpdateGroupNameRes(res, gid, name);
                }

                @Override
                public void onUpdateNameNotify(long gid, byte[] name) throws RemoteException {
                    handleOnUpdateNameNotify(gid, name);
                }

                @Override
                public void onStartMediaGroupCallRes(int res, long gid, int sid) throws RemoteException {
                    handleOnStartMediaGroupCallRes(res, gid, sid);
                }

                @Override
                public void onInviteMediaGroupCallRes(int res, InviteMediaGroupInfo info) throws RemoteException {
                    handleOnInviteMediaGroupCallRes(res, info);
                }

                @Override
                public void onInviteMediaGroupCall(InviteMediaGroupInfo info) throws RemoteException {
                    handleOnInviteMediaGroupCall(info);
                }

                @Override
                public void onJoinMediaGroupCallRes(int res, long gid, int sid) throws RemoteException {
                    handleOnJoinMediaGroupCallRes(res, gid, sid);
                }

                @Override
                public void onBindMediaGroupCallRes(int res, BindGroupResInfo info) throws RemoteException {
                    handleOnBindMediaGroupCallRes(res, info);
                }

                @Override
                public void subscribeGroupCallRes(int res, long gid) throws RemoteException {
                    handleSubscribeGroupCallRes(res, gid);
                }

                @Override
                public void onCallPingRes(long gid) throws RemoteException {
                    // Ping replies carry a gid. It is turned into a local group number so that
                    // resetCallPingCount can compare it with the current call's group. Replies for
                    // gids missing from the cache are dropped.
                    Integer groupNo = SDKCache.getInstance().getGroupNoByGid(gid);
                    if (groupNo != null) {
                        resetCallPingCount(groupNo);
                    }
                }

                @Override
                public void onJoinMediaChannelRes(int res, long gid, int sid, PYYMediaServerInfo info)
                        throws RemoteException {
                    handleOnJoinMediaChannelRes(res, gid, sid, info);
                }

                @Override
                public void onRegetMediaChannelRes(int res, long gid, int sid, PYYMediaServerInfo info)
                        throws RemoteException {
                    handleOnRegetMediaChannelRes(res, gid, sid, info);
                }

                @Override
                public void onMediaGroupCallEnd(int reason, long gid) throws RemoteException {
                    handleOnMediaGroupCallEnd(reason, gid);
                }

                @Override
                public void onGroupStateChange(GroupStateInfo info) throws RemoteException {
                    handleOnGroupStateChange(info);
                }

                @Override
                public void onGroupCallMemberStateChange(GroupMemberStateInfo[] infos) throws RemoteException {
                    handleOnMediaGroupMemberStateChange(infos);
                }

                @Override
                public void onSwitchToGroupCall(long gid, int sid) throws RemoteException {
                    handleOnSwitchToGroupCall(gid, sid);
                }

                @Override
                public void onFetchMyGroupsRes(int res, UserGroupInfo[] infos) throws RemoteException {
                    handleOnFetchMyGroupsRes(res, infos);
                }

                @Override
                public void onGetGroupRole(long gid, int role) throws RemoteException {
                    handleOnGetGroupRole(gid, role);
                }

                @Override
                public void onPullGroupMemberRes(int res, GroupMemberStateInfo infos) throws RemoteException {
                    handleOnPullGroupMemberRes(res, infos);
                }

                @Override
                public void onPullGroupNameRes(int res, long[] gids, String[] groupNames) throws RemoteException {
                    handleOnPullGroupNameRes(res, gids, groupNames);
                }

                @Override
                public void onUpdateGroupFlagRes(int res, long gid, int flag, int opType, int[] uids)
                        throws RemoteException {
                    handleOnUpdateGroupFlagRes(res, gid, flag, opType, uids);
                }

                @Override
                public void onUpdateGroupAliasRes(int res, long gid, String groupAlias) throws RemoteException {
                    handleOnUpdateGroupAliasRes(res, gid, groupAlias);
                }

                @Override
                public void onUpdateUidNameCache(int[] uids, String[] names) throws RemoteException {
                    // Feeds the uid-to-name cache that uid2UserName and getUsernameByUid read when
                    // member lists are built.
                    SDKCache.getInstance().updateUidUserName(uids, names);
                }

                @Override
                public void onNotifyGroupFlag(int res, long gid, NotifyGroupFlag[] notify) throws RemoteException {
                    handleOnNotifyGroupFlag(res, gid, notify);
                }

                @Override
                public void onNotifyGroupChatStatusChange(int sid, int status) throws RemoteException {
                    handleOnNotifyGroupChatStatusChange(sid, status);
                }

                @Override
                public void onUpdateGroupExtensionRes(int res, long gid, String extension) throws RemoteException {
                    handleOnUpdateGroupExtensionRes(res, gid, extension);
                }

                @Override
                public void onPullGroupExtensionRes(int res, long gid, String extension) throws RemoteException {
                    handleOnPullGroupExtensionRes(res, gid, extension);
                }

                @Override
                public void onNotifyGroupExtensionRes(long gid, String extension, int from) throws RemoteException {
                    handleOnNotifyGroupExtensionChange(gid, extension, from);
                }

                @Override
                public void onNotifyMessageEvent(YYMessage msg, int dir, long reason) throws RemoteException {
                    // Turns the raw direction int and reason long into the SDK enums before
                    // routing by the message's chat id.
                    handleOnNotifyGroupMessageEvent(msg, MSG_DIRECTION.fromInt(dir), MSG_FAILED_REASON.fromLong(reason));
                }

                @Override
                public IBinder asBinder() {
                    // Returns null from asBinder, so this listener object is used in-process only.
                    return null;
                }
            });
            // Reached only when setGroupEventListener returned normally. A thrown exception leaves
            // mInited as it was.
            mInited = true;
        } catch (Exception e) {
            // Registration failures are printed and swallowed, and the caller gets no error
            // signal.
            e.printStackTrace();
        }
    }

    /**
     * Resets the unanswered-ping count only when groupNo matches the current call's group number.
     * Replies for other groups, or arriving with no call at all (curGroupNo stays -1), are logged
     * and ignored.
     */
    private void resetCallPingCount(int groupNo) {
        int curGroupNo = -1;
        if (mInternalGroupCall != null) {
            curGroupNo = mInternalGroupCall.getGroupImpl().getGroupNo();
        }
        if (curGroupNo != -1 && groupNo == curGroupNo) {
            mCallPingCount.set(0);
        } else {
            LogUI.v(TAG, "[GroupController] resetCallPingCount but groupNo(" + groupNo + ") != curGroupNo(" + curGroupNo
                    + ")");
        }
    }

    /**
     * Restarting resets the count so the new call gets the full CALL_PING_LIMIT ticks before
     * timing out. A pending tick of the call it replaces is removed, so only one chain runs.
     */
    private void startCallAlive() {
        mCallPingCount.set(0);
        mUIHandler.removeCallbacks(mCallAliveTask);
        mUIHandler.postDelayed(mCallAliveTask, CALL_ALIVE_INTERVAL);
    }

    /**
     * Cancels the pending tick. The count is left as is, and startCallAlive clears it on the next
     * call.
     */
    private void stopCallAlive() {
        mUIHandler.removeCallbacks(mCallAliveTask);
    }

    /**
     * Unboxes each element in order. A null element throws NullPointerException during unboxing.
     */
    private int[] list2array(List<Integer> in) {
        int[] out = new int[in.size()];
        for (int i = 0; i < out.length; ++i) {
            out[i] = in.get(i);
        }

        return out;
    }

    /**
     * Returns the cached group for this gid. When the gid is unknown, it first creates and caches
     * a placeholder GroupImpl with no members under a fresh group number, so the result is never
     * missing a group for the gid.
     */
    public Group getGroupByGroupId(long groupId) {
        int groupNo = 0;

        Integer groupNoTmp = SDKCache.getInstance().getGroupNoByGid(groupId);
        if (groupNoTmp != null) {
            groupNo = groupNoTmp;
        } else {
            groupNo = mGroupNo++;

            // The member list passed is null. Members arrive later from other replies.
            GroupImpl group = new GroupImpl(mContext, null, groupNo);
            group.setGroupId(groupId);
            SDKCache.getInstance().addGroup(groupNo, groupId, group);
        }

        // The result is read back from the cache and not returned from the local variable, so both
        // branches go through the same lookup.
        return SDKCache.getInstance().getGroupByGroupNo(groupNo);
    }

    /**
     * With no call held, it asks GroupLet whether a group call invitation is pending for this gid
     * and, if a nonzero sid comes back, builds the incoming call as an invitation would.
     * Otherwise, or when a call is already held even for another group, it returns
     * mInternalGroupCall as is, which may be null.
     */
    public InternalGroupCall getCurGroupCall(Group group) {
        if (mInternalGroupCall == null) {
            // 没有获取到过群聊招集包，怎么获取信息？主动REQ
            long gid = group.getGroupId();
            int sid = GroupLet.getIncomingGroupCallSid(gid);
            int invitor = GroupLet.getIncomingGroupCallInviter(gid);
            // performOnInviteMediaGroupCall sets mInternalGroupCall, which the return below then
            // hands back.
            if (sid != 0) {
                performOnInviteMediaGroupCall(gid, sid, invitor);
            }
        }

        return mInternalGroupCall;
    }

    /**
     * The new group is cached under a fresh group number before the request is sent, so
     * handleOnCreateGroupRes can find it by number. A nonzero result from createGroup removes it
     * again and returns null. Otherwise its gid is filled in later by the result handler.
     */
    public Group group(String groupName, List<Integer> members) {
        if (members == null || members.size() < 0)
            return null;

        // Converted before the group is cached, so a null element fails here without leaving a
        // cached group.
        int[] friendUids = list2array(members);
        int groupNo = mGroupNo++;

        List<GroupMember> gmembers = new ArrayList<GroupMember>();
        for (int uid : friendUids) {
            GroupMember m = new GroupMember();
            m.mUserUid = uid;
            // Names come from the uid-name cache at creation time and are not refreshed when that
            // cache changes later.
            m.mUserName = uid2UserName(uid);
            gmembers.add(m);
        }
        GroupImpl group = new GroupImpl(mContext, gmembers, groupNo);
        SDKCache.getInstance().addGroupImpl(groupNo, group);

        // The group name is sent as bytes in the platform default charset. The local group number
        // travels with the request and comes back in CreateGroupResInfo.mGroupNo.
        int res = GroupLet.createGroup(groupNo, groupName.getBytes(), friendUids);
        if (res != 0) {
            SDKCache.getInstance().removeGroup(groupNo);
            group = null;
        }

        return group;
    }

    /**
     * Looks up the cached GroupImpl by local group number and sends the invitation under its gid.
     * Returns GroupLet's result, or 8 without sending anything when the group is not cached.
     * handleOnInviteGroupRes merges the invited uids on reply.
     */
    public int invite(Group group, List<Integer> members, byte[] groupName) {
        int res;
        GroupImpl inGroup = SDKCache.getInstance().getGroupByGroupNo(group.getGroupNo());
        if (inGroup != null) {
            res = GroupLet.inviteGroup(inGroup.getGroupId(), groupName, list2array(members));
        } else {
            res = 8;
        }

        return res;
    }

    /**
     * Sends a kick for the given uids. When the current call belongs to this group and is valid,
     * it also removes them from the media channel, using the sid that ChatUtils derives from the
     * gid. Unknown groups are ignored.
     */
    public void kickOff(Group group, List<Integer> members) {
        int[] memberUids;
        GroupImpl inGroup = SDKCache.getInstance().getGroupByGroupNo(group.getGroupNo());
        if (inGroup != null) {
            memberUids = list2array(members);
            int sid = ChatUtils.getSidFromChatId(inGroup.getGroupId());
            GroupLet.kickSomeOne(inGroup.getGroupId(), memberUids);
            // Checked per call, so a kick outside a live call touches only group membership.
            if (isGroupCallSignalValid(inGroup.getGroupId())) {
                GroupLet.kickMediaChannel(inGroup.getGroupId(), sid, memberUids);
            }
        }
    }

    /**
     * Only sends the request. Cache cleanup and the end of the call reference happen in
     * handleOnLeaveGroup once the reply reports that this user left.
     */
    public void leave(Group group) {
        GroupImpl inGroup = SDKCache.getInstance().getGroupByGroupNo(group.getGroupNo());

        if (inGroup != null) {
            GroupLet.leaveGroup(inGroup.getGroupId());
        }
    }

    /**
     * Sends a join request for the cached gid. handleOnJoinGroup handles the reply and, on
     * success, fetches the group's info.
     */
    public void requestJoin(Group group) {
        GroupImpl inGroup = SDKCache.getInstance().getGroupByGroupNo(group.getGroupNo());

        if (inGroup != null) {
            GroupLet.requestJoinGroup(inGroup.getGroupId());
        }
    }

    /**
     * The name is sent as default-charset bytes and is stored locally only when
     * handleOnUpdateGroupNameRes receives a success code.
     */
    public void updateGroupName(Group group, String name) {
        GroupImpl inGroup = SDKCache.getInstance().getGroupByGroupNo(group.getGroupNo());
        if (inGroup != null) {
            GroupLet.updateGroupName(inGroup.getGroupId(), name.getBytes());
        }
    }

    /**
     * The request uses the gid of the group found by its group number. The reply arrives through
     * handleOnGetGroupRole.
     */
    public void getGroupRole(Group group, long gid) {
        GroupImpl inGroup = SDKCache.getInstance().getGroupByGroupNo(group.getGroupNo());
        if (inGroup != null) {
            GroupLet.getGroupRole(inGroup.getGroupId());
        }
    }

    /**
     * Reads the shared uid-name cache and returns whatever it holds for uid.
     */
    private String uid2UserName(int uid) {
        // get user name from uid
        return SDKCache.getInstance().getUsernameByUid(uid);
    }

    /**
     * Maps a status bit set to one member state by testing bits in a fixed order, and the first
     * bit found wins. For example, 0x104 yields CALL_INACTIVE because 0x100 is tested before 0x4,
     * and 0x22 yields WAIT_ACCEPT because 0x2 is tested before 0x20. A value with none of the
     * tested bits, such as 0x80, gives NOT_IN_CALL.
     */
    private MemberState getMemberState(int status) {
        if ((status & 0x8) > 0) {
            return MemberState.MEMBER_ST_CALL_ACTIVE;
        } else if ((status & 0x10) > 0) {
            return MemberState.MEMBER_ST_CALL_ACTIVE;
        } else if ((status & 0x100) > 0) {
            return MemberState.MEMBER_ST_CALL_INACTIVE;
        } else if ((status & 0x200) > 0) {
            return MemberState.MEMBER_ST_CALL_INACTIVE;
        } else if ((status & 0x4) > 0) {
            return MemberState.MEMBER_ST_CALL_SIGNAl_ESTABLISHED;
        } else if ((status & 0x2) > 0) {
            return MemberState.MEMBER_ST_CALL_WAIT_ACCEPT;
        } else if ((status & 0x1) > 0) {
            return MemberState.MEMBER_ST_CALL_CONNECTING;
        } else if ((status & 0x20) > 0) {
            return MemberState.MEMBER_ST_CALL_REJECT;
        } else if ((status & 0x40) > 0) {
            return MemberState.MEMBER_ST_CALL_TIMEOUT;
        } else {
            return MemberState.MEMBER_ST_NOT_IN_CALL;
        }
    }

    /**
     * Starts an outgoing call on a cached group. If the group is already in chat it joins the
     * running call, and otherwise it asks the server to start one with the given members. It
     * returns the new call on success and null when the SDK is busy, the group is not cached or
     * the request fails. A valid call held before is ended first.
     */
    GroupCall call(Group group, List<Integer> members) {
        InternalGroupCall call = null;
        // A busy SDK refuses the call without touching the current one.
        if (SDKCache.getInstance().isSdkBusy()) {
            LogUI.e(TAG, "[GroupController] create groupchat failed, state = "
                    + SDKCache.getInstance().getSdkCallState());
        } else {
            // The previous call is ended and the SDK state reset to idle before the new state is
            // claimed, so only one call owns the media SDK.
            if (mInternalGroupCall != null && mInternalGroupCall.isValid()) {
                mMediaSdk.unprepareMSSDK();
                mInternalGroupCall.leaveCall();
                mInternalGroupCall.onGroupCallEnd();
                SDKCache.getInstance().setSdkCallState(SDK_CALL_STATE.SDK_IDLE);
            }

            GroupImpl inGroup = SDKCache.getInstance().getGroupByGroupNo(group.getGroupNo());
            if (inGroup != null) {
                SDKCache.getInstance().setSdkCallState(SDK_CALL_STATE.SDK_GROUPCALL);
                // Replaces the held call before any request is sent, so replies for this gid pass
                // isGroupCallSignalValid.
                mInternalGroupCall = new InternalGroupCall(inGroup, mContext, mMediaSdk, mMediaSdk);
                mInternalGroupCall.setGroupCallDirection(GroupCallDirection.GROUP_CALL_OUTGOING);
                mInternalGroupCall.setInviter(ConfigLet.myUid());
                // Unprepares first so that preparing starts from a clean media state. The true
                // argument marks the outgoing direction, and performOnInviteMediaGroupCall passes
                // false.
                mMediaSdk.unprepareMSSDK();
                mMediaSdk.prepareMSSDK(true, CallType.AUDIO_VIDEO);
                // Binds with the local group number, which onMSSDKBound later compares with the
                // ssrcid it receives.
                mMediaSdk.bindMSSDK(inGroup.getGroupNo(), CallType.AUDIO_VIDEO);

                // A group already in chat is joined with joinCall and moves straight to
                // CONNECTING. Otherwise the call starts in DAILING and
                // handleOnStartMediaGroupCallRes continues it.
                if (inGroup.getGroupState() == GroupState.GROUP_ST_INCHAT) {
                    if (mInternalGroupCall.joinCall()) {
                        mInternalGroupCall.setGroupCallState(GroupCallState.GROUP_CALL_ST_CONNECTING);
                        startCallAlive();
                        mCanRingSuggestSound = true;
                        return mInternalGroupCall;
                    }
                } else {
                    mInternalGroupCall.setGroupCallState(GroupCallState.GROUP_CALL_ST_DAILING);
                    // A 0 result marks the group as in chat right away, without waiting for the
                    // server's state notification.
                    int res = GroupLet.startMediaGroupCall(inGroup.getGroupId(), list2array(members));
                    if (res == 0) {
                        inGroup.updateGroupState(GroupState.GROUP_ST_INCHAT);
                        startCallAlive();
                        mCanRingSuggestSound = true;
                        return mInternalGroupCall;
                    }
                }

                // Failure path for both branches. The call stays referenced in GROUP_CALL_ST_END,
                // the group goes back to NORMAL and the SDK to idle. The method then returns null
                // because the local variable call was never set.
                mInternalGroupCall.setGroupCallState(GroupCallState.GROUP_CALL_ST_END);
                mMediaSdk.unprepareMSSDK();
                inGroup.updateGroupState(GroupState.GROUP_ST_NORMAL);
                SDKCache.getInstance().setSdkCallState(SDK_CALL_STATE.SDK_IDLE);
                LogUI.e(TAG, "[GroupController] call fail, gid:" + group.getGroupId() + ", GroupST:"
                        + group.getGroupState());

            } else {
                LogUI.e(TAG, "[GroupController] call fail for not found GroupImpl, gid:" + group.getGroupId()
                        + ", groupNo:" + group.getGroupNo());
            }
        }

        return call;
    }

    /**
     * Joins the running call of a group by gid. If the held call is valid and belongs to the same
     * gid, it is returned unchanged. A valid call on another group is ended first. Returns null
     * when the SDK is busy, the gid is not cached or the group's state is still UNKNOWN.
     */
    public GroupCall requestJoinGroupCall(Group group) {
        InternalGroupCall call = null;

        LogUI.verbose(TAG, this, "join gid = " + (group.getGroupId() & ~0L));
        if (SDKCache.getInstance().isSdkBusy()) {
            LogUI.e(TAG, "[GroupController] create groupchat failed. state = "
                    + SDKCache.getInstance().getSdkCallState());
        } else {
            if (mInternalGroupCall != null && mInternalGroupCall.isValid()) {
                // Avoids rebuilding the call and restarting media when the caller asks again for
                // the call it is already in.
                if (mInternalGroupCall.getGroupImpl().getGroupId() == group.getGroupId()) {
                    return mInternalGroupCall;
                } else {
                    mMediaSdk.unprepareMSSDK();
                    mInternalGroupCall.leaveCall();
                    mInternalGroupCall.onGroupCallEnd();
                    SDKCache.getInstance().setSdkCallState(SDK_CALL_STATE.SDK_IDLE);
                }
            }

            // Looked up by gid here, while call() looks up by group number.
            GroupImpl inGroup = SDKCache.getInstance().getGroupByGid(group.getGroupId());
            if (inGroup != null) {
                // An UNKNOWN state means no state reply has arrived for this group yet, and the
                // join is refused.
                if (inGroup.getGroupState() == GroupState.GROUP_ST_UNKNOWN) {
                    LogUI.error(TAG, this, "group " + (group.getGroupId() & ~0L) + " status error!");
                } else {
                    SDKCache.getInstance().setSdkCallState(SDK_CALL_STATE.SDK_GROUPCALL);
                    mInternalGroupCall = new InternalGroupCall(inGroup, mContext, mMediaSdk, mMediaSdk);
                    mMediaSdk.unprepareMSSDK();
                    mMediaSdk.prepareMSSDK(true, CallType.AUDIO_VIDEO);
                    mMediaSdk.bindMSSDK(inGroup.getGroupNo(), CallType.AUDIO_VIDEO);
                    LogUI.verbose(TAG, this, " join group call");
                    // Connecting is reported right after the join request is issued. Its outcome
                    // comes back through handleOnJoinMediaGroupCallRes, which ends the call on
                    // failure.
                    mInternalGroupCall.joinCall();
                    mInternalGroupCall.onGroupCallConnecting();
                    startCallAlive();
                    call = mInternalGroupCall;
                }
            } else {
                LogUI.error(TAG, this, "group " + (group.getGroupId() & ~0L) + " no exist...");
            }
        }

        return call;
    }

    /**
     * Sends a join for the held call's gid. Returns true when call is the held call, and false for
     * any other object without sending anything.
     */
    public boolean joinCall(GroupCall call) {
        boolean res = false;
        if (mInternalGroupCall == call) {
            GroupLet.joinMediaGroupCall(mInternalGroupCall.getGroupImpl().getGroupId());
            res = true;
        }
        return res;
    }

    /**
     * Invites more members into the held call's media group, with the sid derived from its gid.
     * Returns true only when GroupLet returns 0. A call other than the held one is ended if still
     * valid, and false is returned.
     */
    public boolean inviteCall(GroupCall call, List<Integer> members) {
        LogUI.e(TAG, "[GroupController] inviteCall members(" + members.size() + ")");

        if (mInternalGroupCall == call) {
            long gid = mInternalGroupCall.getGroupImpl().getGroupId();
            int sid = ChatUtils.getSidFromChatId(gid);
            if (GroupLet.inviteMediaGroupCall(gid, sid, list2array(members)) == 0) {
                return true;
            }
        } else {
            // The cast assumes every GroupCall passed in is an InternalGroupCall, and any other
            // type throws ClassCastException.
            InternalGroupCall interCall = (InternalGroupCall) call;
            LogUI.e(TAG,
                    "[GroupController] inviteCall fail for call is not vaild, gid:"
                            + interCall.getGroupImpl().getGroupId() + ", groupNo:"
                            + interCall.getGroupImpl().getGroupNo());

            if (interCall != null && interCall.isValid()) {
                interCall.leaveCall();
                interCall.onGroupCallEnd();
            }
        }
        return false;
    }

    /**
     * Tears down the held call. It frees the SDK and media first, records a normal hang-up, leaves
     * the media channel and then the group call, resets member states and stops the keep-alive. It
     * does not call onGroupCallEnd, so callers that need a different cause overwrite the details
     * and then report the end. Any other call object is ignored, and it returns true in every
     * case.
     */
    public boolean leaveCall(GroupCall call) {
        if (mInternalGroupCall == call) {
            // The SDK state goes idle first, so a new call() arriving during teardown is not
            // refused as busy.
            SDKCache.getInstance().setSdkCallState(SDK_CALL_STATE.SDK_IDLE);
            mMediaSdk.unprepareMSSDK();
            mInternalGroupCall.getCallDetails().mGroupCallEndCause = GroupCallEndCause.HUNG_UP;
            mInternalGroupCall.getCallDetails().getError().mFailCode = GroupFailCode.NORMAL_NO_ERR;
            mInternalGroupCall.getCallDetails().getError().mFailDesc = " leaveCall normal ";
            int sid = ChatUtils.getSidFromChatId(mInternalGroupCall.getGroupImpl().getGroupId());
            // The channel is left before the call. Both use the gid, with the channel sid derived
            // from it.
            GroupLet.leaveMediaChannel(mInternalGroupCall.getGroupImpl().getGroupId(), sid);
            GroupLet.leaveMediaGroupCall(mInternalGroupCall.getGroupImpl().getGroupId());
            // Member states are reset here because no member-state update arrives for a call this
            // user has left.
            mInternalGroupCall.getGroupImpl().resetAllGroupMembersState();
            stopCallAlive();
            mCanRingSuggestSound = false;
            mHasAccept = false;
        }

        return true;
    }

    /**
     * Sends the answer for the held, valid call and returns false for any other. The media calls
     * run for both answers. A reject leaves the call and records DENIED/REJECT_GROUPCALL but does
     * not report the end. An accept pulls the media group info and sets mHasAccept.
     */
    public boolean answerCall(GroupCall call, boolean accept) {
        boolean res = true;
        if (mInternalGroupCall == call && mInternalGroupCall.isValid()) {
            long gid = mInternalGroupCall.getGroupImpl().getGroupId();
            int sid = mInternalGroupCall.getSid();
            GroupLet.answerMediaGroupCall(gid, sid, accept);
            // Incoming calls start with audio and player muted in onMSSDKBound. Here the player is
            // unmuted while muteAudio is called again.
            mMediaSdk.muteAudio();
            mMediaSdk.resumeMedia();
            mMediaSdk.unmutePlayer();
            if (!accept) {
                mInternalGroupCall.leaveCall();
                mInternalGroupCall.getCallDetails().mGroupCallEndCause = GroupCallEndCause.DENIED;
                mInternalGroupCall.getCallDetails().getError().mFailCode = GroupFailCode.REJECT_GROUPCALL;
                mInternalGroupCall.getCallDetails().getError().mFailDesc = " reject call. ";
            } else {
                // The pulled info arrives as member-state updates that fill the call's member
                // list.
                pullMeidaGroupInfo(gid);
                mCanRingSuggestSound = true;
                mHasAccept = true;
            }
        } else {
            res = false;
        }

        return res;
    }

    /**
     * True when GroupLet returns 0. handleOnBindMediaGroupCallRes handles the reply.
     */
    public boolean bindMediaGroupCall(int sid, int[] inviters, int[] members) {
        return GroupLet.bindMediaGroupCall(sid, inviters, members) == 0;
    }

    public void pullGroupStatus(long groupId) {
        GroupLet.pullGroupStatus(groupId);
    }

    /**
     * Both fetches go through GroupLet.fetchMyGroups: this one passes 0 and pullGroupUserList
     * passes one gid. Replies are handled by handleOnFetchMyGroupsRes.
     */
    public void pullMyGroups() {
        GroupLet.fetchMyGroups(0);
    }

    public void pullMeidaGroupInfo(long groupId) {
        GroupLet.pullMeidaGroupInfo(groupId);
    }

    public void pullGroupUserList(long groupId) {
        GroupLet.fetchMyGroups(groupId);
    }

    public void subscribeGroupCall(long groupId) {
        GroupLet.subscribeGroupCall(groupId);
    }

    public void pullGroupName(long[] groupIds) {
        GroupLet.pullGroupName(groupIds);
    }

    public void pullMyRole(long groupId) {
        GroupLet.pullMyRole(groupId);
    }

    /**
     * Completes a group() request. The group is found by the local number sent with the request.
     * On success it receives the gid, this user as creator, the member list, the name and a gid
     * key, and its status is pulled. On failure it is dropped from the cache. The client is told
     * in every case, with a null group when the number is not cached.
     */
    private void handleOnCreateGroupRes(int res, CreateGroupResInfo info) {
        boolean isSuc = false;
        GroupImpl group = SDKCache.getInstance().getGroupByGroupNo(info.mGroupNo);
        if (group == null) {
            LogUI.error(TAG, this, "can't find group");
            YYMobileSDK.getSDKClient(mContext).onCreateGroupResult(null, false);
        } else {
            // The sid-to-gid mapping is stored before the result code is checked, so it is kept
            // even when creation failed.
            SDKCache.getInstance().addSidGid(info.mSid, info.mGid);

            if (res == 0) {
                isSuc = true;
            }

            if (res == 0) {
                group.setGroupId(info.mGid);
                group.setMyRole(GroupRole.ROLE_CREATOR);

                List<GroupMember> members = new ArrayList<GroupMember>();

                GroupMember one = null;
                // Members are rebuilt from the reply's uid list. Only this user's entry gets the
                // creator role just set, and every other uid becomes ROLE_ACTOR.
                for (int i = 0; i < info.mFriendUids.size(); ++i) {
                    one = new GroupMember();
                    one.mUserUid = info.mFriendUids.get(i);
                    one.mUserName = uid2UserName(one.mUserUid);
                    if (one.mUserUid == ConfigLet.myUid()) {
                        one.mRole = group.getMyRole();
                    } else {
                        one.mRole = GroupRole.ROLE_ACTOR;
                    }
                    members.add(one);
                }
                group.updateGroupMembers(members);
                group.setGroupName(new String(info.mGroupName));
                // Without this key, replies that carry only the gid could not find the group by
                // its local number.
                SDKCache.getInstance().addGroupKey(info.mGid, info.mGroupNo);
                pullGroupStatus(group.getGroupId());
            } else {
                // The client still receives the group object, now uncached, with isSuc false.
                SDKCache.getInstance().removeGroup(info.mGroupNo);
            }
            YYMobileSDK.getSDKClient(mContext).onCreateGroupResult(group, isSuc);
        }
    }

    /**
     * Handles an invitation into a group, or new members joining one. An unknown gid gets a fresh
     * group number and a key first. A group not yet cached is created from the invited uids. A
     * cached one has the new uids merged in, this user added if missing, and its members pulled
     * and change listeners notified.
     */
    private void handleOnInviteGroup(InviteGroupInfo res) {
        Integer tmp = SDKCache.getInstance().getGroupNoByGid(res.mGid);
        int groupNo;
        if (tmp != null) {
            groupNo = tmp;
        } else {
            groupNo = mGroupNo++;
            SDKCache.getInstance().addGroupKey(res.mGid, groupNo);
        }

        // group not in cache. create it and notify APP
        GroupImpl group = SDKCache.getInstance().getGroupByGroupNo(groupNo);

        if (group == null) {
            List<GroupMember> members = new ArrayList<GroupMember>();
            for (int uid : res.mFriendUids) {
                GroupMember one = new GroupMember();
                one.mUserUid = uid;
                one.mUserName = SDKCache.getInstance().getUsernameByUid(uid);
                members.add(one);
            }

            group = new GroupImpl(mContext, members, groupNo);
            group.setGroupId(res.mGid);

            // Only a newly created group gets a role here, ROLE_ACTOR, and only when this user is
            // among the invited uids.
            if (res.mFriendUids.contains(ConfigLet.myUid())) {
                group.setMyRole(GroupRole.ROLE_ACTOR);
            }

            SDKCache.getInstance().addGroupImpl(groupNo, group);
        } else {
            // group exist, notify group that has new members
            List<GroupMember> members = group.getGroupMembers();
            List<Integer> memberUids = new ArrayList<Integer>();
            int size = members.size();
            for (int i = 0; i < size; ++i)
                memberUids.add(members.get(i).mUserUid);
            // memberUids grows with each added uid, so duplicates in the reply are added once. For
            // example, members [A, B] with invited [B, C, C] become [A, B, C].
            for (int i = 0; i < res.mFriendUids.size(); ++i) {
                if (!memberUids.contains(res.mFriendUids.get(i))) {
                    GroupMember one = new GroupMember();
                    one.mUserUid = res.mFriendUids.get(i);
                    one.mUserName = uid2UserName(one.mUserUid);
                    members.add(one);
                    memberUids.add(one.mUserUid);
                }
            }

            boolean containMe = false;
            if (memberUids.contains(ConfigLet.myUid())) {
                containMe = true;
            }

            // The invitation is delivered to this user, so the user is added to the member list
            // when absent.
            if (!containMe) {
                GroupMember one = new GroupMember();
                one.mUserUid = ConfigLet.myUid();
                one.mUserName = uid2UserName(one.mUserUid);
                members.add(one);
            }

            // pullMembers is called before the local list is applied, and the merged list serves
            // until the pulled one arrives.
            group.pullMembers();
            group.updateGroupMembers(members);
            group.notifyOnMembersChange();
        }
    }

    /**
     * Handles the result of invite(). The invited uids are merged into the member list (as
     * NOT_IN_CALL) on failure as well as on success, and the group is then told the result
     * together with the uids and the reply's number limit.
     */
    private void handleOnInviteGroupRes(int res, InviteGroupResInfo info) {
        Integer tmp = SDKCache.getInstance().getGroupNoByGid(info.mGid);
        if (tmp != null) {
            GroupImpl group = SDKCache.getInstance().getGroupByGroupNo(tmp); // Confirm group existed
            if (group != null) {
                boolean isSuc;
                if (res == 0) {
                    isSuc = true;
                } else {
                    isSuc = false;
                }

                // curMemberUids is built once and not updated in the loop below.
                List<GroupMember> curMembers = group.getGroupMembers();
                List<Integer> curMemberUids = new ArrayList<Integer>();
                for (int i = 0; i < curMembers.size(); ++i) {
                    curMemberUids.add(curMembers.get(i).mUserUid);
                }

                for (int i = 0; i < info.mFriendUids.size(); ++i) {
                    if (!curMemberUids.contains(info.mFriendUids.get(i))) {
                        GroupMember one = new GroupMember();
                        one.mMemberState = MEMBER_ST_NOT_IN_CALL;
                        one.mUserUid = info.mFriendUids.get(i);
                        one.mUserName = uid2UserName(one.mUserUid);
                        curMembers.add(one);
                    }
                }
                group.updateGroupMembers(curMembers);
                group.notifyInviteGroupRes(isSuc, res, info.mFriendUids, info.mNumberLimit);
            }
        }
    }

    /**
     * Handles the result of requestJoin. The sid-to-gid mapping is stored first, with the sid
     * derived from the gid. On success it fetches the group's info and, when no state is known
     * yet, pulls it. The group's listeners hear the result either way.
     */
    private void handleOnJoinGroup(int res, long gid) {
        int sid = ChatUtils.getSidFromChatId(gid);
        SDKCache.getInstance().addSidGid(sid, gid);

        Integer tmp = SDKCache.getInstance().getGroupNoByGid(gid);
        if (tmp != null) {
            GroupImpl group = SDKCache.getInstance().getGroupByGroupNo(tmp); // Confirm group existed
            if (group != null) {
                boolean isSuc;
                isSuc = (res == 0);

                if (isSuc) {
                    // fetchMyGroups(gid) refreshes members, name and role through
                    // handleOnFetchMyGroupsRes.
                    GroupLet.fetchMyGroups(gid);
                    if (group.getGroupState() == GroupState.GROUP_ST_UNKNOWN)
                        group.pullGroupInfo();
                }
                group.notifyJoinGroupRes(isSuc);
            }
        }
    }

    private void handleOnLeaveGroup(LeaveGroupInfo res) {
        // A zero gid in the reply is replaced by the gid cached for the reply's sid before any
        // lookup.
        if (res.mGid == 0)
            res.mGid = SDKCache.getInstance().getGidBySid(res.mSid);

        LogUI.verbose(TAG, this, "handleOnLeaveGroup, gid = <" + res.mGid + ">, leaver = <"
                + (0xffffffffL & res.mLeaver) + ">");

        Integer tmp = SDKCache.getInstance().getGroupNoByGid(res.mGid);
        if (tmp != null) {
            GroupImpl group = SDKCache.getInstance().getGroupByGroupNo(tmp);
            if (group != null) {
                // A refused leave keeps the group and is reported as a failure. When this user
                // left, the current call reference is dropped without ending the call. The group
                // then leaves both caches and its messages leave the message cache. Other leavers
                // only trigger a notification.
                if (res.mResCode != 0) {
                    group.notifyLeaveGroupRes(false, res.mResCode);
                } else if (res.mLeaver == ConfigLet.myUid()) { // I am leaver
                    if (mInternalGroupCall != null && mInternalGroupCall.getGroupImpl().getGroupId() == res.mGid) {
                        mInternalGroupCall = null;
                    }
                    SDKCache.getInstance().removeGroup(res.mGid);
                    SDKCache.getInstance().removeGroup(tmp.intValue());
                    group.notifyLeaveGroupRes(true, 0);
                    try {
                        YYGlobals.msgManager().removeMsgCache(res.mGid);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                } else {
                    group.notifyUserLeave(res.mLeaver);
                }
            }
        }
    }

    /**
     * Reports the kick result to the group, and on success also tells listeners that the member
     * list changed.
     */
    private void handleOnKickSomeRes(int res, KickUserResInfo info) {
        Integer tmp = SDKCache.getInstance().getGroupNoByGid(info.mGid);
        if (tmp != null) {
            GroupImpl group = SDKCache.getInstance().getGroupByGroupNo(tmp);
            if (group != null) {
                boolean isSuc;
                isSuc = (res == 0);
                group.notifyKickGroupResult(isSuc, res);

                if (group != null && isSuc) {
                    group.notifyOnMembersChange();
                }
            }
        }
    }

    /**
     * A kick of this user ends the current call for that group (with KICK_BY_ADMIN), drops the
     * group from both caches and clears its cached messages. The group's listeners are told about
     * every kicked user, but a member-change event is sent only when someone else was kicked.
     */
    private void handleOnNotifyKicked(NotifyKickedInfo res) {
        Integer tmp = SDKCache.getInstance().getGroupNoByGid(res.mGid);
        if (tmp != null) {
            GroupImpl group = SDKCache.getInstance().getGroupByGroupNo(tmp);
            if (group != null) {
                // The call is left and its details written, but onGroupCallEnd is not called here.
                if (isGroupCallSignalValid(group.getGroupId())) {
                    if (res.mKickedUid == ConfigLet.myUid()) {
                        mInternalGroupCall.leaveCall();
                        mInternalGroupCall.getCallDetails().mGroupCallEndCause = GroupCallEndCause.HUNG_UP;
                        mInternalGroupCall.getCallDetails().getError().mFailCode = GroupFailCode.KICK_BY_ADMIN;
                        mInternalGroupCall.getCallDetails().getError().mFailDesc = "kick by admin.";
                    }
                }

                // The group object is still held locally, so the notifications below reach it
                // after it left the cache.
                if (res.mKickedUid == ConfigLet.myUid()) {
                    SDKCache.getInstance().removeGroup(res.mGid);
                    SDKCache.getInstance().removeGroup(tmp.intValue());
                    try {
                        YYGlobals.msgManager().removeMsgCache(res.mGid);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }

                group.notifyOnNotifyKickedUser(res.mKickedUid);
                if (res.mKickedUid != ConfigLet.myUid()) {
                    group.notifyOnMembersChange();
                }
            }
        }
    }

    /**
     * The name is stored only on success, and the result is reported either way.
     */
    private void handleOnUpdateGroupNameRes(int res, long gid, String name) {

        Integer tmp = SDKCache.getInstance().getGroupNoByGid(gid);
        if (tmp != null) {
            GroupImpl group = SDKCache.getInstance().getGroupByGroupNo(tmp);
            if (group != null) {
                if (res == 0) {
                    group.setGroupName(new String(name));
                }
                group.notifyOnUpdateNameRes(res == 0, res);
            }
        }
    }

    /**
     * Server-pushed rename. The bytes are decoded with the platform default charset.
     */
    private void handleOnUpdateNameNotify(long gid, byte[] name) {

        Integer tmp = SDKCache.getInstance().getGroupNoByGid(gid);
        if (tmp != null) {
            GroupImpl group = SDKCache.getInstance().getGroupByGroupNo(tmp);
            if (group != null) {
                group.setGroupName(new String(name));
                group.notifyOnUpdateNameNotify();
            }
        }
    }

    /**
     * The two arrays pair up by index, so groupNames must be at least as long as gids. Gids
     * missing from the cache are skipped. A nonzero res changes nothing and notifies no one.
     */
    private void handleOnPullGroupNameRes(int res, long[] gids, String[] groupNames) {
        if (res == 0) {
            for (int i = 0; i < gids.length; ++i) {
                long gid = gids[i];
                Integer tmp = SDKCache.getInstance().getGroupNoByGid(gid);
                if (tmp != null) {
                    GroupImpl group = SDKCache.getInstance().getGroupByGroupNo(tmp);
                    if (group != null) {
                        group.setGroupName(groupNames[i]);
                        group.notifyOnUpdateNameNotify();
                    }
                }
            }
        }
    }

    /**
     * Rebuilds cached groups from the server's list. Each entry gets a group number and GroupImpl
     * if needed, a fresh member list, its name, a sid-to-gid mapping, a role (or a role request)
     * and a status pull. The client gets the list, which stays empty on failure.
     */
    private void handleOnFetchMyGroupsRes(int res, UserGroupInfo[] infos) {
        LogUI.v(TAG, "[GroupController] handleOnFetchMyGroupsRes res:" + res + ", infos:"
                + ((infos == null) ? 0 : infos.length));

        List<Group> groups = new ArrayList<Group>();
        boolean isSuc;
        isSuc = (res == 0);
        GroupRole myRole = GroupRole.ROLE_UNKNOWN;

        int myUid = ConfigLet.myUid();

        if (isSuc) {
            // With res 0 the infos array is read without a null check, so a success reply must
            // carry an array.
            for (int i = 0; i < infos.length; ++i) {
                LogUI.error(TAG, this, infos[i].toString());
                Integer tmp = SDKCache.getInstance().getGroupNoByGid(infos[i].mGid);
                int groupNo;

                // Unknown gids take the next local number and get a key before the GroupImpl
                // lookup, so the lookup below can find or create it.
                if (tmp == null) {
                    groupNo = mGroupNo++;
                    SDKCache.getInstance().addGroupKey(infos[i].mGid, groupNo);
                } else {
                    groupNo = tmp;
                }

                GroupImpl group = SDKCache.getInstance().getGroupByGroupNo(groupNo);
                if (group == null) {
                    // group not in cache
                    List<GroupMember> members = new ArrayList<GroupMember>();
                    group = new GroupImpl(mContext, members, groupNo);
                    group.setGroupId(infos[i].mGid);
                    SDKCache.getInstance().addGroupImpl(groupNo, group);
                }

                myRole = GroupRole.ROLE_UNKNOWN;
                List<GroupMember> members = new ArrayList<GroupMember>();
                // The reply's list replaces the member list. It does not merge, so members missing
                // from it are dropped.
                for (GroupMemberInner inner : infos[i].mMemberList) {
                    GroupMember one = new GroupMember();
                    one.mUserUid = inner.mUserUid;
                    one.mUserName = inner.mUserName;
                    one.mAlias = inner.mAlias;
                    one.mRole = inner.mRole;
                    members.add(one);
                    if (myUid == inner.mUserUid) {
                        myRole = inner.mRole;
                    }
                }
                group.updateGroupMembers(members);
                group.setGroupName(new String(infos[i].mGroupName));
                SDKCache.getInstance().addSidGid(infos[i].mSid, infos[i].mGid);

                // When this user is not in the reply's member list, the role is requested
                // separately and arrives through handleOnGetGroupRole.
                if (myRole != GroupRole.ROLE_UNKNOWN) {
                    group.setMyRole(myRole);
                } else {
                    pullMyRole(group.getGroupId());
                }
                LogUI.error(TAG, this, group.toString());
                pullGroupStatus(group.getGroupId());

                groups.add(group);
            }
        }

        // Called for failures too, with an empty list.
        YYMobileSDK.getSDKClient(mContext).onFetchAllGroupInfoRes(groups, isSuc);
    }

    /**
     * Role codes map 1 to CREATOR and 2 to ACTOR, and any other value gives UNKNOWN. The role is
     * stored and reported even when it is UNKNOWN.
     */
    private void handleOnGetGroupRole(long gid, int role) {
        LogUI.v(TAG, "[GroupController] handleOnGetGroupRole gid:" + gid + ", role:" + role);
        Integer tmp = SDKCache.getInstance().getGroupNoByGid(gid);
        if (tmp != null) {
            GroupImpl group = SDKCache.getInstance().getGroupByGroupNo(tmp);

            if (group != null) {
                GroupRole groupRole = GroupRole.ROLE_UNKNOWN;
                if (role == 1) {
                    groupRole = GroupRole.ROLE_CREATOR;
                } else if (role == 2) {
                    groupRole = GroupRole.ROLE_ACTOR;
                }

                group.setMyRole(groupRole);
                group.notifyGetMyRoleResult(groupRole);
            }
        }
    }

    /**
     * State codes map 1 to NORMAL and 2 to INCHAT, and anything else gives UNKNOWN. Listeners are
     * notified even when the state is unchanged, while handleOnNotifyGroupChatStatusChange
     * notifies only on change.
     */
    private void handleOnGroupStateChange(GroupStateInfo info) {
        LogUI.v(TAG, "[GroupController] handleOnGroupStateChange gid:" + info.mGid + ", sid:" + info.mSid + ", state:"
                + info.mState);

        Integer tmp = SDKCache.getInstance().getGroupNoByGid(info.mGid);
        if (tmp != null) {
            GroupImpl group = SDKCache.getInstance().getGroupByGroupNo(tmp);
            if (group != null) {
                GroupState state = GroupState.GROUP_ST_UNKNOWN;
                if (info.mState == 1) {
                    state = GroupState.GROUP_ST_NORMAL;
                } else if (info.mState == 2) {
                    state = GroupState.GROUP_ST_INCHAT;
                }
                group.updateGroupState(state);
                group.notifyOnGroupStateChange();
            }
        }
    }

    /**
     * Used by the flag-0 reset in procGroupMemberState. It clears the role as well as the call
     * state, so entries updated after a reset keep ROLE_UNKNOWN.
     */
    private void resetGroupMembersState(List<GroupMember> members) {
        for (int i = 0; i < members.size(); ++i) {
            members.get(i).mMemberState = MEMBER_ST_NOT_IN_CALL;
            members.get(i).mRole = GroupRole.ROLE_UNKNOWN;
        }
    }

    // flag: 0 = reset, 1/2 = add or update, 3 = remove
    private void procGroupMemberState(List<GroupMember> callers, List<GroupMember> all, GroupMemberStateInfo info)
    {
        // info.mStatus is read by the same index as info.mMembers, so the two lists must have
        // equal length. Members are matched by uid. A uid not yet in the call list is copied from
        // the group list with its name, alias and role. A uid missing from both lists sets
        // bNeedRePull and is skipped. Flag 3 marks matched members NOT_IN_CALL but keeps them in
        // the list. Flag values other than 0 to 3 change nothing.
        LogUI.v(TAG, "[GroupController] procGroupMemberState info " + info.toString());
        int flag = info.mFlag;
        // A flag-0 update is a full snapshot. Every caller is reset first, so anyone missing from
        // it ends up NOT_IN_CALL.
        if (flag == 0) {
            resetGroupMembersState(callers);
        }

        if (flag == 0 || flag == 1 || flag == 2) {
            for (int i = 0; i < info.mMembers.size(); ++i) {
                GroupMemberInner add = info.mMembers.get(i);
                GroupMember member = null;

                for (GroupMember origin : callers) {
                    if (origin.mUserUid == add.mUserUid) {
                        member = origin;
                        break;
                    }
                }
                if (member == null) {
                    // find info in cache
                    for (GroupMember one : all) {
                        if (one.mUserUid == add.mUserUid) {
                            member = one;
                            break;
                        }
                    }

                    if (member == null) {
                        bNeedRePull = true;
                    } else {
                        // create new member
                        GroupMember newMember = new GroupMember();
                        newMember.mUserUid = info.mMembers.get(i).mUserUid;
                        newMember.mUserName = member.mUserName;
                        newMember.mAlias = member.mAlias;
                        newMember.mRole = member.mRole;
                        // The status is narrowed with shortValue before decoding. All bits
                        // getMemberState tests (up to 0x200) fit in 16 bits.
                        newMember.mMemberState = getMemberState(info.mStatus.get(i).shortValue());
                        callers.add(newMember);
                    }
                } else {
                    // update member status
                    member.mMemberState = getMemberState(info.mStatus.get(i).shortValue());
                }
            }
        } else if (flag == 3) {
            for (int i = 0; i < info.mMembers.size(); ++i) {
                GroupMemberInner del = info.mMembers.get(i);
                GroupMember member = null;
                for (GroupMember origin : callers) {
                    if (origin.mUserUid == del.mUserUid) {
                        member = origin;
                        break;
                    }
                }

                if (member != null) {
                    member.mMemberState = MEMBER_ST_NOT_IN_CALL;
                }
            }
        }
    }

    /**
     * Applies a batch of call member updates to the current call. Empty batches are ignored. A
     * batch that removes this user (flag 3) is dropped entirely. The batch applies only when its
     * first entry's gid matches the valid current call and its group. Unknown members trigger one
     * re-pull of the user list and media info.
     */
    private void handleOnMediaGroupMemberStateChange(GroupMemberStateInfo[] infos) {
        LogUI.v(TAG, "[GroupController] handleOnMediaGroupMemberStateChange.");
        if (infos == null || infos.length == 0) {
            LogUI.e(TAG, "[GroupController] handleOnGroupMemberStateChange return for infos==null || infos.length==0.");
            return;
        }

        LogUI.v(TAG, "[GroupController] handleOnMediaGroupMemberStateChange.");
        // One removal of this user anywhere in the batch discards all of it, including other
        // entries that come before it.
        for (GroupMemberStateInfo info : infos) {
            if (info.mFlag == 3) {
                for (GroupMemberInner inner : info.mMembers) {
                    if (inner.mUserUid == ConfigLet.myUid()) {
                        LogUI.error(TAG, this, "I had left this group call. discard this message!!!");
                        return;
                    }
                }
            }
        }

        // Only the first entry's gid is checked. Every entry in the batch is then applied to that
        // call.
        long gid = infos[0].mGid;
        Integer tmp = SDKCache.getInstance().getGroupNoByGid(gid);
        if (tmp != null) {
            GroupImpl group = SDKCache.getInstance().getGroupByGroupNo(tmp);
            if (group != null) {
                // isGroupCallSignalValid is evaluated first, so mInternalGroupCall is non-null
                // when it is dereferenced.
                if (isGroupCallSignalValid(gid) && group == mInternalGroupCall.getGroupImpl()
                        && mInternalGroupCall.isValid()) {

                    List<GroupMember> curMembers = mInternalGroupCall.getGroupCallMembers();
                    List<GroupMember> groupMembers = mInternalGroupCall.getGroupImpl().getGroupMembers();

                    for (int i = 0; i < infos.length; ++i) {
                        procGroupMemberState(curMembers, groupMembers, infos[i]);
                    }
                    mInternalGroupCall.setGroupCallMembers(curMembers);
                    mInternalGroupCall.onGroupCallMemberStateChange();
                    // The flag is cleared before the pulls are sent, so the next batch can set it
                    // again.
                    if (bNeedRePull) {
                        bNeedRePull = false;
                        pullGroupUserList(gid);
                        pullMeidaGroupInfo(gid);
                    }
                }
            }
        }
    }

    /**
     * On success the member list is replaced with the reply's members. Their call state is left at
     * whatever a fresh GroupMember holds, and a member-change event fires. The pull result is
     * reported either way.
     */
    private void handleOnPullGroupMemberRes(int res, GroupMemberStateInfo infos) {
        Integer tmp = SDKCache.getInstance().getGroupNoByGid(infos.mGid);
        if (tmp != null) {
            GroupImpl group = SDKCache.getInstance().getGroupByGroupNo(tmp);
            if (group != null) {
                boolean isSuc;
                isSuc = (res == 0);
                if (isSuc) {
                    List<GroupMember> members = new ArrayList<GroupMember>();
                    for (GroupMemberInner inner : infos.mMembers) {
                        GroupMember one = new GroupMember();
                        one.mUserUid = inner.mUserUid;
                        one.mUserName = inner.mUserName;
                        one.mAlias = inner.mAlias;
                        one.mRole = inner.mRole;
                        members.add(one);
                    }
                    group.updateGroupMembers(members);
                    group.notifyOnMembersChange();
                }
                group.notifyOnPulledMembersRes(isSuc, res);
            }
        }
    }

    /**
     * Reply to startMediaGroupCall, acted on only for the current valid call. When res is 0 it
     * joins the media channel and reports connecting. Otherwise it picks a fail code and ends the
     * call. For example, res 0 with join result 3 gives NETWORK_ERR, res 13 gives
     * START_MEDIA_GROUPCALL_TIMEOUT_ERR, and any other nonzero res keeps
     * START_MEDIA_GROUPCALL_RES_ERR.
     */
    private void handleOnStartMediaGroupCallRes(int res, long gid, int sid) {
        LogUI.e(TAG, "[GroupController] handleOnStartMediaGroupCallRes gid:" + gid);
        if (isGroupCallSignalValid(gid)) {
            int failCode = GroupFailCode.START_MEDIA_GROUPCALL_RES_ERR;
            if (res == 0) {
                int ret = GroupLet.joinMediaChannel(gid, sid);
                if (ret == 0) {
                    mInternalGroupCall.onGroupCallConnecting();
                    return;
                } else if (ret == 1 || ret == 3) {
                    failCode = GroupFailCode.NETWORK_ERR;
                } else {
                    failCode = GroupFailCode.JOIN_MEDIA_GROUP_CHANNEL_ERR;
                }
            } else if (res == 13) {
                failCode = GroupFailCode.START_MEDIA_GROUPCALL_TIMEOUT_ERR;
            }

            // Failure teardown order for this and the other channel handlers: leave, write
            // details, report end, then unprepare media.
            mInternalGroupCall.leaveCall();
            mInternalGroupCall.getCallDetails().mGroupCallEndCause = GroupCallEndCause.FAILURE;
            mInternalGroupCall.getCallDetails().getError().mFailCode = failCode;
            mInternalGroupCall.getCallDetails().getError().mFailDesc = "handleOnStartMediaGroupCallRes " + res;
            mInternalGroupCall.onGroupCallEnd();
            mMediaSdk.unprepareMSSDK();
        }
    }

    /**
     * Only logs the result, and only for the current call's gid.
     */
    private void handleOnInviteMediaGroupCallRes(int res, InviteMediaGroupInfo info) {
        if (isGroupCallSignalValid(info.mGid)) {
            LogUI.e(TAG, "[GroupController] handleOnInviteMediaGroupCallRes res:" + res);
        }
    }

    private void handleOnInviteMediaGroupCall(InviteMediaGroupInfo info) {
        LogUI.v(TAG, "[GroupController] handleOnInviteMediaGroupCall gid:" + info.mGid);
        performOnInviteMediaGroupCall(info.mGid, info.mSid, info.mInvitor);
    }

    private void saveMissingCall(long gid, int sid) {
        LogUI.e(TAG, "[GroupController] saveMissingCall gid(" + gid + ") sid(" + sid + ")");
    }

    /**
     * Builds the incoming call for an invitation. It ensures a group number and GroupImpl for the
     * gid (a new group also pulls its members), ends a valid call on another group, then prepares
     * media, binds it, starts the keep-alive and joins the media channel. Join results 1 and 3 end
     * the new call with NETWORK_ERR. Any other result reports connecting.
     */
    private void performOnInviteMediaGroupCall(long gid, int sid, int inviter) {
        LogUI.v(TAG, "[GroupController] performOnInviteMediaGroupCall gid:" + gid + ", sid:" + sid);

        Integer tmp = SDKCache.getInstance().getGroupNoByGid(gid);
        int groupNo;

        if (tmp == null) {
            groupNo = mGroupNo++;
            SDKCache.getInstance().addGroupKey(gid, groupNo);
        } else {
            groupNo = tmp;
        }

        GroupImpl inGroup = SDKCache.getInstance().getGroupByGroupNo(groupNo);

        if (inGroup == null) {
            inGroup = new GroupImpl(mContext, null, groupNo);
            inGroup.setGroupId(gid);
            inGroup.setMyRole(GroupRole.ROLE_UNKNOWN);
            SDKCache.getInstance().addGroupImpl(groupNo, inGroup);
            inGroup.pullMembers();
        }

        // A valid call on this same group is replaced by the new object without being left.
        if (mInternalGroupCall != null && mInternalGroupCall.isValid()) {
            if (mInternalGroupCall.getGroupImpl() != inGroup) {
                mInternalGroupCall.leaveCall();
                mInternalGroupCall.onGroupCallEnd();
            }
        }
        // Unlike call() and requestJoinGroupCall, this path checks no busy state and does not set
        // the SDK call state.
        mInternalGroupCall = new InternalGroupCall(inGroup, mContext, mMediaSdk, mMediaSdk);
        mInternalGroupCall.setGroupCallDirection(GroupCallDirection.GROUP_CALL_INCOMING);
        mInternalGroupCall.setInviter(inviter);
        mMediaSdk.unprepareMSSDK();
        // false marks the incoming direction. onMSSDKBound then mutes audio and player until
        // answerCall.
        mMediaSdk.prepareMSSDK(false, CallType.AUDIO_VIDEO);
        mMediaSdk.bindMSSDK(inGroup.getGroupNo(), CallType.AUDIO_VIDEO);

        // The keep-alive starts before the channel join, so the unanswered-ping count runs while
        // the invitation waits for an answer.
        startCallAlive();

        int ret = GroupLet.joinMediaChannel(gid, sid);
        int failCode = GroupFailCode.JOIN_MEDIA_GROUP_CHANNEL_ERR;
        if (ret != 1 && ret != 3) {
            mInternalGroupCall.onGroupCallConnecting();
        } else {
            failCode = GroupFailCode.NETWORK_ERR;
            mInternalGroupCall.leaveCall();
            mInternalGroupCall.getCallDetails().mGroupCallEndCause = GroupCallEndCause.FAILURE;
            mInternalGroupCall.getCallDetails().getError().mFailCode = failCode;
            mInternalGroupCall.getCallDetails().getError().mFailDesc = "performOnInviteMediaGroupCall " + failCode;
            mInternalGroupCall.onGroupCallEnd();
            mMediaSdk.unprepareMSSDK();
        }
    }

    /**
     * True only when a call is held, has a group, belongs to this gid and is still valid. The
     * handlers below call it before they dereference mInternalGroupCall.
     */
    private boolean isGroupCallSignalValid(long gid) {
        return mInternalGroupCall != null && mInternalGroupCall.getGroupImpl() != null
                && mInternalGroupCall.getGroupImpl().getGroupId() == gid && mInternalGroupCall.isValid();
    }

    /**
     * Reply to joinMediaGroupCall, with the same mapping as handleOnStartMediaGroupCallRes. res 0
     * joins the channel, where a join result of 0 means connecting, 1 or 3 NETWORK_ERR and
     * anything else JOIN_MEDIA_GROUP_CHANNEL_ERR. res 13 gives JOIN_MEDIA_GROUPCALL_TIMEOUT_ERR,
     * and other codes keep JOIN_MEDIA_GROUPCALL_RES_ERR.
     */
    private void handleOnJoinMediaGroupCallRes(int res, long gid, int sid) {
        LogUI.verbose(TAG, this, "handleOnJoinMediaGroupCallRes, res:" + res + ", gid:" + gid + ", sid:"
                + (sid & 0xffffffffL));
        if (!isGroupCallSignalValid(gid)) {
            LogUI.error(TAG, this, "handleOnJoinMediaGroupCallRes: group call invalid. gid:" + gid);
            return;
        }

        int failCode = GroupFailCode.JOIN_MEDIA_GROUPCALL_RES_ERR;
        if (res == 0) {
            int ret = GroupLet.joinMediaChannel(gid, sid);
            if (ret == 0) {
                mInternalGroupCall.onGroupCallConnecting();
                return;
            } else if (ret == 3 || ret == 1) {
                failCode = GroupFailCode.NETWORK_ERR;
            } else {
                failCode = GroupFailCode.JOIN_MEDIA_GROUP_CHANNEL_ERR;
            }
        } else if (res == 13) {
            failCode = GroupFailCode.JOIN_MEDIA_GROUPCALL_TIMEOUT_ERR;
        }

        mInternalGroupCall.leaveCall();
        mInternalGroupCall.getCallDetails().mGroupCallEndCause = GroupCallEndCause.FAILURE;
        mInternalGroupCall.getCallDetails().getError().mFailCode = failCode;
        mInternalGroupCall.getCallDetails().getError().mFailDesc = "handleOnJoinMediaGroupCallRes " + failCode;
        mInternalGroupCall.onGroupCallEnd();
        mMediaSdk.unprepareMSSDK();
    }

    /**
     * Handles a bind reply. It marks the SDK as in a group call, ensures a group number and
     * GroupImpl for the gid, appends one member entry per uid in info.mMembers to the list
     * getGroupMembers returns, and notifies member listeners.
     */
    private void handleOnBindMediaGroupCallRes(int res, BindGroupResInfo info) {
        LogUI.v(TAG, "[GroupController] handleOnBindMediaGroupCallRes, res:" + res);
        // Set before res or gid is examined, so the SDK is marked busy for any bind reply.
        SDKCache.getInstance().setSdkCallState(SDK_CALL_STATE.SDK_GROUPCALL);

        Integer tmp = SDKCache.getInstance().getGroupNoByGid(info.mGid);
        int groupNo;

        if (tmp == null) {
            groupNo = mGroupNo++;
            SDKCache.getInstance().addGroupKey(info.mGid, groupNo);
        } else {
            groupNo = tmp;
        }

        GroupImpl group = SDKCache.getInstance().getGroupByGroupNo(groupNo);
        if (group == null) {
            // group not in cache
            group = new GroupImpl(mContext, null, groupNo);
            group.setGroupId(info.mGid);
            group.setMyRole(GroupRole.ROLE_UNKNOWN);
            SDKCache.getInstance().addGroupImpl(groupNo, group);
        }

        // update member info
        List<GroupMember> members = group.getGroupMembers();
        // Each uid is appended as a new entry, with its name taken from the uid-name cache.
        for (int i = 0; i < info.mMembers.length; ++i) {
            GroupMember one = new GroupMember();
            one.mUserName = uid2UserName(info.mMembers[i]);
            one.mUserUid = info.mMembers[i];
            members.add(one);
        }
        group.notifyOnMembersChange();
    }

    private void handleSubscribeGroupCallRes(int res, long gid) {
        LogUI.v(TAG, "[GroupController] handleSubscribeGroupCallRes, res:" + res + ",gid:" + gid);
    }

    /**
     * Reply to joinMediaChannel for the current valid call. On success it stores the sid and
     * server info on the call and tries to start the media SDK. On failure it ends the call, with
     * a timeout code for res 13 and JOIN_MEDIA_GROUP_CHANNEL_ERR otherwise.
     */
    public void handleOnJoinMediaChannelRes(int res, long gid, int sid, PYYMediaServerInfo info)
    {
        LogUI.v(TAG, "[GroupController] handleOnJoinMediaChannelRes, gid:" + gid + ",sid:" + (sid & 0xffffffffL)
                + ", res:" + res);
        if (info == null) {
            LogUI.v(TAG, "[GroupController] handleOnJoinMediaChannelRes, infos:null");
        } else {
            LogUI.v(TAG, "[GroupController] handleOnJoinMediaChannelRes, infos:" + info.toString());
        }
        if (!isGroupCallSignalValid(gid)) {
            LogUI.e(TAG, "[GroupController] handleOnJoinMediaChannelRes, !isGroupCallSignalValid gid:" + gid);
            return;
        }

        int failCode = GroupFailCode.JOIN_MEDIA_GROUP_CHANNEL_ERR;
        // The server info is kept on the call because onMSSDKBound starts the SDK with it if
        // binding finishes after this reply.
        if (res == 0) {
            mInternalGroupCall.setSid(sid);
            mInternalGroupCall.setPYYMediaServerInfo(info);
            startMediaSDK(gid, sid, info);
        } else {
            if (res == 13) {
                failCode = GroupFailCode.JOIN_MEDIA_GROUP_CHANNEL_TIMEOUT_ERR;
            }
            mInternalGroupCall.leaveCall();
            mInternalGroupCall.getCallDetails().mGroupCallEndCause = GroupCallEndCause.FAILURE;
            mInternalGroupCall.getCallDetails().getError().mFailCode = failCode;
            mInternalGroupCall.getCallDetails().getError().mFailDesc = "handleOnJoinMediaChannelRes " + failCode;
            mInternalGroupCall.onGroupCallEnd();
            mMediaSdk.unprepareMSSDK();
        }
    }

    /**
     * Starts media with the channel's sid and server info. If the SDK is already bound it starts
     * now. Otherwise a single retry is posted 3000 ms later. If the bind finishes first,
     * onMSSDKBound starts the SDK itself and clears the stored info, so the retry finds the info
     * no longer matches and does nothing.
     */
    private void startMediaSDK(final long gid, final int sid, final PYYMediaServerInfo info) {
        if (mMediaSdk.hasMediaSDKBounded()) {
            boolean isStarted = mMediaSdk.startMSSDK(sid, info, CallType.AUDIO_VIDEO);
            if (!isStarted) {
                mInternalGroupCall.leaveCall();

                mInternalGroupCall.getCallDetails().mGroupCallEndCause = GroupCallEndCause.FAILURE;
                mInternalGroupCall.getCallDetails().getError().mFailCode = GroupFailCode.START_MEDIA_SDK_ERR;
                mInternalGroupCall.getCallDetails().getError().mFailDesc = "startMediaSDK faitl";
                mInternalGroupCall.onGroupCallEnd();
                mMediaSdk.unprepareMSSDK();
            } else {
                // 发言者变化
                mMediaSdk.addSpeakerChangeListener(this);
                mMediaSdk.setLocalSpeakChangeListener(this);
                // Speaker and local-speech listeners and VAD timing are set only after a
                // successful start, so the speaker callbacks begin with a running media SDK.
                mMediaSdk.setVadConfig(MUTE_DETECT_IN_MS, VOICE_DETECT_IN_MS);
            }

        } else {
            // media SDK not bound yet, retry later
            mUIHandler.postDelayed(new Runnable() {
                public void run() {
                    // Compares by reference, so the retry runs only if this gid's call still holds
                    // this exact info object. A new channel reply or onMSSDKBound clearing it
                    // cancels the retry. The retry does not test hasMediaSDKBounded again.
                    if (isGroupCallSignalValid(gid) && mInternalGroupCall.getPYYMediaServerInfo() == info) {
                        boolean isStarted = mMediaSdk.startMSSDK(sid, info, CallType.AUDIO_VIDEO);
                        if (!isStarted) {
                            mInternalGroupCall.leaveCall();
                            mInternalGroupCall.getCallDetails().mGroupCallEndCause = GroupCallEndCause.FAILURE;
                            mInternalGroupCall.getCallDetails().getError().mFailCode = GroupFailCode.START_MEDIA_SDK_ERR;
                            mInternalGroupCall.getCallDetails().getError().mFailDesc = "startMediaSDK fail";
                            mInternalGroupCall.onGroupCallEnd();
                            mMediaSdk.unprepareMSSDK();
                        } else {
                            mMediaSdk.addSpeakerChangeListener(GroupController.this);
                            mMediaSdk.setLocalSpeakChangeListener(GroupController.this);
                            mMediaSdk.setVadConfig(MUTE_DETECT_IN_MS, VOICE_DETECT_IN_MS);
                        }
                    }
                }
            }, 3000);
        }
    }

    /**
     * Reply to the regetMediaChannel request sent on EVENT_MEDIA_REGET_MS_LIST. Only a success for
     * the current valid call is passed to the media SDK, and failures are dropped.
     */
    public void handleOnRegetMediaChannelRes(int res, long gid, int sid, PYYMediaServerInfo info) {
        if (!isGroupCallSignalValid(gid)) {
            return;
        }

        if (res == 0) {
            mMediaSdk.handleRegetMSRes(sid, info);
        }
    }

    /**
     * Server-side end of the current call. The reason is stored as the fail code.
     * INCOMING_CALL_TIMEOUT_ERR is reported as NO_ANSWER, and every other reason as FAILURE.
     */
    public void handleOnMediaGroupCallEnd(int reason, long gid) {
        if (isGroupCallSignalValid(gid)) {
            mInternalGroupCall.leaveCall();

            if (reason == GroupFailCode.INCOMING_CALL_TIMEOUT_ERR) {
                mInternalGroupCall.getCallDetails().mGroupCallEndCause = GroupCallEndCause.NO_ANSWER;
                mInternalGroupCall.getCallDetails().getError().mFailDesc = "incoming group call timeout.";
            } else {
                mInternalGroupCall.getCallDetails().mGroupCallEndCause = GroupCallEndCause.FAILURE;
                mInternalGroupCall.getCallDetails().getError().mFailDesc = "handleOnMediaGroupCallEnd fail(" + reason
                        + ")";
            }
            mInternalGroupCall.getCallDetails().getError().mFailCode = reason;
            mInternalGroupCall.onGroupCallEnd();

            mMediaSdk.unprepareMSSDK();
        }
    }

    private void handleOnSwitchToGroupCall(long gid, int sid) {
    }

    public void updateGroupFlag(Group group, int flag, short opType, int[] uids) {
        GroupImpl inGroup = SDKCache.getInstance().getGroupByGroupNo(group.getGroupNo());

        if (inGroup != null) {
            GroupLet.updateGroupFlag(inGroup.getGroupId(), flag, opType, uids);
        }
    }

    /**
     * Handles the result of updateGroupFlag. Local roles change only on success with flag 0x20000:
     * opType 0 makes each listed uid ROLE_ADMIN and opType 1 makes it ROLE_ACTOR. For example,
     * uids [5] with opType 0 makes member 5 an admin. The result is reported either way.
     */
    private void handleOnUpdateGroupFlagRes(int res, long gid, int flag, int opType, int[] uids) {
        LogUI.v("GroupController", "handleOnUpdateGroupFlagRes res=" + res);

        Integer tmp = SDKCache.getInstance().getGroupNoByGid(gid);
        if (tmp != null) {
            GroupImpl group = SDKCache.getInstance().getGroupByGroupNo(tmp);
            if (group != null) {
                boolean isSuc;
                isSuc = (res == 0);
                if (isSuc) {
                    // admin flag
                    if (flag == 0x20000) {
                        List<GroupMember> groupMembers = group.getGroupMembers();
                        for (GroupMember member : groupMembers) {
                            for (int uid : uids) {
                                if (member.mUserUid == uid) {
                                    if (opType == 0) {
                                        member.mRole = GroupRole.ROLE_ADMIN;
                                    } else if (opType == 1) {
                                        member.mRole = GroupRole.ROLE_ACTOR;
                                    }
                                    // Each member matches at most one uid, so the inner loop stops
                                    // at the first match.
                                    break;
                                }
                            }
                        }
                    }
                }
                group.notifyOnUpdateGroupFlagRes(isSuc, res, flag, opType, uids);
            }
        }
    }

    /**
     * Applies pushed role and alias changes per uid. Flag 0 leaves roles alone. A flag with bit
     * 0x20000 sets ROLE_ADMIN, and any other nonzero flag sets ROLE_ACTOR. For example, 0x20001
     * gives admin and 0x1 gives actor. A non-empty remark becomes the member's alias. Listeners
     * are notified once after all entries.
     */
    private void handleOnNotifyGroupFlag(int res, long gid, NotifyGroupFlag[] notify) {
        GroupImpl group = SDKCache.getInstance().getGroupByGid(gid);

        if (group != null) {
            int myUid = ConfigLet.myUid();
            List<GroupMember> members = group.getGroupMembers();
            match_list: for (int i = 0; i < notify.length; ++i) {
                int flag = notify[i].flag;
                GroupRole role = GroupRole.ROLE_ACTOR;
                boolean needUpdateRole = true;
                boolean needUpdateAlias = true;

                if (flag == 0) {
                    // 没有设置任何内容, 无须更新角色
                    needUpdateRole = false;
                } else if ((flag & 0x20000) > 0) {
                    // 设置成管理员
                    role = GroupRole.ROLE_ADMIN;
                    needUpdateRole = true;
                }

                if (notify[i].remark == null || notify[i].remark.length() == 0) {
                    needUpdateAlias = false;
                }

                // For this user, a role change updates only the group's own role field. It does
                // not touch this user's member entry and skips the alias. With no role change, the
                // else branch below still applies the alias to this user's entry.
                if (notify[i].uid == myUid && needUpdateRole) {
                    if (group.getMyRole() != role) {
                        group.setMyRole(role);
                    }
                } else if (needUpdateRole || needUpdateAlias) {
                    for (GroupMember member : members) {
                        if (member.mUserUid == notify[i].uid) {
                            if (needUpdateRole) {
                                member.mRole = role;
                            }
                            if (needUpdateAlias) {
                                member.mAlias = new String(notify[i].remark);
                            }
                            // Moves to the next notification once the uid's member is found, so
                            // only the first matching member is updated.
                            continue match_list;
                        }
                    }
                }
            }
            group.notifyGroupFlagChange();
        }
    }

    /**
     * Resolves the gid from the sid mapping, then maps status 1 to NORMAL and 2 to INCHAT, with
     * anything else giving UNKNOWN. Listeners are notified only when the state actually changes.
     */
    private void handleOnNotifyGroupChatStatusChange(int sid, int status) {
        long gid = SDKCache.getInstance().getGidBySid(sid);

        LogUI.verbose(TAG, this, "gid = " + (~0L & gid) + ", sid = " + (sid & 0xffffffffL) + ", status = "
                + (status & 0xffffffffL));

        Integer tmp = SDKCache.getInstance().getGroupNoByGid(gid);
        if (tmp != null) {
            GroupImpl group = SDKCache.getInstance().getGroupByGroupNo(tmp); // Confirm group existed
            if (group != null) {
                // Update group state in GroupImpl

                GroupState newState = GroupState.GROUP_ST_UNKNOWN;
                if (status == 1) {
                    newState = GroupState.GROUP_ST_NORMAL;
                } else if (status == 2) {
                    newState = GroupState.GROUP_ST_INCHAT;
                }

                if (newState != group.getGroupState()) {
                    group.updateGroupState(newState);
                    group.notifyOnGroupStateChange();
                } else {
                    LogUI.verbose(TAG, this, "gid = " + (~0L & gid) + " state not change");
                }
            }
        }
    }

    /**
     * Stores the pushed extension for cached groups and passes the from value on to listeners.
     * Unknown gids are ignored.
     */
    protected void handleOnNotifyGroupExtensionChange(long gid, String extension, int from) {
        GroupImpl group = SDKCache.getInstance().getGroupByGid(gid);

        if (group != null) {
            group.setExtension(extension);
            group.notifyGroupExtensionChange(from);
        }
    }

    /**
     * Routes a message event to the group whose gid equals the message's chat id. Events for
     * uncached groups are only logged.
     */
    private void handleOnNotifyGroupMessageEvent(YYMessage msg, MSG_DIRECTION dir, MSG_FAILED_REASON reason) {
        GroupImpl group = SDKCache.getInstance().getGroupByGid(msg.chatId);
        if (group != null) {
            group.notifyMessageEvent(msg, dir, reason);
        } else {
            LogUI.error(TAG, this, "receive msg Gid: " + (~0L & msg.chatId) + " not found in cache!");
        }
    }

    /**
     * The extension is stored only on success, and the result is reported either way.
     */
    private void handleOnPullGroupExtensionRes(int res, long gid, String extension) {
        GroupImpl group = SDKCache.getInstance().getGroupByGid(gid);

        if (group != null) {
            boolean isSuc;
            isSuc = (res == 0);
            if (isSuc) {
                group.setExtension(extension);
            }
            group.notifyPullGroupExtensionRes(isSuc, res);
        }
    }

    /**
     * The extension is stored only on success, and the result is reported either way.
     */
    private void handleOnUpdateGroupExtensionRes(int res, long gid, String extension) {
        GroupImpl group = SDKCache.getInstance().getGroupByGid(gid);

        if (group != null) {
            boolean isSuc;
            isSuc = (res == 0);
            if (isSuc) {
                group.setExtension(extension);
            }
            group.notifyUpdateGroupExtensionRes(isSuc, res);
        }
    }

    public void updateGroupAlias(Group group, String groupAlias) {
        GroupImpl inGroup = SDKCache.getInstance().getGroupByGroupNo(group.getGroupNo());

        if (inGroup != null) {
            GroupLet.updateGroupAlias(inGroup.getGroupId(), groupAlias);
        }
    }

    /**
     * The alias is stored only on success, and the result is reported with the requested alias
     * either way.
     */
    private void handleOnUpdateGroupAliasRes(int res, long gid, String groupAlias) {
        LogUI.v("GroupController", "handleOnUpdateGroupAliasRes res=" + res);

        Integer tmp = SDKCache.getInstance().getGroupNoByGid(gid);
        if (tmp != null) {
            GroupImpl group = SDKCache.getInstance().getGroupByGroupNo(tmp);
            if (group != null) {
                if (res == 0) {
                    group.setGroupAlias(groupAlias);
                }
                group.notifyOnUpdateGroupAliasRes(res == 0, res, groupAlias);
            }
        }
    }

    /**
     * Only audio events matter. Events are tested before statuses, and event 3 or status 3 is
     * tested before event 1, so event 1 arriving with status 3 is handled as connected. Event 2
     * leaves the call through leaveCall, and the FAILURE details are written after it to replace
     * its hang-up ones before the end is reported.
     */
    @Override
    public void onMSSDKStatusChange(boolean isAudio, int status, int event) {
        LogUI.v(TAG, "[GroupController] onMSSDKStatusChange, isAudio:" + isAudio + ",status:" + status + ",event:"
                + event);
        if (!isAudio) {
            return;
        }

        // A recorder device error ends a valid call through the controller's leaveCall, so the SDK
        // state, channel, call and keep-alive are all released before the
        // FAILURE/MEDIA_RECORDER_ERR details are reported.
        if (event == MediaSdkManager.EVENT_MEDIA_RECORDER_DEVICE_ERROR) {
            LogUI.error(TAG, this, "EVENT_MEDIA_RECORDER_DEVICE_ERROR");
            if (mInternalGroupCall != null && mInternalGroupCall.isValid()) {
                leaveCall(mInternalGroupCall);

                mInternalGroupCall.getCallDetails().mGroupCallEndCause = GroupCallEndCause.FAILURE;
                mInternalGroupCall.getCallDetails().getError().mFailCode = GroupFailCode.MEDIA_RECORDER_ERR;
                mInternalGroupCall.getCallDetails().getError().mFailDesc = "onMSSDKStatusChange event(" + event + ")";
                mInternalGroupCall.onGroupCallEnd();
            }
        } else if (event == MediaSdkManager.EVENT_MEDIA_RECORD_LOGINMS_TS || status == MediaSdkManager.MS_PEER_CONNECTED) {
            LogUI.error(TAG, this, "EVENT_MEDIA_RECORD_LOGINMS_TS || MS_PEER_CONNECTED");

            // Audio parameters are configured once, and the flag set on mMediaSdk keeps later
            // connect events from configuring again.
            if (!mMediaSdk.hasConfigParam()) {
                mMediaSdk.configAudioParams();
                mMediaSdk.setHasConfigParam();
            }

            if (mInternalGroupCall.getGroupCallDirection() == GroupCallDirection.GROUP_CALL_OUTGOING) {
            }

            mMediaSdk.resumeMedia();
            // Only CONNECTING or RECONNECTING moves to established, so repeated connect events do
            // not report establishment twice. Each transition also pulls the media group info to
            // refresh member states.
            if (mInternalGroupCall.getGroupCallState() == GroupCallState.GROUP_CALL_ST_CONNECTING
                    || mInternalGroupCall.getGroupCallState() == GroupCallState.GROUP_CALL_ST_RECONNECTING) {
                mInternalGroupCall.onGroupCallEstablished();
                pullMeidaGroupInfo(mInternalGroupCall.getGroupImpl().getGroupId());
            }

            // Peer-not-alive reporting is turned back on only by a peer connection, and the
            // MS_PEER_NOT_ALIVE branch turns it off after one report.
            if (status == MediaSdkManager.MS_PEER_CONNECTED) {
                mMediaSdk.setCanNotifyPeerNotAlive(true);
            }
        } else if (event == MediaSdkManager.EVENT_MEDIA_REGET_MS_LIST) {
            // Asks for a new media server list for the current sid. handleOnRegetMediaChannelRes
            // passes the reply to the media SDK.
            LogUI.error(TAG, this, "EVENT_MEDIA_REGET_MS_LIST");
            long gid = mInternalGroupCall.getGroupImpl().getGroupId();
            int sid = mInternalGroupCall.getSid();
            GroupLet.regetMediaChannel(gid, sid);
        } else if (status == MediaSdkManager.MS_RECONNECTING) {
            LogUI.error(TAG, this, "MS_RECONNECTING");
            // Only an established call shows reconnecting, and a later connect event returns it to
            // established.
            if (mInternalGroupCall.getGroupCallState() == GroupCallState.GROUP_CALL_ST_ESTABLISHED) {
                mInternalGroupCall.onGroupCallReConnecting();
            }
        } else if (status == MediaSdkManager.MS_DISCONNECTED) {
            LogUI.error(TAG, this, "MS_DISCONNECTED");
            // A call already ended is not ended twice. Note that this path uses the call's own
            // leaveCall, not the controller's.
            if (mInternalGroupCall.getGroupCallState() != GroupCallState.GROUP_CALL_ST_END) {
                mInternalGroupCall.leaveCall();
                mInternalGroupCall.getCallDetails().mGroupCallEndCause = GroupCallEndCause.FAILURE;
                mInternalGroupCall.getCallDetails().getError().mFailCode = GroupFailCode.NETWORK_ERR;
                mInternalGroupCall.getCallDetails().getError().mFailDesc = "mediasdk disconnect.";
                mInternalGroupCall.onGroupCallEnd();
            }
        } else if (status == MediaSdkManager.MS_PEER_NOT_ALIVE) {
            LogUI.error(TAG, this, "MS_PEER_NOT_ALIVE");
            // Reported once until the next MS_PEER_CONNECTED. Every member except this user is
            // marked NOT_IN_CALL, then member-state and peer-not-alive listeners are told.
            if (mInternalGroupCall.getGroupCallState() != GroupCallState.GROUP_CALL_ST_END
                    && mMediaSdk.canNotifyPeerNotAlive()) {
                mMediaSdk.setCanNotifyPeerNotAlive(false);
                List<GroupMember> curMembers = mInternalGroupCall.getGroupCallMembers();
                for (GroupMember one : curMembers) {
                    if (one.mUserUid != ConfigLet.myUid()) {
                        one.mMemberState = MEMBER_ST_NOT_IN_CALL;
                    }
                }
                mInternalGroupCall.setGroupCallMembers(curMembers);
                mInternalGroupCall.onGroupCallMemberStateChange();
                mInternalGroupCall.onGroupCallPeerNotAliveChange();
            }
        }
    }

    /**
     * Bind result for the bindMSSDK call made when a call was created. It releases media when the
     * call has already ended, when ssrcid differs from the call's group number (the number that
     * was bound), or when binding failed. On success it mutes incoming calls until answered, marks
     * the SDK bound and starts media if the channel reply came first.
     */
    @Override
    public void onMSSDKBound(boolean success, int ssrcid) {
        LogUI.v(TAG, "[GroupController] onMSSDKBound, ssrcid:" + ssrcid + ",succ:" + success);

        if (mInternalGroupCall.getGroupCallState() == GroupCallState.GROUP_CALL_ST_END) {
            LogUI.w(TAG, "[GroupController] onMSSDKBound but already terminated.");
            mMediaSdk.unprepareMSSDK();
            return;
        }

        int groupNo = mInternalGroupCall.getGroupImpl().getGroupNo();
        // The bind was requested with the group number, so a different ssrcid belongs to some
        // earlier call's bind.
        if (groupNo != ssrcid) {
            LogUI.e(TAG, "[GroupController] groupNo not match!!!");
            mInternalGroupCall.onGroupCallEnd();
            mMediaSdk.unprepareMSSDK();
            return;
        }

        if (!success) {
            LogUI.e(TAG, "[GroupController] onMSSDKBound bind failed.");
            mInternalGroupCall.onGroupCallEnd();
            mMediaSdk.unprepareMSSDK();
            return;
        }

        // Incoming calls start muted in both directions. answerCall unmutes the player.
        if (mInternalGroupCall.getGroupCallDirection() == GroupCallDirection.GROUP_CALL_INCOMING) {
            mMediaSdk.muteAudio();
            mMediaSdk.mutePlayer();
        }

        // Marked bound before starting, so startMediaSDK takes its direct path and not the delayed
        // retry.
        mMediaSdk.setMediaSDKBounded();
        if (mInternalGroupCall.getPYYMediaServerInfo() != null) {
            startMediaSDK(mInternalGroupCall.getGroupImpl().getGroupId(), mInternalGroupCall.getSid(),
                    mInternalGroupCall.getPYYMediaServerInfo());
            // Clearing the stored info makes any retry posted by startMediaSDK skip, because its
            // reference check no longer matches.
            mInternalGroupCall.setPYYMediaServerInfo(null);
        }
    }

    /**
     * Releases media and makes the held call leave through its own leaveCall. No end is reported,
     * the keep-alive is not stopped here, and the SDK call state is not reset.
     */
    public void reset() {
        if (mMediaSdk != null) {
            mMediaSdk.unprepareMSSDK();
        }

        if (mInternalGroupCall != null) {
            mInternalGroupCall.leaveCall();
        }
    }

    /**
     * Without a valid call, a speaker update means media is still running, so it is unprepared.
     * Otherwise the first listSize uids become the call's current speakers.
     */
    @Override
    public void onSpeakerChange(int[] list, int listSize) {
        if (mInternalGroupCall == null || !mInternalGroupCall.isValid()) {
            // end group call
            mMediaSdk.unprepareMSSDK();
            return;
        }

        List<Integer> speakerList = new ArrayList<Integer>();
        // Copies only listSize entries from list. A listSize larger than the array throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < listSize; i++) {
            speakerList.add(list[i]);
        }

        mInternalGroupCall.setGroupCallSpeakerMembers(speakerList);
        mInternalGroupCall.onGroupCallSpeakersChange();
    }

    /**
     * Passes the local speaking value to the call's listeners, or unprepares media when no valid
     * call is held.
     */
    @Override
    public void onLocalSpeakChange(int speaking) {
        if (mInternalGroupCall == null || !mInternalGroupCall.isValid()) {
            // end group call
            mMediaSdk.unprepareMSSDK();
            return;
        }

        mInternalGroupCall.onGroupCallSpeakerVolumeChange(speaking);
    }

    /**
     * Only a loss of network can end the call. An incoming call not yet accepted ends whatever its
     * state. Any other call ends unless it is ESTABLISHED or RECONNECTING. For example, an
     * outgoing call in CONNECTING ends with NETWORK_ERR, while an established one is kept.
     */
    @Override
    public void onNetworkStateChanged(boolean available) {
        LogUI.v(TAG, "onNetworkStateChanged available:" + available);
        if (mInternalGroupCall == null || !mInternalGroupCall.isValid()) {
            return;
        }

        boolean needEnd = false;
        // mHasAccept is true only after answerCall accepted, so a pending incoming invitation ends
        // on the first loss.
        if (mInternalGroupCall.getGroupCallDirection() == GroupCallDirection.GROUP_CALL_INCOMING && !mHasAccept
                && !available) {
            // 网络问题 在收到群聊未接听时直接结束
            needEnd = true;
        } else {
            if (mInternalGroupCall.getGroupCallState() != GroupCallState.GROUP_CALL_ST_ESTABLISHED
                    && mInternalGroupCall.getGroupCallState() != GroupCallState.GROUP_CALL_ST_RECONNECTING
                    && !available) {
                // 网络问题 除了ESTABLISHED和RECONNECTING其他情况直接结束
                needEnd = true;
            }
        }

        // The end uses the call's own leaveCall. The description records the call state at the
        // time of the drop.
        if (needEnd) {
            mInternalGroupCall.leaveCall();
            mInternalGroupCall.getCallDetails().mGroupCallEndCause = GroupCallEndCause.FAILURE;
            mInternalGroupCall.getCallDetails().getError().mFailCode = GroupFailCode.NETWORK_ERR;
            mInternalGroupCall.getCallDetails().getError().mFailDesc = "onNetworkStateChanged state("
                    + mInternalGroupCall.getGroupCallState() + ")";
            mInternalGroupCall.onGroupCallEnd();
        }
    }

    /**
     * Sends with the gid held by the passed group object directly, without looking the group up in
     * the cache. handleOnUpdateGroupExtensionRes handles the result.
     */
    public void updateGroupExtension(Group group, String extension) {
        GroupLet.updateGroupExtension(group.getGroupId(), extension);
    }

    /**
     * Builds an outgoing group message from this user with the current time and a sequence number
     * from the config service, and returns GroupLet.sendMessage's result. Events about it come
     * back through handleOnNotifyGroupMessageEvent, found by the same chat id.
     */
    public long sendMessage(Group group, byte[] msg) {
        YYMessage yyMsg = YYMessage.getInstance("");
        yyMsg.chatId = group.getGroupId();
        yyMsg.uid = ConfigLet.myUid();
        yyMsg.direction = 0;
        yyMsg.status = 1;
        yyMsg.content = msg;
        yyMsg.time = System.currentTimeMillis();
        try {
            // A RemoteException leaves seq at the value YYMessage.getInstance gave it, and the
            // message is still sent.
            yyMsg.seq = YYGlobals.config().nextSeq();
        } catch (RemoteException e1) {
            e1.printStackTrace();
        }
        // The message id copies the sequence number, so id and seq are equal for messages sent
        // here.
        yyMsg.id = yyMsg.seq;
        return GroupLet.sendMessage(yyMsg);
    }
}
