/*
 * Handle of one group's voice call: state and direction queries, listener registration, leaving,
 * answering and inviting, the audio controller, and the lists of call members and speakers, each
 * entry a Group.GroupMember.
 */
package com.yy.sdk.outlet;

import java.util.List;

/**
 * The voice call of a group. Events arrive on the registered IGroupCallListener objects.
 */
public interface GroupCall {

	public enum GroupCallState {
		GROUP_CALL_ST_DAILING,
		GROUP_CALL_ST_CONNECTING,
		GROUP_CALL_ST_ESTABLISHED,
		GROUP_CALL_ST_RECONNECTING,
		GROUP_CALL_ST_END,
	}

	public enum GroupCallDirection {
		GROUP_CALL_OUTGOING,
		GROUP_CALL_INCOMING,
	}

	public GroupCallState getGroupCallState();

	public GroupCallDirection getGroupCallDirection();

	public void addGroupCallListener(IGroupCallListener listener);

	public void removeGroupCallListener(IGroupCallListener listener);

	/**
	 * The three requests report through a boolean instead of a listener callback.
	 */
	public boolean leaveCall();

	public boolean answerCall(boolean accept);

	public boolean inviteCall(List<String> userNames);

	public AudioController getAudioController();

	public List<Group.GroupMember> getGroupCallMembers();

	public List<Group.GroupMember> getGroupSpeakerMembers();
}
