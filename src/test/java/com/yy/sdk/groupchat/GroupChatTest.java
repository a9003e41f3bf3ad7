package com.yy.sdk.groupchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.yy.sdk.outlet.GroupChat;
import com.yy.sdk.proto.group.PJoinChannelString;
import com.yy.sdk.proto.group.PJoinChannelStringRes;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import standin.VoicePeer;
import standin.VoiceTestRig;
import standin.media.MediaEngine;

/**
 * Group chat by channel string: two users join one channel and leave it.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupChatTest {
	private volatile boolean mJoined;

	@AfterClass
	public static void release() {
		VoiceTestRig.release();
	}

	@Test
	public void twoUsersJoinOneChannelAndLeave() throws Exception {
		final VoiceTestRig rig = VoiceTestRig.shared();
		VoicePeer dave = VoicePeer.login(rig.server.lbsPort(), "dave");
		try {
			GroupChat chat = rig.client.joinGroupChat("table-9");
			assertNotNull(chat);
			chat.addListener(new GroupChat.IGroupChatListener() {
				public void onSessionJoined() { mJoined = true; }
				public void onSessionReconnecting() { }
				public void onSessionDropped() { }
			});
			PJoinChannelString join = new PJoinChannelString();
			join.mReqId = 1;
			join.mGameStr = "table-9".getBytes();
			dave.send(11208, join);
			PJoinChannelStringRes res = dave.await(11464, new PJoinChannelStringRes());
			VoiceTestRig.idleUntil("joined", () -> mJoined);
			assertEquals(GroupChat.State.ESTABLISHED, chat.getState());
			assertEquals(Arrays.asList(rig.client.getMyUid(), dave.uid), rig.groups.channelMembers("table-9"));
			// The game's user's media joined the session dave was given.
			assertEquals(res.sid, MediaEngine.current().sid);

			// One channel at a time.
			assertNull(rig.client.joinGroupChat("table-10"));

			chat.leave();
			VoiceTestRig.idleUntil("left", () -> rig.groups.channelMembers("table-9").equals(Arrays.asList(dave.uid)));
			assertEquals(GroupChat.State.TERMINATED, chat.getState());
		} finally {
			dave.close();
		}
	}
}
