/*
 * Drives the login activity under Robolectric through its account, guest, remembered-account,
 * token and link paths. Each case is judged by the toast it shows, by the RefreshType values in
 * the events and eventData lists from the base class, and by whether the activity finishes. Every
 * test starts the game, either directly or through openLogin, and then asks YYGame to log in,
 * which starts YYGLoginMain. The open call then brings up that started intent. Accounts are seeded
 * in UdbGatewayStandIn before the click, and StandInRun.until polls until the asynchronous answer
 * arrives.
 */
package com.yy.gamesdk.act;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.webkit.WebView;
import android.widget.EditText;

import com.yy.gamesdk.GameSdkTestBase;
import com.yy.gamesdk.StandInRun;
import com.yy.gamesdk.LoginInfo;
import com.yy.gamesdk.YYGame;
import com.yy.gamesdk.common.Const;
import com.yy.gamesdk.common.RefreshEventManager.RefreshType;
import com.yy.gamesdk.data.GuestInfo;
import com.yy.gamesdk.logic.UserManagerImp;
import com.yy.gamesdk.utils.util;
import com.yy.yymeet.external.RequestBinder;
import com.yy.yymeet.external.RequestCallBack;
import com.yy.yymeet.external.RequestService;
import com.yy.yymeet.external.RequestTokenHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import standin.ThirdLoginStandIn;
import standin.UdbGatewayStandIn;

@RunWith(RobolectricTestRunner.class)
public class YYGLoginMainTest extends GameSdkTestBase {

	/**
	 * Const.isWeihui and RequestService.account are static and are set by the token tests.
	 * Clearing them here means a later test neither starts on the token path nor finds an account
	 * already answered.
	 */
	@After
	public void weihuiOff() {
		Const.isWeihui = false;
		RequestService.account = null;
	}

	/**
	 * This is the shared entry for tests that need the screen at once, with nothing seeded
	 * beforehand.
	 */
	private YYGLoginMain openLogin() {
		startGame();
		YYGame.getInstance().login(game.get());
		return open(YYGLoginMain.class, nextStarted(YYGLoginMain.class));
	}

