package com.duowan.voicegame.sdkinterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.lorlator.mobile.audio.mictest.MicTestTest;
import com.yy.sdk.outlet.AudioController;

import org.cocos2dx.javascript.AppActivity;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import standin.VoiceTestRig;
import standin.media.MediaEngine;

/**
 * The game's audio controls in a joined room with voice, read from what reached the audio engine
 * stand-in, and the speaking indicators the engine reports from the microphone's frames.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceVoiceHandlerAudioTest {
	private ServiceVoiceHandler mSvh;

	@After
	public void tearDown() throws Exception {
		ShadowAudioRecord.clearSource();
		if (mSvh != null && ServiceVoiceHandler.mGroup != null) {
			mSvh.leaveGameRoom();
			VoiceTestRig.idleUntil("room left", () -> ServiceVoiceHandler.mGroup == null && !ServiceVoiceHandler.isLeavingRoom);
		}
	}

	/**
	 * The system's headset broadcast, handed to the handler's receiver itself: Robolectric drops
	 * receivers registered in an earlier test, and the shared session registered it in the first.
	 */
	private static void plugHeadset(boolean plugged) {
		Context app = AppActivity.getContext();
		((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(plugged);
		new ServiceVoiceHandler.HeadsetPlugListener().onReceive(app,
				new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", plugged ? 1 : 0));
	}

	@Test
	public void micPlaybackSpeakerAndSpeakingIndicatorsReachTheEngine() throws Exception {
		VoiceTestRig rig = VoiceTestRig.shared();
		mSvh = rig.handler;
		MicTestTest.hearTone();
		int mark = VoiceTestRig.scriptMark();
		mSvh.creatGameRoom("local-audio", "audio room", 8, 1, 0, "", 0);
		VoiceTestRig.awaitScript(mark, ".onCreatRoomSuccess(");
		VoiceTestRig.idleUntil("media connected", () -> MediaEngine.current() != null && MediaEngine.current().connected);
		final MediaEngine engine = MediaEngine.current();
		assertTrue(engine.groupCall);

		// mic on: the loudspeaker without a headset; the user's voice is reported
		mSvh.setAudioControllerStatus(1, 0);
		assertFalse(engine.mutedMe);
		assertTrue(engine.speakerOn);
		VoiceTestRig.awaitScript(mark, ".onGetMySpeakState(true)");
		String speakers = VoiceTestRig.awaitScript(mark, ".onGetGroupCallSpeakersChange(");
		assertTrue(speakers, speakers.contains(VoiceTestRig.USER));
		VoiceTestRig.idleUntil("voice passed on to playback", () -> engine.voicedFramesPlayed > 0);

		// mic off: silence from the user
		int off = VoiceTestRig.scriptMark();
		mSvh.setAudioControllerStatus(0, 0);
		assertTrue(engine.mutedMe);
		VoiceTestRig.awaitScript(off, ".onGetMySpeakState(false)");

		// playback off and on
		mSvh.setMuteAudioStatus(0);
		assertTrue(engine.mutedPlayer);
		mSvh.setMuteAudioStatus(1);
		assertFalse(engine.mutedPlayer);

		// volume: the engine's level in -10..10, the system volume stepped up
		AudioController audio = ServiceVoiceHandler.mGroupCall.getAudioController();
		assertTrue(audio.setVolLevel(5));
		assertEquals(5, engine.volumeLevel);
		assertFalse(audio.setVolLevel(11));
		audio.changeSystemVol(2);
		int before = audio.adjustSystemVol(false, false);
		int after = audio.adjustSystemVol(true, false);
		assertTrue(before + " -> " + after, after > before);

		// a headset plugged in takes the sound off the loudspeaker, unplugged puts it back
		plugHeadset(true);
		VoiceTestRig.idleUntil("earpiece route", () -> !engine.speakerOn);
		plugHeadset(false);
		VoiceTestRig.idleUntil("loudspeaker route", () -> engine.speakerOn);

		// leaving stops the media
		mSvh.leaveGameRoom();
		VoiceTestRig.idleUntil("media stopped", () -> !engine.connected && !engine.started);
		assertFalse(engine.speaking);
	}

	@Test
	public void joiningTheRoomsWhoseCallsRunSetsTheMicAsAsked() throws Exception {
		VoiceTestRig rig = VoiceTestRig.shared();
		mSvh = rig.handler;
		int mark = VoiceTestRig.scriptMark();
		mSvh.creatGameRoom("local-mic", "mic room", 8, 1, 0, "", 0);
		String[] ids = VoiceTestRig.awaitScript(mark, ".onCreatRoomSuccess(").split("\"");
		VoiceTestRig.idleUntil("media connected", () -> MediaEngine.current() != null && MediaEngine.current().connected);
		mSvh.joinWeihuiRoomWithOpenMicrophone(ids[1], 1);
		assertFalse(MediaEngine.current().mutedMe);
		mSvh.joinWeihuiRoomWithDisOpenMicrophone(ids[1], 1);
		assertTrue(MediaEngine.current().mutedMe);

		mark = VoiceTestRig.scriptMark();
		mSvh.joinGameRoleRoomWithOpenMicrophone(ids[1], ids[3]);
		VoiceTestRig.awaitScript(mark, ".onJoinTempRoomSuccess(1)");
		VoiceTestRig.idleUntil("role room's media connected", () -> ServiceVoiceHandler.mTempGroupCall != null
				&& MediaEngine.current().connected && !MediaEngine.current().mutedMe);
		mSvh.joinGameRoleRoomWithDisopenMicrophone(ids[1], ids[3]);
		assertTrue(MediaEngine.current().mutedMe);
	}
}
