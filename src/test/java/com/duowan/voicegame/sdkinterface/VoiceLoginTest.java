package com.duowan.voicegame.sdkinterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import standin.VoicePeer;
import standin.VoiceTestRig;

/**
 * Voice login through ServiceVoiceHandler against the voice server stand-in: login, a refused
 * login, a dropped connection that comes back, and being kicked by another login of the same user.
 * Each test leaves the shared session logged in again.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceLoginTest {

	/** The shared session, its pending start callbacks run. */
	private static VoiceTestRig rig() throws Exception {
		VoiceTestRig rig = VoiceTestRig.shared();
		ShadowLooper.idleMainLooper();
		return rig;
	}

	private static void loginAgain(final VoiceTestRig rig) throws Exception {
		rig.handler.loginVoice(VoiceTestRig.USER);
		VoiceTestRig.idleUntil("login again", () -> rig.client.isStarted());
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void loginThroughServiceVoiceHandler() throws Exception {
		VoiceTestRig rig = rig();
		int uid = rig.server.uidOf(VoiceTestRig.USER);
		assertTrue(rig.client.isStarted());
		assertTrue(uid != 0);
		assertEquals(uid, rig.client.getMyUid());
		assertTrue(rig.server.isOnline(uid));
	}

	@Test
	public void refusedLoginReachesTheGame() throws Exception {
		VoiceTestRig rig = rig();
		int mark = VoiceTestRig.scriptMark();
		rig.handler.loginVoice("two words");
		VoiceTestRig.awaitScript(mark, "ServiceVoiceHandlerCallback.onLoginVoiceServiceFailed();");
		assertFalse(rig.client.isStarted());
		assertFalse(rig.server.isOnline(rig.server.uidOf(VoiceTestRig.USER)));
		loginAgain(rig);
	}

	@Test
	public void droppedConnectionComesBack() throws Exception {
		final VoiceTestRig rig = rig();
		rig.server.dropConnection(VoiceTestRig.USER);
		VoiceTestRig.idleUntil("onClientReconnecting", () -> ServiceVoiceHandler.isDisConnected);
		VoiceTestRig.idleUntil("onClientStarted again",
				() -> rig.client.isStarted() && !ServiceVoiceHandler.isDisConnected);
		assertTrue(rig.server.isOnline(rig.server.uidOf(VoiceTestRig.USER)));
	}

	@Test
	public void kickedTwiceEndsInConnectClientError() throws Exception {
		final VoiceTestRig rig = rig();
		final int uid = rig.server.uidOf(VoiceTestRig.USER);
		ServiceVoiceHandler.isReconnected = false;
		int mark = VoiceTestRig.scriptMark();
		// the first kick: the game logs in again once, which kicks the other device in turn
		VoicePeer other = VoicePeer.login(rig.server.lbsPort(), VoiceTestRig.USER);
		VoiceTestRig.idleUntil("login again after the kick", () -> ServiceVoiceHandler.isReconnected && rig.client.isStarted());
		other.close();
		// the second kick is reported to the game
		VoicePeer third = VoicePeer.login(rig.server.lbsPort(), VoiceTestRig.USER);
		VoiceTestRig.awaitScript(mark, "ServiceVoiceHandlerCallback.onConnectClientError();");
		assertFalse(rig.client.isStarted());
		third.close();
		VoiceTestRig.idleUntil("the other device gone", () -> !rig.server.isOnline(uid));
		ServiceVoiceHandler.isReconnected = false;
		loginAgain(rig);
	}
}