	@Test
	public void emptyAccountOrPasswordIsRefused() {
		YYGLoginMain login = openLogin();
		// With both fields empty the account check refuses first; the password check is reached
		// only once a name is typed.
		view(login, "account_login_btn").performClick();
		assertEquals("账号不能为空", ShadowToast.getTextOfLatestToast());
		((EditText) view(login, "tv_user_name")).setText("player1");
		view(login, "account_login_btn").performClick();
		assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast());
		// Neither refused click may reach the login call that would raise YY_LOGIN_SUCCESS.
		assertFalse(events.contains(RefreshType.YY_LOGIN_SUCCESS));
	}

	@Test
	public void accountAndPasswordLogIn() {
		startGame();
		UdbGatewayStandIn.addAccount("player1", "secret1", false);
		YYGLoginMain login = loginWithAccount("player1", "secret1");
		// Login answers asynchronously, so the test polls until the success event lands before
		// reading its data.
		StandInRun.until(() -> events.contains(RefreshType.YY_LOGIN_SUCCESS));
		// eventData is read at the same index as the event in events, so the two lists are used as
		// parallel lists.
		LoginInfo info = (LoginInfo) eventData.get(events.indexOf(RefreshType.YY_LOGIN_SUCCESS));
		assertEquals("player1", info.getUsername());
		assertTrue(login.isFinishing());
	}

	@Test
	public void aWrongPasswordIsRefused() {
		startGame();
		UdbGatewayStandIn.addAccount("player2", "secret2", false);
		YYGLoginMain login = loginWithAccount("player2", "wrong");
		// The wait matches only the login prefix of the toast, so any wording of the refusal ends
		// it.
		StandInRun.until(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith("登录"));
		assertFalse(events.contains(RefreshType.YY_LOGIN_SUCCESS));
		// A refused login leaves the activity running.
		assertFalse(login.isFinishing());
	}

	@Test
	public void theRememberedAccountLogsInWithoutItsPassword() {
		startGame();
		loginAsNewAccount("player3");
		// With AUTO_LOGIN_FLAG off, the second login waits on a prefilled screen for a click,
		// unlike the guest case below where the screen finishes by itself.
		util.saveBoolean("AUTO_LOGIN_FLAG", false);
		// The first login's events are cleared so the wait below ends on the second success, not
		// the first.
		events.clear();
		YYGame.getInstance().login(game.get());
		YYGLoginMain login = open(YYGLoginMain.class, nextStarted(YYGLoginMain.class));
		assertEquals("player3", ((EditText) view(login, "tv_user_name")).getText().toString());
		// The password box holds the fixed marker @yylogin@ instead of a password, and clicking
		// with it logs in the remembered account.
		assertEquals("@yylogin@", ((EditText) view(login, "password_edit")).getText().toString());
		view(login, "account_login_btn").performClick();
		StandInRun.until(() -> events.contains(RefreshType.YY_LOGIN_SUCCESS));
	}

	@Test
	public void theSavedAccountsDropdownDeletes() {
		startGame();
		loginAsNewAccount("player4");
		util.saveBoolean("AUTO_LOGIN_FLAG", false);
		YYGame.getInstance().login(game.get());
		YYGLoginMain login = open(YYGLoginMain.class, nextStarted(YYGLoginMain.class));
		// loginAsNewAccount leaves exactly one saved user for the dropdown's forget item to
		// remove.
		assertEquals(1, UserManagerImp.getInstance().getUsers().size());
		view(login, "img_list_icon").performClick();
		// The dropdown is a PopupWindow, read back through the application shadow's latest popup.
		android.view.View list = shadowOf(app).getLatestPopupWindow().getContentView();
		list.findViewById(util.getViewID("img_pop_list_item_forget")).performClick();
		assertEquals(0, UserManagerImp.getInstance().getUsers().size());
		// Removing the last entry also dismisses the popup.
		assertFalse(shadowOf(app).getLatestPopupWindow().isShowing());
	}

	@Test
	public void guestQuickStartLogsIn() {
		startGame();
		YYGLoginMain login = loginAsGuest();
		LoginInfo info = (LoginInfo) eventData.get(events.indexOf(RefreshType.YY_LOGIN_SUCCESS));
		// A guest login is stored as GuestInfo, and its userId is what the event reports as the
		// account.
		GuestInfo guest = (GuestInfo) UserManagerImp.getInstance().getLastUserInfo();
		assertEquals(guest.userId, info.getAccount());
		assertTrue(login.isFinishing());
		assertTrue(YYGame.getInstance().getFloatMenu().isShown());
	}

	@Test
	public void theNextStartLogsInWithoutTheScreen() {
		startGame();
		loginAsGuest();
		// The guest login's events are cleared so the wait below sees only the second login.
		events.clear();
		YYGame.getInstance().login(game.get());
		// A saved guest makes this second screen log in and finish on its own, with no click.
		YYGLoginMain again = open(YYGLoginMain.class, nextStarted(YYGLoginMain.class));
		StandInRun.until(() -> events.contains(RefreshType.YY_LOGIN_SUCCESS));
		assertTrue(again.isFinishing());
	}

	@Test
	public void autoLoginWithNoStoredUserShowsTheScreen() {
		startGame();
		// Auto login is on but nothing is stored, so the screen still shows the account button.
		util.saveBoolean("AUTO_LOGIN_FLAG", true);
		YYGame.getInstance().login(game.get());
		YYGLoginMain login = open(YYGLoginMain.class, nextStarted(YYGLoginMain.class));
		assertTrue(view(login, "account_login_btn").isShown());
	}

	@Test
	public void closingTheScreenCancelsTheLogin() {
		openLogin();
		// A second YYGLoginMain is built and driven through its lifecycle; destroying it must
		// leave YY_LOGIN_CANCEL as the latest event.
		ActivityController<YYGLoginMain> login = Robolectric.buildActivity(YYGLoginMain.class).setup();
		login.pause().stop().destroy();
		assertEquals(RefreshType.YY_LOGIN_CANCEL, events.get(events.size() - 1));
	}

	@Test
	public void linksOpenRegisterAndForgottenPassword() throws Exception {
		YYGLoginMain login = openLogin();
		view(login, "register_text").performClick();
		YYRegisterActivity register = open(YYRegisterActivity.class, nextStarted(YYRegisterActivity.class));
		ShadowWebView page = shadowOf((WebView) view(register, "webview"));
		// Only the prefix is checked, so query parameters appended to the register page do not
		// affect the test.
		assertTrue(page.getLastLoadedUrl().startsWith("https://register.example/reg/wap/reg4Wap.do"));
		view(login, "fogertpassword_text").performClick();
		YYForgetPasswordActivity forget = open(YYForgetPasswordActivity.class, nextStarted(YYForgetPasswordActivity.class));
		page = shadowOf((WebView) view(forget, "webview"));
		assertEquals("https://account.example/p/pwd/fgt/m/index.do", page.getLastLoadedUrl());
		// the page closes the screen through its "external" object
		Object external = page.getJavascriptInterface("external");
		// The JavaScript object is reached by reflection, as the page would call it, with the
		// gamecenter command and an empty JSON body.
		external.getClass().getMethod("sendCommand", String.class, String.class).invoke(external, "gamecenter", "{}");
		assertTrue(forget.isFinishing());
	}

	@Test
	public void tokenLoginAsksTheOtherApp() throws Exception {
		// isWeihui puts the screen on the token button path, and the teardown turns it off again.
		Const.isWeihui = true;
		ThirdLoginStandIn.start();
		YYGLoginMain login = openLogin();
		// the other app is signed in with no account: the server refuses its token
		view(login, "account_wh_btn").performClick();
		// The test waits for the exact account-info failure toast before seeding the account, so
		// the second click is a fresh request.
		StandInRun.until(() -> "获取accountinfo失败".equals(ShadowToast.getTextOfLatestToast()));
		UdbGatewayStandIn.addAccount("player5", "secret5", false);
		// Setting RequestService.account makes the next token carry player5, who was just added to
		// the gateway.
		RequestService.account = "player5";
		view(login, "account_wh_btn").performClick();
		StandInRun.until(() -> events.contains(RefreshType.YY_LOGIN_SUCCESS));
		LoginInfo info = (LoginInfo) eventData.get(events.indexOf(RefreshType.YY_LOGIN_SUCCESS));
		assertEquals("player5", info.getUsername());
		assertTrue(login.isFinishing());
	}

	@Test
	public void otherAppDyingBeforeItAnswersIsABindError() throws Exception {
		Const.isWeihui = true;
		// The shadow matches bindService by this component name and hands back the stub below in
		// place of a running service.
		ComponentName service = new ComponentName("com.yy.yymeet", "com.yy.yymeet.external.RequestService");
		// the other app takes the request, then dies before it answers
		shadowOf(app).setComponentNameAndServiceForBindService(service, new RequestBinder.Stub() {
			// requestToken keeps the callback and never calls it, so the login stays pending until
			// the disconnect below.
			@Override
			public void requestToken(RequestCallBack rcb) {
			}
		});
		YYGLoginMain login = openLogin();
		view(login, "account_wh_btn").performClick();
		// The test waits until the helper holds a binder, so the disconnect below hits a request
		// that is in flight.
		StandInRun.until(() -> ReflectionHelpers.getField(RequestTokenHelper.getInstance(), "mRequestBinder") != null);
		((ServiceConnection) ReflectionHelpers.getField(RequestTokenHelper.getInstance(), "mServiceConnection"))
				.onServiceDisconnected(service);
		// Calling onServiceDisconnected by hand on the helper's private connection must surface
		// the bind-error toast.
		StandInRun.until(() -> "绑定错误，可能由于没有安装微会，或者微会版本过低导致".equals(ShadowToast.getTextOfLatestToast()));
	}
}
