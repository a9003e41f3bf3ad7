/*
 * The tests share one VoiceTestRig, and each test logs in a fresh VoicePeer through the rig
 * server's LBS port. Setup registers a recording listener that turns each callback of interest
 * into a string in mEvents. Teardown closes the peer and hands the client back to the rig's own
 * handler. The peer side is read by awaiting typed protocol packets by their numeric ids, and
 * waits go through VoiceTestRig.idleUntil with a label and a condition.
 */
package com.yy.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContextWrapper;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.yy.sdk.outlet.Call;
import com.yy.sdk.outlet.Group;
import com.yy.sdk.outlet.GroupCall;
import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.protocol.imchat.ImTextChatX;
import com.yy.sdk.protocol.imchat.PCS_MultiRouteChatMsg;
import com.yy.sdk.protocol.imchat.PCS_SendChatMsg;
import com.yy.sdk.protocol.imchat.PCS_TransmitMsg;
import com.yy.sdk.protocol.imchat.PSC_SendChatMsgRes;
import com.yy.sdk.protocol.imchat.PSC_TransmitMsgNotify;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import standin.VoicePeer;
import standin.VoiceTestRig;

/**
 * Issue 10 with two users, the game's user (the shared session) and another device (VoicePeer):
 * 1v1 messages each way, an offline message delivered at login, transmitted messages, user
 * queries. What YYMobileClient reports is recorded by a client listener in place of the game's.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
    private VoiceTestRig mRig;
    private VoicePeer mPeer;
    /**
     * Written from listener callbacks and read by polling conditions, hence a copy-on-write list.
     * Entries are plain strings so whole sequences can be compared through toString.
     */
    private final List<String> mEvents = new CopyOnWriteArrayList<String>();

    /**
     * Only the query, 1v1 and transmit callbacks record anything; the rest are left empty.
     */
    private final IClientListener mRecorder = new IClientListener() {
        public void onClientStarted() {
        }

        public void onClientFailed(YYMobileSDK.ClientError error) {
        }

        public void onClientReconnecting() {
        }

        public void onClientKicked() {
        }

        public void onUserQueryResult(String userName, YYMobileSDK.UserState state) {
            mEvents.add("query " + userName + " " + state);
        }

        public void on1v1MessageRes(long chatId, String from, byte[] content, long time,
                YYMobileSDK.MSG_DIRECTION direction, YYMobileSDK.MSG_FAILED_REASON reason) {
            mEvents.add("1v1 " + from + " " + direction + " " + reason + " " + new String(content));
        }

        public void onClientTransmitMessageRes(int msgId, YYMobileSDK.TrasmitMessageRes res) {
            mEvents.add("transmit " + msgId + " " + res);
        }

        public void onClientRecvTransmitMessage(String from, String content) {
            mEvents.add("transmitted " + from + " " + content);
        }

        public void onCreateGroupResult(Group group, boolean succ) {
        }

        public void onFetchAllGroupInfoRes(List<Group> groups, boolean succ) {
        }

        public void onIncomingCall(Call call) {
        }

        public void onIncomingGroupCall(GroupCall call) {
        }

        public void onMissIncomingCall(String userId) {
        }
    };

    @Before
    public void setUp() throws Exception {
        mRig = VoiceTestRig.shared();
        // Runs pending main-looper work before the recorder is attached.
        ShadowLooper.idleMainLooper();
        mRig.client.addClientListener(mRecorder);
        mPeer = VoicePeer.login(mRig.server.lbsPort(), "peer");
    }

    @After
    public void tearDown() throws Exception {
        mPeer.close();
        // Puts the rig's own handler back on the shared client for the next test.
        mRig.client.addClientListener(mRig.handler);
    }

    private void awaitEvent(final String event) throws InterruptedException {
        // The event text doubles as the wait's label.
        VoiceTestRig.idleUntil(event, () -> mEvents.contains(event));
    }

    /** The peer's 1v1 message to the game's user, as the client writes it. */
    private void peerSends(String text, int seq) throws Exception {
        peerSends(mPeer, text, seq, mPeer.name);
    }

    private void peerSends(VoicePeer peer, String text, int seq, String sender) throws Exception {
        // Builds the chat body the way the client encodes it: text bytes, sequence number, base
        // sequence 1 and sender, marshalled little-endian into a buffer sized by size().
        ImTextChatX x = new ImTextChatX();
        x.m_strMsg = text.getBytes();
        x.seq = seq;
        x.baseSeq = 1;
        // A null sender is allowed; the stranger test passes one.
        x.sender = sender;
        PCS_SendChatMsg req = new PCS_SendChatMsg();
        req.m_uSeqId = seq;
        // The message is addressed by the uid the server gave the game's user.
        req.toUid = mRig.server.uidOf(VoiceTestRig.USER);
        req.text = x.marshall(ByteBuffer.allocate(x.size()).order(ByteOrder.LITTLE_ENDIAN)).array();
        peer.send(3872, req);
    }

    @Test
    public void oneToOneMessageEachWay() throws Exception {
        mRig.client.send1v1Message(mPeer.name, "hello".getBytes());
        awaitEvent("1v1 player MSG_DIR_OUTBOUND MSG_DONE hello");
        // The peer reads the body with the same little-endian layout to check text, sender and
        // target uid.
        PCS_MultiRouteChatMsg msg = mPeer.await(3360, new PCS_MultiRouteChatMsg());
        ImTextChatX x = new ImTextChatX();
        x.unmarshall(ByteBuffer.wrap(msg.text).order(ByteOrder.LITTLE_ENDIAN));
        assertEquals("hello", new String(x.m_strMsg));
        assertEquals(VoiceTestRig.USER, x.sender);
        assertEquals(mRig.server.uidOf(VoiceTestRig.USER), msg.uid);

        peerSends("hi", 1);
        awaitEvent("1v1 peer MSG_DIR_INBOUND MSG_DONE hi");
        // The peer's send ack carries resCode 0 here, while the offline test expects 1 for a
        // logged-out user.
        assertEquals(0, mPeer.await(4128, new PSC_SendChatMsgRes()).resCode);
    }

    @Test
    public void messagesToUnknownNamesAreReportedFailed() throws Exception {
        // All five sends go out before any wait, so each failure is matched by its own name.
        for (int i = 0; i < 5; i++) {
            mRig.client.send1v1Message("no-such-user-" + i, "lost".getBytes());
        }
        for (int i = 0; i < 5; i++) {
            awaitEvent("1v1 no-such-user-" + i + " MSG_DIR_OUTBOUND MSG_SEND_NO_PEER_INFO lost");
        }
    }

    @Test
    public void messagesFromAnUnknownNameWaitForIt() throws Exception {
        VoicePeer stranger = VoicePeer.login(mRig.server.lbsPort(), "stranger");
        try {
            // Both messages carry no sender name, yet both must arrive in order under the
            // stranger's name.
            peerSends(stranger, "one", 1, null);
            peerSends(stranger, "two", 2, null);
            VoiceTestRig.idleUntil("both delivered", () -> mEvents.size() >= 2);
            assertEquals("[1v1 stranger MSG_DIR_INBOUND MSG_DONE one, 1v1 stranger MSG_DIR_INBOUND MSG_DONE two]",
                    mEvents.toString());
        } finally {
            stranger.close();
        }
    }

    @Test
    public void ensure1v1MessageOrderDecidesTheOrder() throws Exception {
        // With ordering on, a3 is held back until a2 arrives, so the recorded order is a1, a2, a3.
        peerSends("a1", 1);
        peerSends("a3", 3);
        peerSends("a2", 2);
        VoiceTestRig.idleUntil("three in order", () -> mEvents.size() >= 3);
        // With ordering off, b1, b3 and b2 are delivered in the order they arrive.
        mRig.client.ensure1v1MessageOrder(false);
        peerSends("b1", 1);
        peerSends("b3", 3);
        peerSends("b2", 2);
        VoiceTestRig.idleUntil("three as they came", () -> mEvents.size() >= 6);
        // Turned back on so later tests on the shared client start with ordering on.
        mRig.client.ensure1v1MessageOrder(true);
        // The common prefix is stripped so only the message texts are compared.
        assertEquals("[a1, a2, a3, b1, b3, b2]", mEvents.toString().replaceAll("1v1 peer MSG_DIR_INBOUND MSG_DONE ", ""));
    }

    @Test
    public void offlineMessageDeliveredAtLogin() throws Exception {
        mRig.client.stop();
        VoiceTestRig.idleUntil("logout", () -> !mRig.server.isOnline(mRig.server.uidOf(VoiceTestRig.USER)));
        // While logged out, send1v1Message returns MSG_SERVER_DISCONNECT at once, as a long.
        assertEquals(YYMobileSDK.MSG_FAILED_REASON.MSG_SERVER_DISCONNECT.longValue(),
                mRig.client.send1v1Message(mPeer.name, "not now".getBytes()));
        peerSends("while you were away", 1);
        // The ack for a logged-out target carries resCode 1.
        assertEquals(1, mPeer.await(4128, new PSC_SendChatMsgRes()).resCode);
        // The recorder is registered again before logging back in, so the offline delivery is
        // caught.
        mRig.client.addClientListener(mRecorder);
        mRig.client.login("YOUR_APP_ID", "YOUR_APP_SECRET", YYMobileSDK.AuthType.TYPE_USERNAME, VoiceTestRig.USER, null);
        awaitEvent("1v1 peer MSG_DIR_INBOUND MSG_DONE_OFFLINE while you were away");
        // The test also waits until the server log shows the client acknowledged the offline
        // message.
        VoiceTestRig.idleUntil("offline ack", () -> mRig.server.log().contains("offline ack from player: 1"));
    }

    /** A manifest with no services and no receivers: checkManifest names each one missing. */
    @Test
    public void checkManifestReportsWhatABareManifestLacks() {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo bare = new PackageInfo();
        bare.packageName = "com.example.bare";
        bare.applicationInfo = new ApplicationInfo();
        bare.applicationInfo.packageName = bare.packageName;
        Shadows.shadowOf(app.getPackageManager()).installPackage(bare);
        // A ContextWrapper that overrides only getPackageName points checkManifest at the bare
        // package.
        YYMobileSDK.checkManifest(new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return "com.example.bare";
            }
        });
        // Findings go to the YYMobileSDK log tag, and the whole log text serves as the assert
        // message so a failure shows what was written.
        String logged = ShadowLog.getLogsForTag("YYMobileSDK").toString();
        assertTrue(logged, logged.contains("missing service:com.yy.sdk.service.LorlaTorService"));
        assertTrue(logged, logged.contains("missing receiver:com.yy.sdk.service.YYReceiver"));
    }

    @Test
    public void transmitMessagesBothWays() throws Exception {
        // transmitMsg returns the id that the later result callback carries.
        int id = mRig.client.transmitMsg(mPeer.name, "ping");
        awaitEvent("transmit " + id + " E_RES_SUC");
        PSC_TransmitMsgNotify notify = mPeer.await(1537, new PSC_TransmitMsgNotify());
        // The peer sees the game's user as sender and the content unchanged.
        assertEquals(VoiceTestRig.USER + ":ping", notify.fromUser + ":" + notify.content);

        PCS_TransmitMsg req = new PCS_TransmitMsg();
        req.reqId = 7;
        req.toUser = VoiceTestRig.USER;
        req.content = "pong";
        // A transmit from the peer to the game's user reaches onClientRecvTransmitMessage.
        mPeer.send(1028, req);
        awaitEvent("transmitted peer pong");
    }

    @Test
    public void queryUsersLoggedInOrNot() throws Exception {
        mRig.client.queryUserState(mPeer.name);
        // A logged-in peer reads as USER_ACCESSIBLE, while an unknown name reads as
        // USER_UN_REGISTERED.
        awaitEvent("query peer USER_ACCESSIBLE");
        mRig.client.queryUserState("nobody");
        awaitEvent("query nobody USER_UN_REGISTERED");
    }
}
