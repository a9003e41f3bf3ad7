/*
 * Forwards each group and group-call request to the manager from YYGlobals.groupManager(), one
 * call per method, passing arguments unchanged and returning the manager's result as is. Each call
 * has its own try block catching Exception, so RemoteException and any runtime exception,
 * including one thrown while getting the manager, ends in the log with the method's name instead
 * of reaching the caller; an Error still propagates. No state is kept between calls, so the
 * methods can be called in any order.
 */
package com.yy.sdk.outlet;

import com.yy.sdk.module.group.IGroupEventListener;
import com.yy.sdk.module.msg.datatypes.YYMessage;
import com.yy.sdk.util.LogUI;

/**
 * Static access to the service's group manager. When the service is not bound or the call fails,
 * the failure is logged and a failure value returned: false, 1 for a request that was not sent, 0
 * for a sid, inviter or message id.
 */
public class GroupLet {
	private static final String TAG = "lorlator-group";

	/**
	 * The caller gets no sign when the listener was not handed to the manager; only the log shows
	 * it.
	 */
	public static void setGroupEventListener(IGroupEventListener listener) {
		try {
			YYGlobals.groupManager().setGroupEventListener(listener);
		} catch (Exception e) {
			LogUI.e(TAG, "[GroupLet] setGroupEventListener failed", e);
		}
	}

	/**
	 * false is returned both when the manager answers false and when the call throws, so the two
	 * cases look the same.
	 */
	public static boolean onUIPing(long gid) {
		try {
			return YYGlobals.groupManager().onUIPing(gid);
		} catch (Exception e) {
			LogUI.e(TAG, "[GroupLet] onUIPing failed", e);
			return false;
		}
	}

	/**
	 * The manager's sid is returned unchanged; since 0 is also the failure value, a 0 result alone
	 * does not show that the manager was reached.
	 */
	public static int getIncomingGroupCallSid(long gid) {
		try {
			return YYGlobals.groupManager().getIncomingGroupCallSid(gid);
		} catch (Exception e) {
			LogUI.e(TAG, "[GroupLet] getIncomingGroupCallSid failed", e);
			return 0;
		}
	}

	/**
	 * Same as getIncomingGroupCallSid: 0 doubles as the failure value.
	 */
	public static int getIncomingGroupCallInviter(long gid) {
		try {
			return YYGlobals.groupManager().getIncomingGroupCallInviter(gid);
		} catch (Exception e) {
			LogUI.e(TAG, "[GroupLet] getIncomingGroupCallInviter failed", e);
			return 0;
		}
	}

	/**
	 * A caller that also gets 1 from the manager cannot tell that result from a caught exception.
	 */
	public static int createGroup(int groupNo, byte[] name, int[] uids) {
		try {
			return YYGlobals.groupManager().createGroup(groupNo, name, uids);
		} catch (Exception e) {
			LogUI.e(TAG, "[GroupLet] createGroup failed", e);
			return 1;
		}
	}

	public static int inviteGroup(long gid, byte[] name, int[] uids) {
		try {
			return YYGlobals.groupManager().inviteGroup(gid, name, uids);
		} catch (Exception e) {
			LogUI.e(TAG, "[GroupLet] inviteGroup failed", e);
			return 1;
		}
	}

	/**
	 * Void requests return nothing, so the log entry under the lorlator-group tag is the only
	 * trace of a failure.
	 */
	public static void kickSomeOne(long gid, int[] uids) {
		try {
			YYGlobals.groupManager().kickSomeOne(gid, uids);
		} catch (Exception e) {
			LogUI.e(TAG, "[GroupLet] kickSomeOne failed", e);
		}
	}

	public static void kickMediaChannel(long gid, int sid, int[] uids) {
		try {
			YYGlobals.groupManager().kickMediaChannel(gid, sid, uids);
		} catch (Exception e) {
			LogUI.e(TAG, "[GroupLet] kickMediaChannel failed", e);
		}
	}

	public static void leaveGroup(long gid) {
		try {
			YYGlobals.groupManager().leaveGroup(gid);
		} catch (Exception e) {
			LogUI.e(TAG, "[GroupLet] leaveGroup failed", e);
		}
	}

	public static void requestJoinGroup(long gid) {
		try {
			YYGlobals.groupManager().requestJoinGroup(gid);
		} catch (Exception e) {
			LogUI.e(TAG, "[GroupLet] requestJoinGroup failed", e);
		}
	}

	public static void updateGroupName(long gid, byte[] name) {
		try {
			YYGlobals.groupManager().updateGroupName(gid, name);
		} catch (Exception e) {
			LogUI.e(TAG, "[GroupLet] updateGroupName failed", e);
		}
	}

	public static void getGroupRole(long gid) {
		try {
			YYGlobals.groupManager().getGroupRole(gid);
		} catch (Exception e) {
			LogUI.e(TAG, "[GroupLet] getGroupRole failed", e);
		}
	}

	/**
	 * Like the other requests that return an int, 1 on failure; only the sid and inviter getters
	 * and sendMessage use 0.
	 */
	public static int startMediaGroupCall(long gid, int[] uids) {
		try {
			return YYGlobals.groupManager().startMediaGroupCall(gid, uids);
		} catch (Exception e) {
			LogUI.e(TAG, "[GroupLet] startMediaGroupCall failed", e);
			return 1;
		}
	}

