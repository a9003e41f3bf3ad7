package com.yy.gamesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.yy.gamesdk.act.YYGGuestConvert;
import com.yy.gamesdk.act.YYGLoginMain;
import com.yy.gamesdk.act.YYGPayWeb;
import com.yy.gamesdk.common.RefreshEventManager.RefreshType;
import com.yy.gamesdk.logic.GameInfoManager;
import com.yy.gamesdk.utils.util;
import com.yy.gamesdk.view.LoginStatusBar;

import java.net.URLDecoder;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.StatsStandIn;
import standin.UdbGatewayStandIn;

/** The calls the game makes on YYGame after init: pay, welcome bar, exit, game server and roles. */
@RunWith(RobolectricTestRunner.class)
public class YYGameJobsTest extends GameSdkTestBase {

    /**
     * With no one logged in, pay must answer with a toast asking the user to log in first and then
     * start the login screen; nextStarted fails the test if YYGLoginMain has not started within 20
     * seconds.
     */
    @Test
    public void payBeforeLoginOpensTheLoginScreen() {
        startGame();
        YYGame.getInstance().pay(game.get(), new PayInfo());
        assertEquals("您尚未登录,请先登录", ShadowToast.getTextOfLatestToast());
        nextStarted(YYGLoginMain.class);
    }

    /**
     * A logged-in guest who calls pay must be sent to the guest-convert screen with its
     * showConvertDialog extra set, not to the pay page.
     */
    @Test
    public void aGuestIsSentToConvertInsteadOfPaying() {
        startGame();
        loginAsGuest();
        YYGame.getInstance().pay(game.get(), new PayInfo());
        Intent convert = nextStarted(YYGGuestConvert.class);
        assertTrue(convert.getBooleanExtra("showConvertDialog", false));
    }

    @Test
    public void anAccountGetsThePayPageWithItsToken() throws Exception {
        startGame();
        loginAsNewAccount("payer1");
        PayInfo info = new PayInfo();
        info.setServerId("s1");
        info.setAmount(6f);
        YYGame.getInstance().pay(game.get(), info);
        String url = nextStarted(YYGPayWeb.class).getStringExtra("pay_url");
        assertTrue(url, url.startsWith("https://gpay.payment.example/wap/index_v2.do?token="));
        // The token must be the first query parameter. For ...?token=abc&gameId=...,
        // indexOf("token=") + 6 points at 'a' and the first '&' ends the slice, giving abc.
        String token = url.substring(url.indexOf("token=") + 6, url.indexOf('&'));
        assertEquals("payer1", UdbGatewayStandIn.jumpTokenOwner(URLDecoder.decode(token, "UTF-8")));
        // setAmount(6f) must show up as amount=6.0, which is how Java prints a float of six.
        assertTrue(url, url.contains("gameId=" + GAME_ID) && url.contains("serverId=s1") && url.contains("amount=6.0"));
    }

    /**
     * Shared setup for the welcome-bar tests: a started game, a logged-in guest and the bar shown.
     * The bar is returned so its mView can be inspected.
     */
    private LoginStatusBar welcomeAGuest() {
        startGame();
        loginAsGuest();
        YYGame.getInstance().showWelcome(game.get());
        return YYGame.getInstance().getLoginBar();
    }

    @Test
    public void theWelcomeBarGreetsTheGuestAndHides() {
        LoginStatusBar bar = welcomeAGuest();
        View shown = ReflectionHelpers.getField(bar, "mView");
        String text = ((TextView) shown.findViewById(util.getViewID("loginBarText"))).getText().toString();
        // The text must be the guest prefix, the nickname digits and the welcome-back phrase, with
        // nothing else around them.
        assertTrue(text, text.matches("游客Guest\\d+，欢迎回来"));
        YYGame.getInstance().hideWelcome();
        assertEquals(null, ReflectionHelpers.getField(bar, "mView"));
    }

    @Test
    public void theWelcomeBarFadesAgainAfterAPause() {
        LoginStatusBar bar = welcomeAGuest();
        // The looper clock moves in steps: one second shown, a pause, one second paused, then a
        // resume. The view must be back right after the resume and gone four seconds later.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        bar.hideLoginStatusBarOnPause();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        bar.showLoginStatusBarOnResume(game.get());
        assertNotNull(ReflectionHelpers.getField(bar, "mView"));
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertNull(ReflectionHelpers.getField(bar, "mView"));
    }

    @Test
    public void theWelcomeBarSwitchesAccount() {
        LoginStatusBar bar = welcomeAGuest();
        View shown = ReflectionHelpers.getField(bar, "mView");
        // The switch-account button must hide the bar, send YY_LOGOUT_SUCCESS and clear the login
        // flag before the login screen starts.
        shown.findViewById(util.getViewID("loginShiftBtn")).performClick();
        assertNull(ReflectionHelpers.getField(bar, "mView"));
        assertTrue(events.contains(RefreshType.YY_LOGOUT_SUCCESS));
        assertFalse(GameInfoManager.getInstance().getAppInfo().isLogin());
        nextStarted(YYGLoginMain.class);
    }

    @Test
    public void exitFlushesTheReportsThenTellsTheGame() throws Exception {
        StatsStandIn.start();
        StatsStandIn.clear();
        startGame();
        YYGame.getInstance().exitGame(game.get());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        clickInDialog("positiveButton");
        StandInRun.until(() -> events.contains(RefreshType.YY_EXIT_GAME));
        assertFalse(StatsStandIn.received().isEmpty());
        assertTrue(game.get().isFinishing());
    }

    @Test
    public void theGameServerAndRolesAreReported() {
        startGame();
        loginAsGuest();
        YYGame.getInstance().enterGameServer("s9", "r1", "hero");
        // The test waits for the zone to become "1", because that is the value each later role
        // report must carry as gse.
        StandInRun.until(() -> "1".equals(GameInfoManager.getInstance().getAppInfo().getGameZone()));
        YYGame.getInstance().OnCreateNewRole("hero");
        YYGame.getInstance().OnRoleLevelChanged("hero", 5);
        // One report is expected for each role call. Their json_data fields are joined, so the
        // checks below pass whichever report arrived first.
        StandInRun.until(() -> server.roleReports().size() == 2);
        String data = "";
        for (Map<String, String> report : server.roleReports()) {
            assertEquals("1", report.get("gse"));
            data += report.get("json_data");
        }
        assertTrue(data, data.contains("\"game_event\":\"new_role\"") && data.contains("\"role_level\":\"5\""));
    }
}
