/*
 * Checks a group chat joined by channel string against the shared VoiceTestRig, with a VoicePeer
 * joining the same channel through raw join messages. Listener callbacks set volatile fields that
 * idleUntil polls, and the rig's group server is asked for channel members to confirm each join
 * and leave; the rig is released once after the class.
 */
package com.yy.sdk.groupchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.lorlator.mobile.audio.mictest.MicTestTest;
import com.yy.sdk.outlet.GroupChat;
import com.yy.sdk.proto.call.PYYMediaServerInfo;
import com.yy.sdk.proto.group.PJoinChannelString;
import com.yy.sdk.proto.group.PJoinChannelStringRes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;

import standin.VoicePeer;
import standin.VoiceTestRig;
import standin.media.MediaEngine;

/**
 * Group chat by channel string: two users join one channel, the speaker is named, and they leave.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupChatTest {
	/**
	 * Set by onSessionJoined and polled from the test thread.
	 */
	private volatile boolean mJoined;
	/**
	 * Replaced as a whole with each speaker update rather than changed in place, so the volatile
	 * reference is all the polling condition needs.
	 */
	private volatile List<String> mSpeakers = new ArrayList<String>();

	@AfterClass
	public static void release() {
		VoiceTestRig.release();
	}

	@Test
	public void twoUsersJoinOneChannelAndLeave() throws Exception {
		final VoiceTestRig rig = VoiceTestRig.shared();
		VoicePeer dave = VoicePeer.login(rig.server.lbsPort(), "dave");
		// hearTone gives the recorder audio, so the user has something to say for the speaker
		// check; clearSource in finally removes it again.
		MicTestTest.hearTone();
		try {
			GroupChat chat = rig.client.joinGroupChat("table-9");
			assertNotNull(chat);
			chat.addSpeakerChangeListener(new GroupChat.IGroupSpeakerChangeListener() {
				public void onSpeakerChange(String[] speakers) { mSpeakers = Arrays.asList(speakers); }
			});
			chat.addListener(new GroupChat.IGroupChatListener() {
				public void onSessionJoined() { mJoined = true; }
				public void onSessionReconnecting() { }
				public void onSessionDropped() { }
			});
			VoiceTestRig.idleUntil("joined", () -> mJoined);
			assertEquals(GroupChat.State.ESTABLISHED, chat.getState());
			PJoinChannelString join = new PJoinChannelString();
			join.mReqId = 1;
			join.mGameStr = "table-9".getBytes();
			// mGameStr carries the same channel string the client joined, which puts the peer in
			// the same channel.
			dave.send(11208, join);
			PJoinChannelStringRes res = dave.await(11464, new PJoinChannelStringRes());
			// The list is compared in order, with the client's uid first and the peer's second.
			assertEquals(Arrays.asList(rig.client.getMyUid(), dave.uid), rig.groups.channelMembers("table-9"));
			// The game's user's media joined the session dave was given.
			assertEquals(res.sid, MediaEngine.current().sid);

			// The game's user speaks, and is reported by name.
			VoiceTestRig.idleUntil("speakers", () -> mSpeakers.contains(VoiceTestRig.USER));

			// One channel at a time.
			assertNull(rig.client.joinGroupChat("table-10"));

			// A media-server answer still waiting to be handled when the user leaves is dropped.
			((GroupChatImpl) chat).onRegetMsRes(res.sid, new PYYMediaServerInfo());
			chat.leave();
			// Runs pending main-looper tasks so the leave and the stale media-server answer are
			// handled before the membership wait.
			ShadowLooper.idleMainLooper();
			VoiceTestRig.idleUntil("left", () -> rig.groups.channelMembers("table-9").equals(Arrays.asList(dave.uid)));
			assertEquals(GroupChat.State.TERMINATED, chat.getState());
		} finally {
			ShadowAudioRecord.clearSource();
			dave.close();
		}
	}
}
