/*
 * Each callback receives the Group concerned. The Result and Res callbacks answer the user's own
 * requests, most with a success flag and a server result code. The Notify and Change callbacks,
 * onMembersChange and onUpdateNameNotify report changes to the group's state, members, flag,
 * extension or name. onMessageEvent delivers message content as raw bytes, with its sender, time
 * and direction.
 */
package com.yy.sdk.outlet;

import com.yy.sdk.YYMobileSDK;

import java.util.List;

/**
 * Results and pushed changes of one group. Users are given by name.
 */
public interface IGroupListener {

	void onCreateGroupResult(Group group, boolean success, int resCode, int numberLimit);

	void onGetGroupExtensionRes(Group group, boolean success, int resCode, String extension);

	/**
	 * Gives the role only, with no success flag or result code.
	 */
	void onGetMyRoleResult(Group group, Group.GroupMember.GroupRole role);

	void onGroupStateChange(Group group);

	void onInviteGroupResult(Group group, boolean success, int resCode, List<String> invited, int numberLimit);

	/**
	 * Reports only success, without a result code.
	 */
	void onJoinGroupResult(Group group, boolean success);

	void onKickGroupResult(Group group, boolean success, int resCode);

	void onLeaveGroupResult(Group group, boolean success, int resCode);

	void onMembersChange(Group group);

	void onMessageEvent(Group group, String sender, byte[] content, long time, YYMobileSDK.MSG_DIRECTION direction,
			YYMobileSDK.MSG_FAILED_REASON reason);

	void onNotifyGroupExtensionChange(Group group, String extension, String from);

	void onNotifyGroupFlagChange(Group group);

	void onNotifyGroupJoin(Group group, List<String> userNames);

	void onNotifyKickedUser(Group group, String userName);

	void onNotifyUserLeave(Group group, String userName);

	void onPulledMembersRes(Group group, boolean success, int resCode);

	void onUpdateGroupAliasRes(Group group, boolean success, int resCode, String alias);

	void onUpdateGroupExtensionRes(Group group, boolean success, int resCode, String extension);

	void onUpdateGroupFlagRes(Group group, boolean success, int resCode, int flag, int opType, List<String> userNames);

	void onUpdateNameNotify(Group group);

	void onUpdateNameRes(Group group, boolean success, int resCode);
}
