/*
 * Drives 1v1 calls end to end under Robolectric. The shared VoiceTestRig supplies the logged-in
 * client and server, CallStandIn is attached to that server once, and a VoicePeer logs in for each
 * test to play the far end with PCallMsg frames. Every Call the tests touch gets mCallEvents,
 * which appends short words to mEvents. The recorder wrapper notes incoming and missed calls and
 * forwards everything to the rig's handler. Tests poll those words or call states, then check end
 * causes, what the peer received and the state of the media engine.
 */
package com.yy.sdk.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.yy.sdk.IClientListener;
import com.yy.sdk.YYMobileClient;
import com.yy.sdk.YYMobileSDK;
import com.yy.sdk.call.data.CallDetails.CallEndCause;
import com.yy.sdk.call.data.CallState;
import com.yy.sdk.call.data.CallType;
import com.yy.sdk.outlet.Call;
import com.yy.sdk.outlet.CallListener;
import com.yy.sdk.outlet.Group;
import com.yy.sdk.outlet.GroupCall;
import com.yy.sdk.outlet.HangupReason;
import com.yy.sdk.proto.call.PCallMsg;
import com.yy.sdk.stat.CallStat;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import standin.CallStandIn;
import standin.VoicePeer;
import standin.VoiceTestRig;
import standin.media.MediaEngine;

