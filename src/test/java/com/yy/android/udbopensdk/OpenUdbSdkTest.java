/*
 * Drives OpenUdbSdk.INSTANCE through its password, picture-code, ticket, OTP, token, SMS,
 * account-list and phone-registration calls against UdbGatewayStandIn, which setUp starts. Every
 * asynchronous call gets an Answer that records whichever of onResult or onFail arrives. The test
 * awaits that Answer by idling the main looper, then checks the result codes, the fail texts or
 * the SDK's saved-account state. The SDK, UdbConfig and gateway settings are process-wide, so
 * tests that change the receive timeout, reply delay or gateway address put them back in finally.
 * newUser gives each test its own account name.
 */
package com.yy.android.udbopensdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.yy.android.udbopensdk.callback.IAccountBackListener;
import com.yy.android.udbopensdk.callback.ISocketCallBack;
import com.yy.android.udbopensdk.callback.IUdbResult;
import com.yy.android.udbopensdk.callback.OnResultListener;
import com.yy.android.udbopensdk.connect.SocketConnect;
import com.yy.android.udbopensdk.connect.SocketThread;
import com.yy.android.udbopensdk.connect.request.UdbGetPicReq;
import com.yy.android.udbopensdk.entity.AccountData;
import com.yy.android.udbopensdk.entity.DynamicToken;
import com.yy.android.udbopensdk.entity.GetPicCodeAck;
import com.yy.android.udbopensdk.entity.JumpCode;
import com.yy.android.udbopensdk.entity.LoginAck2;
import com.yy.android.udbopensdk.entity.OtpCode;
import com.yy.android.udbopensdk.entity.Register4PhoneAck;
import com.yy.android.udbopensdk.entity.SendSmsAck2;
import com.yy.android.udbopensdk.entity.SendSmsCode4RegAck;
import com.yy.android.udbopensdk.parser.UdbProtoParser;
import com.yy.yymeet.external.AccountProvider;
import com.yy.yymeet.external.RequestService;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import standin.UdbGatewayStandIn;

