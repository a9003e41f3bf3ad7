/*
 * Exercises group calls and the Group operations against the shared VoiceTestRig, with a VoicePeer
 * as the second member that creates a group, receives pushes and leaves through PGroupOp messages.
 * The client listener keeps created and fetched groups in volatile fields, and the group and
 * group-call listeners append formatted strings to mEvents. Each step calls one operation and
 * waits for its exact string, and the rig's group server is asked directly for membership. The
 * client listener is swapped in for each test, and the rig's handler is put back in finally.
 */
package com.yy.sdk.module.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lorlator.mobile.mediasdk.YYMediaJniProxy;
import com.yy.sdk.IClientListener;
import com.yy.sdk.SDKCache;
import com.yy.sdk.YYMobileSDK;
import com.yy.sdk.module.group.call.GroupCallDetails.GroupFailCode;
import com.yy.sdk.module.group.call.InternalGroupCall;
import com.yy.sdk.outlet.Call;
import com.yy.sdk.outlet.Group;
import com.yy.sdk.outlet.GroupCall;
import com.yy.sdk.outlet.IGroupCallListener;
import com.yy.sdk.outlet.IGroupListener;
import com.yy.sdk.proto.group.PGroupOp;
import com.yy.sdk.proto.group.PGroupOpRes;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import standin.VoicePeer;
import standin.VoiceTestRig;
import standin.media.MediaEngine;

