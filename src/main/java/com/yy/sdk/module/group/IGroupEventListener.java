/*
 * Callbacks that report group and group-call activity to the app in two kinds. Results of requests
 * the app made, mostly named on...Res, carry an int result first and then the key of the request,
 * such as a gid, a sid or an info object. Pushes from the server, such as invitations, kicks,
 * renames, state changes and member changes, carry only data and no result code. Every method
 * declares RemoteException because the interface extends IInterface, even though calls stay in one
 * process.
 */
package com.yy.sdk.module.group;

import android.os.IInterface;
import android.os.RemoteException;

import com.yy.sdk.module.group.data.BindGroupResInfo;
import com.yy.sdk.module.group.data.CreateGroupResInfo;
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
import com.yy.sdk.proto.call.PYYMediaServerInfo;

/**
 * Group results and pushes that GroupManager hands to the app side. res 0 means success. The app
 * registers it with GroupLet.setGroupEventListener; it is called in the service's process (the
 * app's own), on the main thread.
 */
public interface IGroupEventListener extends IInterface {
    void onCreateGroupRes(int res, CreateGroupResInfo resInfo) throws RemoteException;

    void onInviteGroup(InviteGroupInfo res) throws RemoteException;

    void onInviteGroupRes(int res, InviteGroupResInfo resInfo) throws RemoteException;

    void onJoinGroupRes(int res, long gid) throws RemoteException;

    /**
     * A push about someone leaving; the result code sits inside LeaveGroupInfo as mResCode instead
     * of a separate parameter.
     */
    void onLeaveGroup(LeaveGroupInfo res) throws RemoteException;

    void onKickSomeRes(int res, KickUserResInfo resInfo) throws RemoteException;

    void onNotifyKicked(NotifyKickedInfo res) throws RemoteException;

    void onUpdateGroupNameRes(int res, long gid, String name) throws RemoteException;

    /**
     * Unlike onUpdateGroupNameRes, the pushed name arrives as raw bytes, so the receiver chooses
     * how to decode it.
     */
    void onUpdateNameNotify(long gid, byte[] name) throws RemoteException;

    void onStartMediaGroupCallRes(int res, long gid, int sid) throws RemoteException;

    void onInviteMediaGroupCallRes(int res, InviteMediaGroupInfo info) throws RemoteException;

    void onInviteMediaGroupCall(InviteMediaGroupInfo info) throws RemoteException;

    void onJoinMediaGroupCallRes(int res, long gid, int sid) throws RemoteException;

    void onBindMediaGroupCallRes(int res, BindGroupResInfo info) throws RemoteException;

    /**
     * A result callback even though it lacks the on prefix; it answers subscribeGroupCall with a
     * result and the gid.
     */
    void subscribeGroupCallRes(int res, long gid) throws RemoteException;

    /**
     * Carries no result code, only the gid that the ping was for.
     */
    void onCallPingRes(long gid) throws RemoteException;

    void onJoinMediaChannelRes(int res, long gid, int sid, PYYMediaServerInfo info) throws RemoteException;

    void onRegetMediaChannelRes(int res, long gid, int sid, PYYMediaServerInfo info) throws RemoteException;

    /**
     * The first argument is an end reason, not a request result; a reason such as
     * GroupFailCode.INCOMING_CALL_TIMEOUT_ERR can arrive here.
     */
    void onMediaGroupCallEnd(int reason, long gid) throws RemoteException;

    void onGroupStateChange(GroupStateInfo info) throws RemoteException;

    /**
     * The same type as onPullGroupMemberRes, but a push can carry several groups' changes as an
     * array.
     */
    void onGroupCallMemberStateChange(GroupMemberStateInfo[] infos) throws RemoteException;

    void onSwitchToGroupCall(long gid, int sid) throws RemoteException;

    void onFetchMyGroupsRes(int res, UserGroupInfo[] infos) throws RemoteException;

    void onGetGroupRole(long gid, int role) throws RemoteException;

    /**
     * Despite the plural name, delivers a single GroupMemberStateInfo.
     */
    void onPullGroupMemberRes(int res, GroupMemberStateInfo infos) throws RemoteException;

    void onPullGroupNameRes(int res, long[] gids, String[] groupNames) throws RemoteException;

    void onUpdateGroupFlagRes(int res, long gid, int flag, int opType, int[] uids) throws RemoteException;

    void onUpdateGroupAliasRes(int res, long gid, String groupAlias) throws RemoteException;

    void onUpdateUidNameCache(int[] uids, String[] names) throws RemoteException;

    void onNotifyGroupFlag(int res, long gid, NotifyGroupFlag[] notify) throws RemoteException;

    /**
     * Keyed by sid rather than gid, so the receiver must map the sid back to its group.
     */
    void onNotifyGroupChatStatusChange(int sid, int status) throws RemoteException;

    void onUpdateGroupExtensionRes(int res, long gid, String extension) throws RemoteException;

    void onPullGroupExtensionRes(int res, long gid, String extension) throws RemoteException;

    /**
     * A push with no result code; from identifies where the extension change came from.
     */
    void onNotifyGroupExtensionRes(long gid, String extension, int from) throws RemoteException;

    /**
     * Reports what happened to a message given to IGroupManager.sendMessage; dir and reason
     * qualify the event.
     */
    void onNotifyMessageEvent(YYMessage msg, int dir, long reason) throws RemoteException;
}
