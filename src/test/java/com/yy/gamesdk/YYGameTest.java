package com.yy.gamesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.yy.android.udbopensdk.OpenUdbSdk;
import com.yy.android.udbopensdk.entity.AccountData;
import com.yy.gamesdk.common.RefreshEventManager.RefreshType;
import com.yy.gamesdk.logic.GameInfoManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;

import standin.HttpStandIn;

@RunWith(RobolectricTestRunner.class)
public class YYGameTest extends GameSdkTestBase {

    @Test
    public void initFetchesTheGameDetailAndSucceeds() {
        startGame();
        assertEquals(RefreshType.YY_INIT_SUCCESS, events.get(0));
        assertEquals("VoiceGame", GameInfoManager.getInstance().getAppInfo().getGameName());
    }

    @Test
    public void theSdkReceiversTakeOnlyTheAppsOwnBroadcasts() {
        startGame();
        loginAsGuest(); // logged in, so the float menu is up with its exit receiver
        List<String> registered = new ArrayList<String>();
        for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers()) {
            // A filter with no actions maps to an empty string, so it fails both checks below and
            // is left out.
            String action = receiver.intentFilter.countActions() == 0 ? "" : receiver.intentFilter.getAction(0);
            if (action.startsWith("com.duowan.mobile.gamesdk.action.") || action.equals("com.yy.gamesdk.exit")) {
                // " exported" is appended unless the receiver was registered with
                // RECEIVER_NOT_EXPORTED. The expected list has no such suffix, so it asserts that
                // all three receivers are not exported.
                registered.add(action + ((receiver.flags & Context.RECEIVER_NOT_EXPORTED) != 0 ? "" : " exported"));
            }
        }
        // Sorting makes the comparison independent of the order in which the receivers were
        // registered.
        Collections.sort(registered);
        assertEquals(Arrays.asList("com.duowan.mobile.gamesdk.action.login.response",
                "com.duowan.mobile.gamesdk.action.server.changed", "com.yy.gamesdk.exit"), registered);
        // the app's own broadcast still arrives, sent as GameInfoManager sends it on a new game server
        app.sendBroadcast(new Intent("com.duowan.mobile.gamesdk.action.server.changed"));
        // The receiver's log line under the Report tag is the proof that the broadcast was
        // delivered to it.
        StandInRun.until(() -> ShadowLog.getLogsForTag("Report").stream()
                .anyMatch(log -> log.msg.equals("captureServerChangedNotify receiver called!")));
    }

    @Test
    public void anEmptyGameDetailFailsInit() {
        // The SDK server route answers 200 with a response length of -1, meaning no body, so init
        // receives an empty game detail.
        HttpStandIn.route("sdkserver.vendor.example", exchange -> {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        startGame();
        // After the failed init, login must not try to log in; it must answer YY_NO_INIT as the
        // second event.
        assertEquals(RefreshType.YY_INIT_FAILED, events.get(0));
        // not initialised: login answers YY_NO_INIT
        YYGame.getInstance().login(game.get());
        assertEquals(RefreshType.YY_NO_INIT, events.get(1));
    }

    @Test
    public void beforeInitPayLoginAndLogoutAnswerNoInit() {
        // A plain Activity is used instead of AppActivity, so nothing ever initialises the SDK.
        Activity activity = Robolectric.setupActivity(Activity.class);
        YYGame.getInstance().pay(activity, new PayInfo());
        YYGame.getInstance().login(activity);
        YYGame.getInstance().logout(activity);
        // The test waits for exactly three events, one for each call, and all three must be
        // YY_NO_INIT.
        StandInRun.until(() -> events.size() == 3);
        for (RefreshType type : events) {
            assertEquals(RefreshType.YY_NO_INIT, type);
        }
    }

    @Test
    public void logoutClearsTheStoredAccountAndTheAutoLogin() {
        startGame();
        loginAsNewAccount("leaver");
        assertTrue(GameInfoManager.getInstance().getAppInfo().isLogin());
        // Logout must clear the login flag, the stored AUTO_LOGIN_FLAG and the account's entry in
        // the UDB SDK's self-login list.
        YYGame.getInstance().logout(game.get());
        StandInRun.until(() -> events.contains(RefreshType.YY_LOGOUT_SUCCESS));
        assertFalse(GameInfoManager.getInstance().getAppInfo().isLogin());
        assertFalse(com.yy.gamesdk.utils.util.getBoolean("AUTO_LOGIN_FLAG"));
        for (AccountData account : OpenUdbSdk.INSTANCE.getSelfLoginList()) {
            assertFalse(account.accountName, "leaver".equals(account.accountName));
        }
    }
}