/**
 * YYMobileClient's group calls and the Group outlet's operations, each ending in its listener
 * callback, with a second user (VoicePeer) in the group.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupOperationsTest {
    /**
     * Shared by the group and group-call listeners; copy-on-write so callbacks can append while
     * await reads.
     */
    private final List<String> mEvents = new CopyOnWriteArrayList<String>();
    /**
     * Set to the group on a successful create and to null on failure, so a wait for non-null
     * passes only on success.
     */
    private volatile Group mCreated;
    private volatile List<Group> mFetched;

    private final IClientListener mClientEvents = new IClientListener() {
        public void onClientStarted() { }
        public void onClientFailed(YYMobileSDK.ClientError error) { }
        public void onClientReconnecting() { }
        public void onClientKicked() { }
        public void onUserQueryResult(String userName, YYMobileSDK.UserState state) { }
        public void on1v1MessageRes(long chatId, String from, byte[] content, long time,
                YYMobileSDK.MSG_DIRECTION direction, YYMobileSDK.MSG_FAILED_REASON reason) { }
        public void onClientTransmitMessageRes(int msgId, YYMobileSDK.TrasmitMessageRes res) { }
        public void onClientRecvTransmitMessage(String from, String content) { }
        public void onCreateGroupResult(Group group, boolean succ) { mCreated = succ ? group : null; }
        public void onFetchAllGroupInfoRes(List<Group> groups, boolean succ) { mFetched = groups; }
        public void onIncomingCall(Call call) { }
        public void onIncomingGroupCall(GroupCall call) { }
        public void onMissIncomingCall(String userId) { }
    };

    /**
     * Each recording callback formats its outcome into one string; await matches these strings
     * exactly, so their wording and the order of their parts must stay in step with the test.
     */
    private final IGroupListener mGroupEvents = new IGroupListener() {
        public void onCreateGroupResult(Group g, boolean ok, int res, int limit) { }
        public void onGetGroupExtensionRes(Group g, boolean ok, int res, String ext) { }
        public void onGetMyRoleResult(Group g, Group.GroupMember.GroupRole role) { mEvents.add("role " + role); }
        public void onGroupStateChange(Group g) { }
        // The invited names print as a list and the limit as a number: the peer's name with limit
        // 100 gives 'invite true [name] 100'.
        public void onInviteGroupResult(Group g, boolean ok, int res, List<String> invited, int limit) {
            mEvents.add("invite " + ok + " " + invited + " " + limit);
        }
        public void onJoinGroupResult(Group g, boolean ok) { mEvents.add("join " + ok); }
        public void onKickGroupResult(Group g, boolean ok, int res) { mEvents.add("kick " + ok); }
        public void onLeaveGroupResult(Group g, boolean ok, int res) { mEvents.add("leave " + ok); }
        public void onMembersChange(Group g) { }
        public void onMessageEvent(Group g, String sender, byte[] content, long time,
                YYMobileSDK.MSG_DIRECTION dir, YYMobileSDK.MSG_FAILED_REASON reason) {
            // The content bytes become a String with the platform charset and the reason prints
            // its enum name, as in 'message <user> hello MSG_DONE_SERVER_RECEIVED'.
            mEvents.add("message " + sender + " " + new String(content) + " " + reason);
        }
        public void onNotifyGroupExtensionChange(Group g, String ext, String from) { }
        public void onNotifyGroupFlagChange(Group g) { }
        public void onNotifyGroupJoin(Group g, List<String> names) { }
        public void onNotifyKickedUser(Group g, String name) { mEvents.add("kicked " + name); }
        public void onNotifyUserLeave(Group g, String name) { mEvents.add("left " + name); }
        public void onPulledMembersRes(Group g, boolean ok, int res) { mEvents.add("members " + ok); }
        public void onUpdateGroupAliasRes(Group g, boolean ok, int res, String alias) { mEvents.add("alias " + ok + " " + alias); }
        public void onUpdateGroupExtensionRes(Group g, boolean ok, int res, String ext) { mEvents.add("extension " + ok + " " + ext); }
        public void onUpdateGroupFlagRes(Group g, boolean ok, int res, int flag, int opType, List<String> names) {
            mEvents.add("flag " + ok + " " + names);
        }
        public void onUpdateNameNotify(Group g) { }
        // Reads the name from the group itself, so the string shows the name after the update.
        public void onUpdateNameRes(Group g, boolean ok, int res) { mEvents.add("name " + ok + " " + g.getGroupName()); }
    };

    private final IGroupCallListener mCallEvents = new IGroupCallListener() {
        public void onGroupCallConnecting(GroupCall call) { }
        public void onGroupCallEnd(GroupCall call) { mEvents.add("call end"); }
        public void onGroupCallEstablished(GroupCall call) { mEvents.add("call established"); }
        public void onGroupCallMemberStateChange(GroupCall call) { }
        public void onGroupCallPeerNotAliveChange(GroupCall call) { }
        public void onGroupCallReConnecting(GroupCall call) { }
        public void onGroupCallSpeakersChange(GroupCall call) { }
        public void onGroupCallSpeakerVolumeChange(GroupCall call, boolean speaking) { }
    };

    /**
     * The label is formed when the wait starts and lists the events recorded by then.
     */
    private void await(final String event) throws InterruptedException {
        VoiceTestRig.idleUntil(event + " in " + mEvents, () -> mEvents.contains(event));
    }

    @AfterClass
    public static void release() {
        VoiceTestRig.release();
    }

    @Test
    public void clientGroupCallsAndEveryGroupOperationEndInTheirCallbacks() throws Exception {
        final VoiceTestRig rig = VoiceTestRig.shared();
        VoicePeer bob = VoicePeer.login(rig.server.lbsPort(), "carol");
        rig.client.addClientListener(mClientEvents);
        try {
            // Bob's group with the game's user in it, then the client's view of its groups.
            PGroupOp create = new PGroupOp();
            // The peer creates a group named by mData with the client's uid in mUids; the reply
            // under URI_CREATE + 256 carries the new group id.
            create.mData = "bobs".getBytes();
            create.mUids = new int[] { rig.client.getMyUid() };
            bob.send(PGroupOp.URI_CREATE, create);
            final long bobs = bob.await(PGroupOp.URI_CREATE + 256, new PGroupOpRes()).mGid;
            VoiceTestRig.idleUntil("invited", () -> rig.groups.groupMembers(bobs, false).size() == 2);
            rig.client.fetchAllGroup();
            VoiceTestRig.idleUntil("my groups", () -> mFetched != null);
            Group fetched = null;
            for (Group g : mFetched) {
                if (g.getGroupId() == bobs) {
                    fetched = g;
                }
            }
            assertEquals("bobs", fetched.getGroupName());
            assertSame(fetched, rig.client.getGroupByGroupId(bobs));

            rig.client.createGroup("team", Arrays.asList(bob.name));
            VoiceTestRig.idleUntil("created", () -> mCreated != null);
            Group team = mCreated;
            assertEquals(2, team.getGroupMembers().size());
            assertEquals(Group.GroupMember.GroupRole.ROLE_CREATOR, team.getMyRole());
            // The group listener is added only now, so callbacks from the creation itself are not
            // recorded.
            team.addGroupListener(mGroupEvents);

            // A call in it, ended by the audio engine reporting that the recording device failed.
            VoiceTestRig.idleUntil("team state", () -> team.getGroupState() != Group.GroupState.GROUP_ST_UNKNOWN);
            GroupCall call = team.requestJoinGroupCall();
            call.addGroupCallListener(mCallEvents);
            await("call established");
            // mProxy is the engine's private media proxy; calling onMsgCallBack on it directly
            // plays the engine reporting kMediaAudioRecordDeviceError.
            YYMediaJniProxy engine = ReflectionHelpers.getField(MediaEngine.current(), "mProxy");
            engine.onMsgCallBack(YYMediaJniProxy.MediaMsgCode.kMediaAudioRecordDeviceError);
            await("call end");
            assertEquals(GroupCall.GroupCallState.GROUP_CALL_ST_END, call.getGroupCallState());
            assertEquals(GroupFailCode.MEDIA_RECORDER_ERR, ((InternalGroupCall) call).getCallDetails().getError().mFailCode);

            // Each update waits for its result callback, and the name, extension and message
            // changes also wait for the push the peer receives.
            team.updateGroupName("team2");
            await("name true team2");
            assertEquals("team2", new String(bob.await(PGroupOpRes.PUSH_NAME, new PGroupOpRes()).mData));
            team.updateGroupAlias("captain");
            await("alias true captain");
            team.updateGroupExtension("night 1");
            await("extension true night 1");
            assertEquals("night 1", new String(bob.await(PGroupOpRes.PUSH_EXTENSION, new PGroupOpRes()).mData));
            // The result echoes the names the flag applied to, so the expected string holds the
            // peer's name in brackets.
            team.updateGroupFlag(0x20000, (short) 0, Arrays.asList(bob.name));
            await("flag true [" + bob.name + "]");
            team.fetchMyRole();
            await("role ROLE_CREATOR");
            team.pullMembers();
            await("members true");
            team.sendMessage("hello".getBytes());
            await("message " + VoiceTestRig.USER + " hello MSG_DONE_SERVER_RECEIVED");
            assertEquals("hello", new String(bob.await(PGroupOpRes.PUSH_MSG, new PGroupOpRes()).mData));
            // A kick waits for two callbacks: the result to the kicker and the notice that the
            // peer was kicked.
            team.kick(Arrays.asList(bob.name));
            await("kick true");
            await("kicked " + bob.name);
            // The peer is invited back after the kick, and the result includes the limit the
            // server returns, expected to be 100.
            team.invite(Arrays.asList(bob.name));
            await("invite true [" + bob.name + "] 100");
            // The peer leaves on its own by sending URI_LEAVE with the group id; the client hears
            // it through onNotifyUserLeave.
            PGroupOp leave = new PGroupOp();
            leave.mGid = team.getGroupId();
            bob.send(PGroupOp.URI_LEAVE, leave);
            await("left " + bob.name);
            // With the peer gone the client is the only member, so after its rejoin and leave the
            // server lists nobody.
            team.requestJoin();
            await("join true");
            team.leave();
            await("leave true");
            assertTrue(rig.groups.groupMembers(team.getGroupId(), false).isEmpty());
        } finally {
            // Puts the rig's handler back as the client's listener even when a step fails, so
            // later tests get the usual handler.
            rig.client.addClientListener(rig.handler);
            bob.close();
        }
    }

    /**
     * A new group takes a named user whose uid, once looked up, has the high bit set.
     */
    @Test
    public void createGroupTakesAnInviteeWhoseUidHasTheHighBit() throws Exception {
        final VoiceTestRig rig = VoiceTestRig.shared();
        // The server's next-uid field is set to 0x80000001, negative as an int, only for the
        // peer's login and restored right after, so later logins are unaffected.
        int next = ReflectionHelpers.getField(rig.server, "mNextUid");
        ReflectionHelpers.setField(rig.server, "mNextUid", 0x80000001);
        final VoicePeer dan = VoicePeer.login(rig.server.lbsPort(), "dan");
        ReflectionHelpers.setField(rig.server, "mNextUid", next);
        rig.client.addClientListener(mClientEvents);
        try {
            // The first create makes the client look up the peer's uid into SDKCache, and the next
            // wait confirms that the cached uid is nonzero.
            rig.client.createGroup("alone", Arrays.asList(dan.name));
            VoiceTestRig.idleUntil("created", () -> mCreated != null);
            VoiceTestRig.idleUntil("dan looked up", () -> SDKCache.getInstance().getUidByUserName(dan.name) != 0);
            mCreated = null;
            // This create runs with the negative uid already cached, and the group must still hold
            // both members, client first.
            rig.client.createGroup("pair", Arrays.asList(dan.name));
            VoiceTestRig.idleUntil("created", () -> mCreated != null);
            assertEquals(Arrays.asList(rig.client.getMyUid(), dan.uid), rig.groups.groupMembers(mCreated.getGroupId(), false));
        } finally {
            rig.client.addClientListener(rig.handler);
            dan.close();
        }
    }
}
