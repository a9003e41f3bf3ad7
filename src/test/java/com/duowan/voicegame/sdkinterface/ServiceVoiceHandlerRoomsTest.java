/*
 * Drives ServiceVoiceHandler's room methods for the game's user against the test server, with a
 * second logged-in user, Bob, acting through raw group ops. Results are checked through the
 * server's group records, Bob's pushes and the script callbacks the handler emits. Every test
 * shares one session; each test gets a fresh Bob and ends by leaving all rooms and waiting until
 * the handler holds no room and no leave is running. Taking scriptMark before a call limits
 * awaitScript to script lines emitted after that mark.
 */
package com.duowan.voicegame.sdkinterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.yy.sdk.proto.group.PGroupOp;
import com.yy.sdk.proto.group.PGroupOpRes;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.VoicePeer;
import standin.VoiceTestRig;

/**
 * The game's room jobs through ServiceVoiceHandler, the game's user against the voice stand-in
 * with a second user (VoicePeer) in the same rooms.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceVoiceHandlerRoomsTest {
	/**
	 * Counts across tests so each test's Bob has a name of his own, e.g. bob1 and then bob2.
	 */
	private static int sPeers = 0;
	private VoiceTestRig rig;
	private ServiceVoiceHandler svh;
	private VoicePeer bob;

	@Before
	public void setUp() throws Exception {
		rig = VoiceTestRig.shared();
		svh = rig.handler;
		// Bob logs in through the same server's LBS port as the shared session.
		bob = VoicePeer.login(rig.server.lbsPort(), "bob" + (++sPeers));
	}

	@After
	public void tearDown() throws Exception {
		// The test leaves even when it never joined, so the next test starts outside every room.
		// The wait covers the leave, which finishes asynchronously.
		svh.leaveGameRoom();
		VoiceTestRig.idleUntil("rooms left", () -> ServiceVoiceHandler.mGroup == null && !ServiceVoiceHandler.isLeavingRoom);
		bob.close();
	}

	/**
	 * Sends Bob's op and waits for the reply, whose URI is the request's plus 256. A null data
	 * sends no bytes.
	 */
	private PGroupOpRes bobAsks(int uri, long gid, String data) throws Exception {
		PGroupOp op = new PGroupOp();
		op.mGid = gid;
		op.mData = data == null ? null : data.getBytes();
		bob.send(uri, op);
		return bob.await(uri + 256, new PGroupOpRes());
	}

	/** Bob's room, with Bob in its call. */
	private long bobsRoom() throws Exception {
		// A create request carries gid 0, and the reply carries the new room's gid.
		long gid = bobAsks(PGroupOp.URI_CREATE, 0, "bobs room").mGid;
		// Result code 0 means Bob is now in the room's call.
		assertEquals(0, bobAsks(PGroupOp.URI_JOIN_CALL, gid, null).mResCode);
		return gid;
	}

	private void joinMainRoom(long gid) throws Exception {
		int mark = VoiceTestRig.scriptMark();
		// Joins with the mic open. The .onJoinRoomSuccess(1) script line marks the join as done.
		svh.joinWeihuiRoomWithOpenMicrophone(String.valueOf(gid), 1);
		VoiceTestRig.awaitScript(mark, ".onJoinRoomSuccess(1)");
	}

	@AfterClass
	public static void release() {
		// Ends the shared session once, after every test in this class has run.
		VoiceTestRig.release();
	}

	@Test
	public void creatGameRoomReportsTheMainAndRoleRoomsWithVoiceInTheMain() throws Exception {
		int mark = VoiceTestRig.scriptMark();
		svh.creatGameRoom("local-7", "room7", 8, 1, 0, "pw", 1);
		String line = VoiceTestRig.awaitScript(mark, ".onCreatRoomSuccess(");
		// The callback's arguments begin with the quoted main, killer and police ids. For example,
		// ("123", "456", "789", ...) gives 123, 456 and 789 once the quotes are stripped.
		String[] ids = line.substring(line.indexOf('(') + 1).split(", ");
		long main = Long.parseLong(ids[0].replace("\"", ""));
		long killer = Long.parseLong(ids[1].replace("\"", ""));
		long police = Long.parseLong(ids[2].replace("\"", ""));
		int me = rig.client.getMyUid();
		// groupMembers with true lists the members in the room's call, and with false the room's
		// members. The creator comes first in the main room's call.
		assertEquals(me, (int) rig.groups.groupMembers(main, true).get(0));
		// The role rooms start with no members at all, not even the creator.
		assertTrue(rig.groups.groupMembers(killer, false).isEmpty());
		assertTrue(rig.groups.groupMembers(police, false).isEmpty());
		// The call's arguments come back reordered. creatGameRoom("local-7", "room7", 8, 1, 0,
		// "pw", 1) reports "local-7", "room7", 1, 8, 0, "pw", 1, with 8 and 1 swapped.
		assertTrue(line.contains("\"local-7\", \"room7\", 1, 8, 0, \"pw\", 1"));

		// Bob joins the created room by its id and hears the game's user in its call.
		bobAsks(PGroupOp.URI_JOIN, main, null);
		assertEquals(0, bobAsks(PGroupOp.URI_JOIN_CALL, main, null).mResCode);
		// The call now holds two members: the game's user and Bob.
		assertEquals(2, rig.groups.groupMembers(main, true).size());
	}

	@Test
	public void creatGameRoomWithoutVoiceStillReportsTheRooms() throws Exception {
		int mark = VoiceTestRig.scriptMark();
		// The fourth argument is 0 here, against 1 above. The main room's call stays empty, but
		// the user is still a member of the room.
		svh.creatGameRoom("local-8", "room8", 8, 0, 0, "", 0);
		String line = VoiceTestRig.awaitScript(mark, ".onCreatRoomSuccess(");
		long main = Long.parseLong(line.substring(line.indexOf('(') + 1).split(", ")[0].replace("\"", ""));
		assertTrue(rig.groups.groupMembers(main, true).isEmpty());
		assertEquals(rig.client.getMyUid(), (int) rig.groups.groupMembers(main, false).get(0));
	}

	@Test
	public void creatGameRoomWhileLoggedOutLogsInFirstThenCreates() throws Exception {
		// The client is stopped, so the success callback can only come after the create logs in on
		// its own.
		rig.client.stop();
		int mark = VoiceTestRig.scriptMark();
		svh.creatGameRoom("local-9", "room9", 8, 0, 0, "", 0);
		VoiceTestRig.awaitScript(mark, ".onCreatRoomSuccess(");
	}

	@Test
	public void joinWeihuiRoomJoinsTheRoomAndItsCall() throws Exception {
		long gid = bobsRoom();
		joinMainRoom(gid);
		// Bob is told of the new member and of the member in the call.
		PGroupOpRes joined = bob.await(PGroupOpRes.PUSH_INVITE, new PGroupOpRes());
		// The push names the joining uid first.
		assertEquals(rig.client.getMyUid(), joined.mUids[0]);
		PGroupOpRes inCall = bob.await(PGroupOpRes.PUSH_MEMBER_STATE, new PGroupOpRes());
		assertEquals(rig.client.getMyUid(), inCall.mMembers.get(0).mUid);
		assertEquals(2, rig.groups.groupMembers(gid, true).size());
	}

	@Test
	public void joinGameRoleRoomMovesTheVoiceThereAndLeaveGameRoleRoomBack() throws Exception {
		long main = bobsRoom();
		// Bob creates the role room but does not join its call.
		long role = bobAsks(PGroupOp.URI_CREATE, 0, "KillerRoom").mGid;
		joinMainRoom(main);
		int me = rig.client.getMyUid();

		int mark = VoiceTestRig.scriptMark();
		// With the mic closed the voice still moves: the user enters the role room's call and
		// leaves the main room's. This is waited for because the move finishes after the callback.
		svh.joinGameRoleRoomWithDisopenMicrophone(String.valueOf(main), String.valueOf(role));
		VoiceTestRig.awaitScript(mark, ".onJoinTempRoomSuccess(1)");
		VoiceTestRig.idleUntil("voice in the role room",
				() -> rig.groups.groupMembers(role, true).contains(me) && !rig.groups.groupMembers(main, true).contains(me));

		mark = VoiceTestRig.scriptMark();
		svh.leaveGameRoleRoom();
		// Leaving the role room reports a main-room join success, and the voice returns to the
		// main call.
		VoiceTestRig.awaitScript(mark, ".onJoinRoomSuccess(1)");
		VoiceTestRig.idleUntil("voice back in the main room",
				() -> rig.groups.groupMembers(main, true).contains(me) && !rig.groups.groupMembers(role, true).contains(me));
	}

	@Test
	public void aJoinOfTheOtherRoomWaitsForTheJoinInFlight() throws Exception {
		long main = bobsRoom();
		long killer = bobAsks(PGroupOp.URI_CREATE, 0, "KillerRoom").mGid;
		long police = bobAsks(PGroupOp.URI_CREATE, 0, "PoliceRoom").mGid;
		int me = rig.client.getMyUid();
		// the role room is asked for while the main room's join runs
		svh.joinWeihuiRoomWithOpenMicrophone(String.valueOf(main), 1);
		svh.joinGameRoleRoomWithDisopenMicrophone(String.valueOf(main), String.valueOf(killer));
		// mGroup stays the main room while mTempGroup becomes the killer room. So the role join
		// ran after the main join, instead of replacing it.
		VoiceTestRig.idleUntil("voice in the role room only", () -> rig.groups.groupMembers(killer, true).contains(me)
				&& !rig.groups.groupMembers(main, true).contains(me) && ServiceVoiceHandler.mGroup.getGroupId() == main
				&& ServiceVoiceHandler.mTempGroup.getGroupId() == killer);
		// the main room is asked for while another role room's join runs
		svh.joinGameRoleRoomWithDisopenMicrophone(String.valueOf(main), String.valueOf(police));
		// Called while the police room join is still running. The end state must be the main
		// room's call, with no join in progress.
		svh.leaveGameRoleRoom();
		VoiceTestRig.idleUntil("voice back in the main room only", () -> rig.groups.groupMembers(main, true).contains(me)
				&& !rig.groups.groupMembers(police, true).contains(me) && ServiceVoiceHandler.mGroup.getGroupId() == main
				&& !ServiceVoiceHandler.isJoiningRoom);
	}

	@Test
	public void leaveGameRoomLeavesTheRoomForTheOthers() throws Exception {
		long gid = bobsRoom();
		joinMainRoom(gid);
		svh.leaveGameRoom();
		PGroupOpRes left = bob.await(PGroupOpRes.PUSH_LEAVE, new PGroupOpRes());
		// Bob's leave push names the user, and the server no longer lists the user as a member.
		assertEquals(rig.client.getMyUid(), left.mUid);
		assertFalse(rig.groups.groupMembers(gid, false).contains(rig.client.getMyUid()));
	}

	@Test
	public void sendMessagesReachesTheOtherMembersAndTheirsReachTheGame() throws Exception {
		long gid = bobsRoom();
		joinMainRoom(gid);
		svh.sendMessages("who is the killer");
		PGroupOpRes msg = bob.await(PGroupOpRes.PUSH_MSG, new PGroupOpRes());
		assertEquals("who is the killer", new String(msg.mData));
		// The member name attached to the push is the game user's name.
		assertEquals(VoiceTestRig.USER, msg.mMembers.get(0).mName);

		int mark = VoiceTestRig.scriptMark();
		bobAsks(PGroupOp.URI_SEND_MSG, gid, "not me");
		// Bob's text reaches the game as onGetMessage with Bob's name and the text.
		VoiceTestRig.awaitScript(mark, ".onGetMessage(\"" + bob.name + "\", \"not me\")");
	}

	@Test
	public void joiningARoomThatDoesNotExistFails() throws Exception {
		int mark = VoiceTestRig.scriptMark();
		// (1L << 32) | 999 is 4294968295. The test expects no room with that id, so the text-room
		// join fails.
		svh.joinWeihuiRoomWithDisOpenMicrophone(String.valueOf((1L << 32) | 999), 1);
		VoiceTestRig.awaitScript(mark, ".onJoinTextRoomFailed()");
	}

	@Test
	public void joiningARoleRoomThatDoesNotExistFails() throws Exception {
		int mark = VoiceTestRig.scriptMark();
		// The main id is 4294968295 and the role id is 4294967296 + 86420 = 4295053716. The test
		// expects neither to exist, so the temp text-room join fails.
		svh.joinGameRoleRoomWithOpenMicrophone(String.valueOf((1L << 32) | 999), String.valueOf((1L << 32) | 86420));
		VoiceTestRig.awaitScript(mark, ".onJoinTempTextRoomFailed()");
	}

	@Test
	public void leaveGameRoomAfterAReLoginLeavesBothRoomsAndTheNextJoinWorks() throws Exception {
		long main = bobsRoom();
		long role = bobAsks(PGroupOp.URI_CREATE, 0, "PoliceRoom").mGid;
		joinMainRoom(main);
		int me = rig.client.getMyUid();
		// the connection drops and the game asks for the role room while it is down
		rig.server.dropConnection(VoiceTestRig.USER);
		// Waiting here makes sure the role join below is asked for while the connection is down.
		VoiceTestRig.idleUntil("connection down", () -> ServiceVoiceHandler.isDisConnected);
		int mark = VoiceTestRig.scriptMark();
		svh.joinGameRoleRoomWithOpenMicrophone(String.valueOf(main), String.valueOf(role));
		// The role join must still succeed once the session is back.
		VoiceTestRig.awaitScript(mark, ".onJoinTempRoomSuccess(1)");

		svh.leaveGameRoom();
		// Both rooms must be left, even though the role room was joined on the new connection.
		VoiceTestRig.idleUntil("out of both rooms", () -> !ServiceVoiceHandler.isLeavingRoom
				&& !rig.groups.groupMembers(main, false).contains(me) && !rig.groups.groupMembers(role, false).contains(me));
		// A fresh join must still go through after that leave.
		joinMainRoom(main);
	}

	@Test
	public void aJoinWhileALeaveRunsWaitsForTheLeave() throws Exception {
		long gid = bobsRoom();
		joinMainRoom(gid);
		int mark = VoiceTestRig.scriptMark();
		svh.leaveGameRoom();
		// Asked for right away, before the leave has finished.
		svh.joinWeihuiRoomWithOpenMicrophone(String.valueOf(gid), 1);
		// The leave is done first; the join then brings the user back into the room and its call.
		assertEquals(rig.client.getMyUid(), bob.await(PGroupOpRes.PUSH_LEAVE, new PGroupOpRes()).mUid);
		VoiceTestRig.awaitScript(mark, ".onJoinRoomSuccess(1)");
		// Waited for because rejoining the call finishes after the join callback.
		VoiceTestRig.idleUntil("back in the call", () -> rig.groups.groupMembers(gid, true).contains(rig.client.getMyUid()));
	}
}