/**
 * 1v1 calls between the game's user (the shared session's client) and a second device (bob, a
 * VoicePeer speaking the call messages) through the voice server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CallControllerTest {
	/**
	 * Attached to the shared rig's server by the first setUp and kept for later tests, so call
	 * statistics from every test collect in it and readers filter them by session id.
	 */
	private static CallStandIn sCalls;
	private VoiceTestRig mRig;
	private VoicePeer mBob;
	private final List<String> mEvents = new CopyOnWriteArrayList<String>();
	/**
	 * Set by the recorder's onIncomingCall and read by polling conditions, hence volatile; it
	 * starts null in each test instance and is not cleared between scenarios, so waits on it also
	 * check the call state.
	 */
	private volatile Call mIncoming;

	private static void until(String what, java.util.function.BooleanSupplier done) throws InterruptedException {
		VoiceTestRig.idleUntil(what, done);
	}

	/**
	 * Turns each call callback into one word in mEvents, with exchanged info as 'exchange
	 * key=value'; the first-frame and saying callbacks record nothing. Waits compare these exact
	 * strings, so changing a word here means changing the waits too.
	 */
	private final CallListener mCallEvents = new CallListener() {
		public void onCallAlerting(Call call) { mEvents.add("alerting"); }
		public void onCallEstablished(Call call) { mEvents.add("established"); }
		public void onCallReject(Call call) { mEvents.add("reject"); }
		public void onCallReconnecting(Call call) { mEvents.add("reconnecting"); }
		public void onCallEnd(Call call) { mEvents.add("end"); }
		public void onCallRemoteEnd(Call call) { mEvents.add("remoteEnd"); }
		public void onCallAccept(Call call) { mEvents.add("accept"); }
		public void onCallExchangeInfo(String key, String value) { mEvents.add("exchange " + key + "=" + value); }
		public void onVideoFirstFrameArrived(Call call) { }
		public void onVideoRemoteReqOpen(Call call) { mEvents.add("videoOpen"); }
		public void onVideoRemoteReqClose(Call call) { mEvents.add("videoClose"); }
		public void onRemoteSayingStatusChange(boolean saying) { }
		public void onMySelfSayingStatusChange(boolean saying) { }
		public void onMSSDKBound() { mEvents.add("bound"); }
	};

	/**
	 * The game's handler stays the client's listener; calls and missed calls are recorded on the
	 * way.
	 */
	private IClientListener recorder(final IClientListener game) {
		return new IClientListener() {
			public void onClientStarted() { game.onClientStarted(); }
			public void onClientFailed(YYMobileSDK.ClientError error) { game.onClientFailed(error); }
			public void onClientReconnecting() { game.onClientReconnecting(); }
			public void onClientKicked() { game.onClientKicked(); }
			public void onUserQueryResult(String userName, YYMobileSDK.UserState state) { game.onUserQueryResult(userName, state); }
			public void on1v1MessageRes(long chatId, String from, byte[] content, long time,
					YYMobileSDK.MSG_DIRECTION direction, YYMobileSDK.MSG_FAILED_REASON reason) {
				game.on1v1MessageRes(chatId, from, content, time, direction, reason);
			}
			public void onClientTransmitMessageRes(int msgId, YYMobileSDK.TrasmitMessageRes res) { game.onClientTransmitMessageRes(msgId, res); }
			public void onClientRecvTransmitMessage(String from, String content) { game.onClientRecvTransmitMessage(from, content); }
			public void onCreateGroupResult(Group group, boolean succ) { game.onCreateGroupResult(group, succ); }
			public void onFetchAllGroupInfoRes(List<Group> groups, boolean succ) { game.onFetchAllGroupInfoRes(groups, succ); }
			public void onIncomingCall(Call call) {
				// The listener is attached before the call is published in mIncoming, so a wait
				// that finds mIncoming set does not miss the call's later events.
				call.addCallListener(mCallEvents);
				mIncoming = call;
				game.onIncomingCall(call);
			}
			public void onIncomingGroupCall(GroupCall call) { game.onIncomingGroupCall(call); }
			public void onMissIncomingCall(String userId) {
				// Recorded as 'missed ' plus the caller's name, the form the busy scenario waits
				// for.
				mEvents.add("missed " + userId);
				game.onMissIncomingCall(userId);
			}
		};
	}

	@Before
	public void setUp() throws Exception {
		mRig = VoiceTestRig.shared();
		// The lock and null check make the attach run once even if two test instances set up at
		// the same time.
		synchronized (CallControllerTest.class) {
			if (sCalls == null) {
				sCalls = CallStandIn.addTo(mRig.server, 0);
			}
		}
		mRig.client.addClientListener(recorder(mRig.handler));
		mBob = VoicePeer.login(mRig.server.lbsPort(), "caller-bob");
	}

	@After
	public void tearDown() throws Exception {
		// Clears the busy flag set by the last scenario of answeredRejectedAndMissedCalls, so
		// calls reaching the client in later tests are not turned away.
		mRig.client.setOutSideBusy(false);
		mRig.client.addClientListener(mRig.handler);
		mBob.close();
	}

	/**
	 * Sends the peer's PCallMsg with only the call's ssrc and a reason code set; the other fields
	 * keep their defaults.
	 */
	private void bobSends(int uri, int ssrc, int reason) throws Exception {
		PCallMsg m = new PCallMsg();
		m.mSsrc = ssrc;
		m.mReason = reason;
		mBob.send(uri, m);
	}

	@Test
	public void answeredRejectedAndMissedCalls() throws Exception {
		final YYMobileClient me = mRig.client;
		String myName = VoiceTestRig.USER;

		// the game's user calls bob; bob's device rings and he answers; media comes up; hang up
		final Call out = me.call(CallType.AUDIO_ONLY, mBob.name);
		assertNotNull(out);
		out.addCallListener(mCallEvents);
		PCallMsg incoming = mBob.await(PCallMsg.URI_INCOMING, new PCallMsg());
		assertEquals(myName, incoming.mName);
		assertEquals(out.getCallId(), incoming.mSsrc);
		bobSends(PCallMsg.URI_RINGING, incoming.mSsrc, 0);
		until("alerting", () -> mEvents.contains("alerting"));
		bobSends(PCallMsg.URI_ANSWER, incoming.mSsrc, 0);
		until("established", () -> out.getState() == CallState.ESTABLISHED);
		assertTrue(mEvents.toString(), mEvents.containsAll(Arrays.asList("bound", "alerting", "accept")));
		// The engine the SDK drove must be connected, started and joined to the session id the
		// server put in the incoming message.
		MediaEngine engine = MediaEngine.current();
		assertTrue(engine.connected && engine.started && engine.sid == incoming.mSid);
		// information both ways, and bob asking for video
		out.exchangeInfo("seat", "3");
		// The client's exchange reaches the peer under URI_EXCHANGE + 256, not under URI_EXCHANGE.
		PCallMsg info = mBob.await(PCallMsg.URI_EXCHANGE + 256, new PCallMsg());
		assertEquals("seat=3", info.mKey + "=" + info.mValue);
		PCallMsg ask = new PCallMsg();
		ask.mSsrc = incoming.mSsrc;
		ask.mKey = "team";
		ask.mValue = "red";
		mBob.send(PCallMsg.URI_EXCHANGE, ask);
		// The same message object is sent again with the key startVideoCall and an empty value,
		// which the client reports as onVideoRemoteReqOpen, recorded as videoOpen.
		ask.mKey = "startVideoCall";
		ask.mValue = "";
		mBob.send(PCallMsg.URI_EXCHANGE, ask);
		until("exchanges", () -> mEvents.containsAll(Arrays.asList("exchange team=red", "videoOpen")));
		out.hangup(HangupReason.NORMAL);
		assertEquals(5632, mBob.await(PCallMsg.URI_STOP + 256, new PCallMsg()).mReason);
		assertEquals(CallEndCause.HUNG_UP, out.getDetails().mCallEndCause);
		assertTrue(!engine.connected && !engine.started);
		// The statistic is stored later, so the test waits for one with this session id; sCalls
		// also holds statistics from earlier tests, hence the filter.
		final int sid = incoming.mSid;
		until("call stat stored", () -> sCalls.callStats().stream().anyMatch(s -> s.sid == sid));
		CallStat stat = sCalls.callStats().stream().filter(s -> s.sid == sid).findFirst().get();
		assertEquals(256, stat.stopCallReason);
		assertTrue(stat.isCaller);

		// bob calls; the game's user answers; bob hangs up
		mEvents.clear();
		PCallMsg start = new PCallMsg();
		// The peer chooses ssrc 4242 itself, and its later stop names the call by the same number.
		start.mSsrc = 4242;
		start.mName = myName;
		mBob.send(PCallMsg.URI_START, start);
		until("incoming call", () -> mIncoming != null && mIncoming.getState() == CallState.RINGING);
		mIncoming.answer(CallType.AUDIO_ONLY);
		assertEquals(0, mBob.await(PCallMsg.URI_ANSWER + 256, new PCallMsg()).mReason);
		until("established", () -> mIncoming.getState() == CallState.ESTABLISHED);
		// The peer ends the call with the reason code a local normal hangup produced above; the
		// client reports it as remoteEnd with cause HUNG_UP.
		bobSends(PCallMsg.URI_STOP, 4242, 5632);
		until("remote end", () -> mEvents.contains("remoteEnd"));
		assertEquals(CallEndCause.HUNG_UP, mIncoming.getDetails().mCallEndCause);

		// the game's user calls bob, who refuses
		mEvents.clear();
		// Scenario three: a URI_ANSWER reply carrying CallManager.REASON_DENIED counts as a
		// refusal, which fires onCallReject and ends the call with cause DENIED.
		final Call refused = me.call(CallType.AUDIO_ONLY, mBob.name);
		refused.addCallListener(mCallEvents);
		incoming = mBob.await(PCallMsg.URI_INCOMING, new PCallMsg());
		bobSends(PCallMsg.URI_ANSWER, incoming.mSsrc, CallManager.REASON_DENIED);
		until("rejected", () -> mEvents.contains("reject"));
		assertEquals(CallEndCause.DENIED, refused.getDetails().mCallEndCause);
		assertEquals(CallState.TERMINATED, refused.getState());

		// nobody of that name: the call fails at once
		mEvents.clear();
		// Scenario four: the server knows no user of this name, so the call ends without the peer
		// taking part, and the failure description is matched word for word.
		final Call unknown = me.call(CallType.AUDIO_ONLY, "nobody-here");
		unknown.addCallListener(mCallEvents);
		until("refused by linkd", () -> unknown.getState() == CallState.TERMINATED);
		assertEquals(CallEndCause.FAILURE, unknown.getDetails().mCallEndCause);
		assertEquals("Remote user was not registerd", unknown.getDetails().mCallFail.mFailDesc);

		// the game's user is busy outside the SDK: bob's call is missed and he hears busy
		mEvents.clear();
		// Scenario five: with the busy flag set the client does not ring; it reports a missed call
		// from the peer's name and sends the peer a stop with reason 6656.
		me.setOutSideBusy(true);
		start.mSsrc = 4343;
		mBob.send(PCallMsg.URI_START, start);
		until("missed call", () -> mEvents.contains("missed " + mBob.name));
		assertEquals(6656, mBob.await(PCallMsg.URI_STOP + 256, new PCallMsg()).mReason);
	}

	@Test
	public void aCallWhosePingsGoUnansweredEndsAsFailed() throws Exception {
		final Call call = mRig.client.call(CallType.AUDIO_ONLY, mBob.name);
		call.addCallListener(mCallEvents);
		PCallMsg incoming = mBob.await(PCallMsg.URI_INCOMING, new PCallMsg());
		bobSends(PCallMsg.URI_ANSWER, incoming.mSsrc, 0);
		until("established", () -> call.getState() == CallState.ESTABLISHED);
		// eight keep-alive ticks without a reply: the next one ends the call
		CallController controller = CallController.instance(RuntimeEnvironment.getApplication());
		final AtomicInteger unanswered = ReflectionHelpers.getField(controller, "mCallPingCount");
		// The controller's private counter is set to 8 on every poll, so no reset or increment
		// between polls keeps it below the limit; the wait ends once onCallEnd has been recorded.
		until("ping timeout", () -> {
			unanswered.set(8);
			return mEvents.contains("end");
		});
		assertEquals(CallState.TERMINATED, call.getState());
		assertEquals(CallEndCause.FAILURE, call.getDetails().mCallEndCause);
		// A ping timeout ends with cause FAILURE and stop reason 9728, unlike the 5632 of a normal
		// hangup.
		assertEquals(9728, mBob.await(PCallMsg.URI_STOP + 256, new PCallMsg()).mReason);
		// a network change afterwards finds no call to update
		controller.onNetworkStateChanged(true);
	}

	@Test
	public void aRingingCallFetchedWithGetIncomingCallConnectsAndHangsUp() throws Exception {
		PCallMsg start = new PCallMsg();
		start.mSsrc = 4545;
		start.mName = VoiceTestRig.USER;
		mBob.send(PCallMsg.URI_START, start);
		// The server's reply to the peer's start carries the session id that the client's media
		// must join once the call is answered.
		int sid = mBob.await(PCallMsg.URI_START + 256, new PCallMsg()).mSid;
		until("ringing", () -> mIncoming != null && mIncoming.getState() == CallState.RINGING);
		// The call is answered through the object getIncomingCall returns for the peer's ssrc
		// 4545, not through mIncoming.
		final Call call = mRig.client.getIncomingCall(4545);
		call.answer(CallType.AUDIO_ONLY);
		assertEquals(0, mBob.await(PCallMsg.URI_ANSWER + 256, new PCallMsg()).mReason);
		until("established", () -> call.getState() == CallState.ESTABLISHED);
		MediaEngine engine = MediaEngine.current();
		assertTrue(engine.connected && engine.started && engine.sid == sid);
		call.hangup(HangupReason.NORMAL);
		assertEquals(5632, mBob.await(PCallMsg.URI_STOP + 256, new PCallMsg()).mReason);
		assertEquals(CallState.TERMINATED, call.getState());
	}
}