/**
 * The sign-in SDK's jobs through OpenUdbSdk.INSTANCE, set up and called as
 * com.yy.gamesdk.logic.UdbManager does, against the gateway stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class OpenUdbSdkTest {
    private static final String APPID = "YOUR_UDB_APP_ID";
    private static final String[] JUMP_APPIDS = {APPID};
    private static final String[] JUMP_SESSIONS = {""};
    /**
     * Static counter shared by all tests in the class; together with the nanoTime suffix in
     * newUser it keeps account names distinct between tests.
     */
    private static int sUser;

    private final OpenUdbSdk sdk = OpenUdbSdk.INSTANCE;

    @Before
    public void setUp() throws Exception {
        // The gateway is started and the SDK initialised before every test. The 15 s receive
        // timeout set here is also the value that tests shortening it put back.
        UdbGatewayStandIn.start(0);
        sdk.init(RuntimeEnvironment.getApplication());
        UdbConfig.INSTANCE.setAppId(APPID);
        UdbConfig.INSTANCE.setRcvTimeOut(15 * 1000L);
    }

    /** What reaches an OnResultListener (or a gateway request's ISocketCallBack), waited for on the main looper. */
    private static class Answer implements OnResultListener, ISocketCallBack {
        /**
         * A callback sets done together with result or fail; which of the two is filled tells
         * success from failure.
         */
        IUdbResult result;
        String fail;
        boolean done;

        /**
         * The state argument is ignored, so both listener forms fill the same fields.
         */
        @Override
        public void onResult(IUdbResult r, Object state) {
            onResult(r);
        }

        @Override
        public void onResult(IUdbResult r) {
            result = r;
            done = true;
        }

        @Override
        public void onFail(String msg) {
            fail = msg;
            done = true;
        }

        /**
         * Polls for up to 20 s, idling the main looper every 5 ms so callbacks posted there can
         * run. 20 s is longer than the 15 s receive timeout, so a timed-out request still reports
         * its fail before await gives up with "no answer".
         */
        Answer await() throws InterruptedException {
            long end = System.currentTimeMillis() + 20000;
            while (!done && System.currentTimeMillis() < end) {
                ShadowLooper.shadowMainLooper().idle();
                Thread.sleep(5);
            }
            assertTrue("no answer", done);
            return this;
        }

        /**
         * When the answer is not a LoginAck2, the assertion message shows what did arrive, result
         * or fail text.
         */
        LoginAck2 login() {
            assertTrue("got " + result + " / " + fail, result instanceof LoginAck2);
            return (LoginAck2) result;
        }
    }

    /**
     * For example, the third call in a run gives "user3_" followed by the current nanosecond
     * clock.
     */
    private static String newUser() {
        return "user" + (++sUser) + "_" + System.nanoTime();
    }

    /**
     * Asks for a jump token for APPID alone. The single entry in JUMP_APPIDS is why tests expect
     * exactly one jump token after a successful login.
     */
    private LoginAck2 passwordLogin(String user, String pwd) throws InterruptedException {
        Answer answer = new Answer();
        sdk.LoginWithPassword(user, pwd, JUMP_APPIDS, JUMP_SESSIONS, "", answer);
        return answer.await().login();
    }

    @Test
    public void passwordLoginGivesJumpTokenAndSavesAccount() throws Exception {
        String user = newUser();
        long yyuid = UdbGatewayStandIn.addAccount(user, "secret1", false);

        LoginAck2 ack = passwordLogin(user, "secret1");

        assertEquals(0, ack.resCode);
        assertEquals(yyuid, ack.yyuid);
        assertEquals(user, ack.loginData.passport);
        assertEquals(1, ack.loginData.jumpTokens.size());
        // The returned token must be one the gateway issued to this user.
        assertEquals(user, UdbGatewayStandIn.jumpTokenOwner(ack.loginData.jumpTokens.get(0).token));
        assertTrue(sdk.isLogin());
        assertEquals(user, sdk.getAccount().accountName);
    }

    @Test
    public void wrongPasswordThenPictureCode() throws Exception {
        String user = newUser();
        UdbGatewayStandIn.addAccount(user, "right", false);

        // a wrong password ends in its code and is not saved
        LoginAck2 wrong = passwordLogin(user, "wrong");
        // Code 3 comes with its own info text, and a failed login carries no jump tokens.
        assertEquals(3, wrong.resCode);
        assertEquals("密码错误", wrong.getResCodeInfo());
        assertTrue(wrong.loginData.jumpTokens.isEmpty());
        // A failed login must not be added to the saved accounts list.
        for (AccountData saved : sdk.getSelfLoginList()) {
            assertFalse(user.equals(saved.accountName));
        }
        passwordLogin(user, "wrong");

        // After a second wrong password even the right one gets code 1, and the flow moves on to a
        // picture code.
        assertEquals(1, passwordLogin(user, "right").resCode);

        Answer picture = new Answer();
        sdk.refreshIdentifyCode(picture);
        GetPicCodeAck pic = (GetPicCodeAck) picture.await().result;
        assertEquals(0, pic.uRes);
        // Bytes 1 to 3 of the image are the ASCII "PNG" of the PNG file signature.
        assertEquals("PNG", new String(pic.imgByte, 1, 3));

        // wrong code: 15, and that picture is used up
        Answer wrongCode = new Answer();
        // Null user and password with this picture's internal id and the code "x"; code 15 is
        // expected.
        sdk.LoginWithPassword(null, null, pic.strInternalId, "x", JUMP_APPIDS, JUMP_SESSIONS, "", wrongCode);
        assertEquals(15, wrongCode.await().login().resCode);

        // as YYLoginListener's dialog does: a new picture, then user and password from the remembered account
        picture = new Answer();
        sdk.refreshIdentifyCode(picture);
        pic = (GetPicCodeAck) picture.await().result;
        Answer retry = new Answer();
        // picCode reads this picture's right answer from the gateway, so the retry should pass
        // with code 0.
        sdk.LoginWithPassword(null, null, pic.strInternalId, UdbGatewayStandIn.picCode(pic.strInternalId),
                JUMP_APPIDS, JUMP_SESSIONS, "", retry);
        assertEquals(0, retry.await().login().resCode);
    }

    @Test
    public void noAnswerInTime() throws Exception {
        String user = newUser();
        UdbGatewayStandIn.addAccount(user, "pw", false);
        // the gateway answers long after the SDK has stopped waiting
        UdbGatewayStandIn.sReplyDelay = 12000;
        UdbConfig.INSTANCE.setRcvTimeOut(3000L);
        try {
            Answer answer = new Answer();
            sdk.LoginWithPassword(user, "pw", JUMP_APPIDS, JUMP_SESSIONS, "", answer);

            assertEquals("request timeout!", answer.await().fail);
        } finally {
            // the next test class may log in without this class's setUp
            UdbGatewayStandIn.sReplyDelay = 0;
            UdbConfig.INSTANCE.setRcvTimeOut(15 * 1000L);
        }
    }

    /** A login against: no gateway at the port, one that never answers, one whose key is no key. */
    @Test
    public void unreachableSilentOrKeylessGatewayEndsInFail() throws Exception {
        // The 500 ms timeout keeps the silent-gateway case short.
        UdbConfig.INSTANCE.setRcvTimeOut(500L);
        try {
            // Binding and then closing a loopback socket gives a port with nothing listening, so
            // the connect is refused.
            ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
            closed.close();
            assertEquals("socket connected error...", loginAt(closed.getLocalPort()));
            // gateway(null) reads the request and never answers, so the SDK reaches its 500 ms
            // receive timeout.
            assertEquals("request timeout!", loginAt(gateway(null)));
            // A short fixed reply that does not work as a key ends in the key exchange fail text.
            assertEquals("exchange key fail", loginAt(gateway(new byte[] {3, 0, 0, 0, 1, 2, 3})));
        } finally {
            UdbConfig.INSTANCE.setRcvTimeOut(15 * 1000L);
            // Restarts the gateway as setUp does, after the debug addresses above were used.
            UdbGatewayStandIn.start(0);
        }
    }

    private String loginAt(int port) throws InterruptedException {
        // Points the SDK at the given loopback port for the next login.
        UdbConfig.INSTANCE.setDebug(true, "127.0.0.1", port);
        Answer answer = new Answer();
        sdk.LoginWithPassword(newUser(), "pw", JUMP_APPIDS, JUMP_SESSIONS, "", answer);
        return answer.await().fail;
    }

    /** A gateway that takes the key exchange request and answers keyReply (null: nothing). */
    private static int gateway(final byte[] keyReply) throws IOException {
        // Backlog 1 on loopback. The thread accepts one connection, and try-with-resources closes
        // both sockets when it ends.
        final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try (ServerSocket s = server; Socket client = s.accept()) {
                // One read takes the key exchange request, up to 4 KB. The final read blocks until
                // the SDK hangs up, so the connection stays open and the SDK sees silence rather
                // than a close.
                client.getInputStream().read(new byte[4096]);
                if (keyReply != null) {
                    client.getOutputStream().write(keyReply);
                }
                client.getInputStream().read();
            } catch (IOException e) {
                // the SDK hung up
            }
        }).start();
        return server.getLocalPort();
    }

    @Test
    public void pictureCodeReplyWithoutImageOrData() throws Exception {
        // A uRes of 1 in the gateway's reply must pass through transResultData unchanged into the
        // ack.
        UdbProtoParser.GetPicCodeRep refused = new UdbProtoParser.GetPicCodeRep();
        refused.uRes = 1;
        assertEquals(1, ((GetPicCodeAck) new UdbGetPicReq().transResultData(refused)).uRes);

        // the gateway acks SUCCESS, but what it carries parses to nothing
        UdbGetPicReq req = new UdbGetPicReq() {
            @Override
            public UdbProtoParser.UdbProto parseResultData(UdbProtoParser.TransMsgAck ack) {
                return null;
            }
        };
        req.strSeq = "seq";
        req.uPicCodeType = 1;
        req.strExtraData = "";
        Answer answer = new Answer();
        SocketConnect.INSTANCE.connect(req, answer);
        assertEquals("parse data fail", answer.await().fail);
    }

    /** Two connections at once: the second's large reply grows the size that new buffers start at. */
    @Test
    public void eachConnectionReadsItsWholeReplyWhileAnotherGrowsTheBufferSize() throws Exception {
        // first is built before the other connection reads 200 KB and grows the shared starting
        // size. Its own later 100 KB read must still succeed.
        SocketThread first = new SocketThread(null, null, null);
        assertTrue(new SocketThread(null, null, null).readStream(frame(200 * 1024), false));
        assertTrue(first.readStream(frame(100 * 1024), false));
    }

    private static ByteArrayInputStream frame(int bodySize) {
        // A frame is a 4-byte little-endian body length followed by that many zero bytes. For
        // example, 200·1024 = 204800 gives 204804 bytes beginning 00 20 03 00.
        return new ByteArrayInputStream(ByteBuffer.allocate(4 + bodySize).order(ByteOrder.LITTLE_ENDIAN).putInt(bodySize).array());
    }

    @Test
    public void storedAccountLoginsWithAccessToken() throws Exception {
        String user = newUser();
        long yyuid = UdbGatewayStandIn.addAccount(user, "pw", false);
        // The password login saves the account that ShortcutLogin then finds by yyuid.
        passwordLogin(user, "pw");

        // UdbManager.loginWithYYUidOnly and getJumpToken
        Answer answer = new Answer();
        sdk.ShortcutLogin(yyuid, JUMP_APPIDS, JUMP_SESSIONS, answer);
        LoginAck2 ack = answer.await().login();
        assertEquals(0, ack.resCode);
        assertEquals(1, ack.loginData.jumpTokens.size());

        Answer unknown = new Answer();
        // A yyuid a million above the real one matches no saved account, so the SDK fails with its
        // not-found text.
        sdk.ShortcutLogin(yyuid + 1000000, JUMP_APPIDS, JUMP_SESSIONS, unknown);
        assertEquals("can not fond yyuid", unknown.await().fail);
    }

    @Test
    public void ticketLoginTakesAJumpTokenOnce() throws Exception {
        String user = newUser();
        long yyuid = UdbGatewayStandIn.addAccount(user, "pw", false);
        // The jump token from the password login, as bytes, is the ticket. It is accepted once,
        // and a second use returns code 5.
        byte[] ticket = passwordLogin(user, "pw").loginData.jumpTokens.get(0).token.getBytes();

        Answer answer = new Answer();
        sdk.LoginWithTicket(yyuid, ticket, JUMP_APPIDS, JUMP_SESSIONS, null, answer);
        LoginAck2 ack = answer.await().login();
        assertEquals(0, ack.resCode);
        assertEquals(1, ack.loginData.jumpTokens.size());

        Answer again = new Answer();
        sdk.LoginWithTicket(yyuid, ticket, JUMP_APPIDS, JUMP_SESSIONS, null, again);
        assertEquals(5, again.await().login().resCode);
    }

    @Test
    public void accountInfoLogin() throws Exception {
        String user = newUser();
        UdbGatewayStandIn.addAccount(user, "pw", false);

        Answer answer = new Answer();
        // accountInfo gives the gateway's stored info for the user, which is passed in place of a
        // password.
        sdk.LoginWithAccountInfo(user, UdbGatewayStandIn.accountInfo(user), JUMP_APPIDS, JUMP_SESSIONS, null, answer);
        LoginAck2 ack = answer.await().login();

        assertEquals(0, ack.resCode);
        assertEquals(1, ack.loginData.jumpTokens.size());
    }

    @Test
    public void localTicketExchangeThenOtpLogin() throws Exception {
        String user = newUser();
        long yyuid = UdbGatewayStandIn.addAccount(user, "pw", false);
        passwordLogin(user, "pw");

        Answer exchange = new Answer();
        // The JumpCode returned for APPID carries the otps that LoginWithOTP then uses.
        sdk.ExchangeTicket(yyuid, APPID, exchange);
        JumpCode code = (JumpCode) exchange.await().result;
        assertEquals(APPID, code.tagappid);

        Answer answer = new Answer();
        sdk.LoginWithOTP(yyuid, new OtpCode(code.otps), JUMP_APPIDS, JUMP_SESSIONS, null, answer);
        assertEquals(0, answer.await().login().resCode);
    }

    @Test
    public void savedAccountsListKeptAcrossRestartAndCleared() throws Exception {
        String user = newUser();
        UdbGatewayStandIn.addAccount(user, "pw", false);
        passwordLogin(user, "pw");

        // A second init reads the saved list back as after a restart: the account is there without
        // its password, and no session is logged in.
        sdk.init(RuntimeEnvironment.getApplication());
        List<AccountData> saved = sdk.getSelfLoginList();
        assertEquals(user, saved.get(0).accountName);
        assertEquals(null, saved.get(0).pwd);
        assertFalse(sdk.isLogin());

        // clearDbAccount must remove the account from the saved list.
        sdk.clearDbAccount(user);
        for (AccountData left : sdk.getSelfLoginList()) {
            assertFalse(user.equals(left.accountName));
        }
    }

    /**
     * Returns the first list given to onSuc, read right after the call, so it counts on
     * getOtherLoginList answering at once. If onFail or no callback came, get(0) throws
     * IndexOutOfBoundsException and the test fails.
     */
    private List<AccountData> otherLoginList() {
        final List<List<AccountData>> got = new ArrayList<List<AccountData>>();
        sdk.getOtherLoginList(new IAccountBackListener() {
            @Override
            public void onSuc(List<AccountData> accounts) {
                got.add(accounts);
            }

            @Override
            public void onFail(int code) {
            }
        });
        return got.get(0);
    }

    @Test
    public void otherAppsShareNoAccounts() {
        assertTrue(otherLoginList().isEmpty());
    }

    @Test
    public void otherAppsAccountListedWithoutSecretThenLogsInWithoutPassword() throws Exception {
        String user = newUser();
        long yyuid = UdbGatewayStandIn.addAccount(user, "shared1", false);
        // the other app, signed in with that account, is installed: the host's part
        RequestService.account = user;
        AccountProvider.password = "shared1";
        // Registers AccountProvider under that authority so the SDK's query for other apps'
        // accounts finds the account.
        Robolectric.setupContentProvider(AccountProvider.class, "com.yy.yymeet.udbaccount");
        try {
            List<AccountData> listed = otherLoginList();
            assertEquals(1, listed.size());
            assertEquals(user, listed.get(0).accountName);
            assertEquals(null, listed.get(0).pwd);

            // An empty password still logs in with code 0 and the same yyuid, so the password held
            // by the provider is what the SDK sends.
            LoginAck2 ack = passwordLogin(user, "");
            assertEquals(0, ack.resCode);
            assertEquals(yyuid, ack.yyuid);
        } finally {
            // The static hooks are cleared so later tests see no other app.
            RequestService.account = null;
            AccountProvider.password = null;
        }
    }

    @Test
    public void mobileAndHardwareTokensAndSecurityAnswerAfterPassword() throws Exception {
        String user = newUser();
        UdbGatewayStandIn.addAccount(user, "pw", false);
        // With dynamic tokens and the security answer "blue" added, the password login stops at
        // code 2 and waits for a second step.
        UdbGatewayStandIn.addDynamicTokens(user, "blue");
        assertEquals(2, passwordLogin(user, "pw").resCode);

        Answer wrong = new Answer();
        // A wrong hardware token gives 6; the gateway's mobile token for the user then passes with
        // 0.
        sdk.LoginWithHWToken("wrong", "", wrong);
        assertEquals(6, wrong.await().login().resCode);
        Answer mobile = new Answer();
        sdk.LoginWithMobileToken(UdbGatewayStandIn.token(user, 2), "", mobile);
        assertEquals(0, mobile.await().login().resCode);

        // Answering the security question with "blue", the answer given to addDynamicTokens, also
        // passes.
        DynamicToken.LoginSecq secq = new DynamicToken.LoginSecq();
        secq.answer = "blue";
        Answer answer = new Answer();
        sdk.LoginWithSecQuestion(secq, "", answer);
        assertEquals(0, answer.await().login().resCode);
    }

    /** All SMS in one test: the SDK allows one SMS request a minute per process. */
    @Test
    public void smsCodesForSecondStepAndPhoneRegistration() throws Exception {
        String user = newUser();
        // Unlike the false used elsewhere, true here makes the password login stop at code 2, so
        // an SMS code is needed.
        UdbGatewayStandIn.addAccount(user, "pw", true);
        assertEquals(2, passwordLogin(user, "pw").resCode);

        Answer sms = new Answer();
        sdk.GetSMSCodeByPwd("", sms);
        assertEquals(0, ((SendSmsAck2) sms.await().result).resCode);
        Answer answer = new Answer();
        sdk.LoginWithSMSCode(UdbGatewayStandIn.sms(user), "", answer);
        assertEquals(0, answer.await().login().resCode);

        Answer tooSoon = new Answer();
        // A second SMS request right after the first is refused with the SDK's rate-limit text.
        sdk.GetSMSCodeByPwd("", tooSoon);
        assertEquals("一分钟内只能发送一次", tooSoon.await().fail);

        // The number varies with the clock: nanoTime ending in 4321 gives 13800004321, while a
        // remainder below 1000, such as 42, gives the shorter 138000042.
        String phone = "1380000" + (System.nanoTime() % 10000);
        Answer regSms = new Answer();
        sdk.registerGetSMSCode(phone, regSms);
        assertEquals(0, ((SendSmsCode4RegAck) regSms.await().result).resCode);
        Answer wrongCode = new Answer();
        // A made-up code gives 6 and registers nothing.
        sdk.registerByPhone(phone, "newpw", "000000x", null, wrongCode);
        assertEquals(6, ((Register4PhoneAck) wrongCode.await().result).resCode);
        Answer register = new Answer();
        sdk.registerByPhone(phone, "newpw", UdbGatewayStandIn.sms(phone), null, register);
        Register4PhoneAck registered = (Register4PhoneAck) register.await().result;
        assertEquals(0, registered.resCode);
        // A successful phone registration also signs in, so getAccount is the new phone account.
        assertNotNull(sdk.getAccount());
        assertEquals(phone, sdk.getAccount().accountName);

        // The password set at registration logs in to the same yyuid the registration returned.
        assertEquals(registered.yyuid, passwordLogin(phone, "newpw").yyuid);
    }
}