	public static void joinMediaGroupCall(long gid) {
		try {
			YYGlobals.groupManager().joinMediaGroupCall(gid);
		} catch (Exception e) {
			LogUI.e(TAG, "[GroupLet] joinMediaGroupCall failed", e);
		}
	}

	public static int inviteMediaGroupCall(long gid, int sid, int[] uids) {
		try {
			return YYGlobals.groupManager().inviteMediaGroupCall(gid, sid, uids);
		} catch (Exception e) {
			LogUI.e(TAG, "[GroupLet] inviteMediaGroupCall failed", e);
			return 1;
		}
	}

	public static void leaveMediaChannel(long gid, int sid) {
		try {
			YYGlobals.groupManager().leaveMediaChannel(gid, sid);
		} catch (Exception e) {
			LogUI.e(TAG, "[GroupLet] leaveMediaChannel failed", e);
		}
	}

	public static void leaveMediaGroupCall(long gid) {
		try {
			YYGlobals.groupManager().leaveMediaGroupCall(gid);
		} catch (Exception e) {
			LogUI.e(TAG, "[GroupLet] leaveMediaGroupCall failed", e);
		}
	}

	public static void answerMediaGroupCall(long gid, int sid, boolean accept) {
		try {
			YYGlobals.groupManager().answerMediaGroupCall(gid, sid, accept);
		} catch (Exception e) {
			LogUI.e(TAG, "[GroupLet] answerMediaGroupCall failed", e);
		}
	}

	/**
	 * The only request without a gid: the media session is named by sid alone, with the inviter
	 * and member uid arrays.
	 */
	public static int bindMediaGroupCall(int sid, int[] inviters, int[] members) {
		try {
			return YYGlobals.groupManager().bindMediaGroupCall(sid, inviters, members);
		} catch (Exception e) {
			LogUI.e(TAG, "[GroupLet] bindMediaGroupCall failed", e);
			return 1;
		}
	}

	public static void pullGroupStatus(long gid) {
		try {
			YYGlobals.groupManager().pullGroupStatus(gid);
		} catch (Exception e) {
			LogUI.e(TAG, "[GroupLet] pullGroupStatus failed", e);
		}
	}

	public static void fetchMyGroups(long gid) {
		try {
			YYGlobals.groupManager().fetchMyGroups(gid);
		} catch (Exception e) {
			LogUI.e(TAG, "[GroupLet] fetchMyGroups failed", e);
		}
	}

	public static void pullMeidaGroupInfo(long gid) {
		try {
			YYGlobals.groupManager().pullMeidaGroupInfo(gid);
		} catch (Exception e) {
			LogUI.e(TAG, "[GroupLet] pullMeidaGroupInfo failed", e);
		}
	}

	public static void subscribeGroupCall(long gid) {
		try {
			YYGlobals.groupManager().subscribeGroupCall(gid);
		} catch (Exception e) {
			LogUI.e(TAG, "[GroupLet] subscribeGroupCall failed", e);
		}
	}

	/**
	 * Takes several gids and forwards them all in a single manager call.
	 */
	public static void pullGroupName(long[] gids) {
		try {
			YYGlobals.groupManager().pullGroupName(gids);
		} catch (Exception e) {
			LogUI.e(TAG, "[GroupLet] pullGroupName failed", e);
		}
	}

	public static void pullMyRole(long gid) {
		try {
			YYGlobals.groupManager().pullMyRole(gid);
		} catch (Exception e) {
			LogUI.e(TAG, "[GroupLet] pullMyRole failed", e);
		}
	}

	public static int joinMediaChannel(long gid, int sid) {
		try {
			return YYGlobals.groupManager().joinMediaChannel(gid, sid);
		} catch (Exception e) {
			LogUI.e(TAG, "[GroupLet] joinMediaChannel failed", e);
			return 1;
		}
	}

	public static void regetMediaChannel(long gid, int sid) {
		try {
			YYGlobals.groupManager().regetMediaChannel(gid, sid);
		} catch (Exception e) {
			LogUI.e(TAG, "[GroupLet] regetMediaChannel failed", e);
		}
	}

	/**
	 * Takes uids where Group.updateGroupFlag takes user names; opType stays a short as there.
	 */
	public static void updateGroupFlag(long gid, int flag, short opType, int[] uids) {
		try {
			YYGlobals.groupManager().updateGroupFlag(gid, flag, opType, uids);
		} catch (Exception e) {
			LogUI.e(TAG, "[GroupLet] updateGroupFlag failed", e);
		}
	}

	public static void updateGroupAlias(long gid, String alias) {
		try {
			YYGlobals.groupManager().updateGroupAlias(gid, alias);
		} catch (Exception e) {
			LogUI.e(TAG, "[GroupLet] updateGroupAlias failed", e);
		}
	}

	public static void updateGroupExtension(long gid, String extension) {
		try {
			YYGlobals.groupManager().updateGroupExtension(gid, extension);
		} catch (Exception e) {
			LogUI.e(TAG, "[GroupLet] updateGroupExtension failed", e);
		}
	}

	/**
	 * The message is forwarded as given: unlike MsgSender for 1v1 messages, nothing here fills its
	 * seq, uid or sender first.
	 */
	public static long sendMessage(YYMessage msg) {
		try {
			return YYGlobals.groupManager().sendMessage(msg);
		} catch (Exception e) {
			LogUI.e(TAG, "[GroupLet] sendMessage failed", e);
			return 0;
		}
	}
}
