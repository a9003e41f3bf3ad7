package com.yy.sdk.outlet;

import java.util.List;

/**
 * A group (room) of users. Requests return at once; their results arrive on the registered
 * IGroupListener objects.
 */
public interface Group {

	public enum GroupState {
		GROUP_ST_UNKNOWN,
		GROUP_ST_NORMAL,
		GROUP_ST_INCHAT,
	}

	public static class GroupMember {
		public enum GroupRole {
			ROLE_UNKNOWN,
			ROLE_CREATOR,
			ROLE_ACTOR,
			ROLE_ADMIN,
		}

		public enum MemberState {
			MEMBER_ST_NOT_IN_CALL,
			MEMBER_ST_CALL_ACTIVE,
			MEMBER_ST_CALL_INACTIVE,
			MEMBER_ST_CALL_SIGNAl_ESTABLISHED,
			MEMBER_ST_CALL_WAIT_ACCEPT,
			MEMBER_ST_CALL_CONNECTING,
			MEMBER_ST_CALL_REJECT,
			MEMBER_ST_CALL_TIMEOUT,
		}

		public int mUserUid;
		public String mUserName;
		public String mAlias;
		public GroupRole mRole = GroupRole.ROLE_UNKNOWN;
		public MemberState mMemberState = MemberState.MEMBER_ST_NOT_IN_CALL;

		@Override
		public String toString() {
			return "[" + (mUserUid & 0xffffffffL) + "," + mUserName + "," + mRole + "," + mMemberState + "]";
		}
	}

	public long getGroupId();

	public int getGroupNo();

	public String getGroupName();

	public String getGroupAlias();

	public GroupState getGroupState();

	public GroupMember.GroupRole getMyRole();

	public List<GroupMember> getGroupMembers();

	public void addGroupListener(IGroupListener listener);

	public void removeGroupListener(IGroupListener listener);

	/** Result: IGroupListener.onJoinGroupResult. */
	public void requestJoin();

	/** Joins the group's call, started by the server if none runs; null when refused at once. */
	public GroupCall requestJoinGroupCall();

	/** Result: IGroupListener.onLeaveGroupResult. */
	public void leave();

	/** Result: IGroupListener.onMessageEvent, for the sender and the other members. */
	public long sendMessage(byte[] content);

	/** Result: IGroupListener.onInviteGroupResult. */
	public int invite(List<String> userNames);

	/** Result: IGroupListener.onKickGroupResult. */
	public void kick(List<String> userNames);

	/** Result: IGroupListener.onPulledMembersRes. */
	public void pullMembers();

	/** Result: IGroupListener.onUpdateNameRes. */
	public void updateGroupName(String name);

	/** Result: IGroupListener.onUpdateGroupAliasRes. */
	public void updateGroupAlias(String alias);

	/** Result: IGroupListener.onUpdateGroupExtensionRes. */
	public void updateGroupExtension(String extension);

	/** Result: IGroupListener.onUpdateGroupFlagRes. */
	public void updateGroupFlag(int flag, short opType, List<String> userNames);

	/** Result: IGroupListener.onGetMyRoleResult. */
	public void fetchMyRole();
}
