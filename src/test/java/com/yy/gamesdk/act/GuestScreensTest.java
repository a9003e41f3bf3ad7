/*
 * Tests the guest screens directly. YYGGuestRetrieve brings back a guest from its id and retrieve
 * code, YYGGuestConvert turns a logged-in guest into a sign-in account through its web page, and
 * YYGDialogActivity shows the guest prompt. Screens are built with the base class's open, filled
 * through view id names, and checked on UserManagerImp, the stored preferences, toasts and the
 * activities that follow. The web page's part is played by calling its JavaScript interface
 * through the WebView shadow.
 */
package com.yy.gamesdk.act;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.yy.gamesdk.GameSdkTestBase;
import com.yy.gamesdk.StandInRun;
import com.yy.gamesdk.data.GuestInfo;
import com.yy.gamesdk.logic.SdkServerProxyImp;
import com.yy.gamesdk.logic.UserManagerImp;
import com.yy.gamesdk.utils.util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.json.JSONObject;

import standin.UdbGatewayStandIn;

@RunWith(RobolectricTestRunner.class)
public class GuestScreensTest extends GameSdkTestBase {

	/**
	 * Opens a fresh retrieve screen, fills both fields and presses commit. The screen is returned
	 * so the caller can wait for it to finish or read its error text.
	 */
	private YYGGuestRetrieve retrieve(String guestId, String code) {
		YYGGuestRetrieve screen = open(YYGGuestRetrieve.class, new Intent(app, YYGGuestRetrieve.class));
		((EditText) view(screen, "guest_id")).setText(guestId);
		((EditText) view(screen, "retrieve_code")).setText(code);
		view(screen, "commit_btn").performClick();
		return screen;
	}

	@Test
	public void retrieveGetsTheGuestBackAndLogsItInNextTime() {
		startGame();
		final GuestInfo[] created = new GuestInfo[1];
		// The guest is created through the server proxy, not the login screen, so no one is logged
		// in. The one-element array lets the callback, which runs on a later looper turn, pass the
		// guest out of the lambda.
		SdkServerProxyImp.getInstance().guestCreate(GAME_ID, util.getMid(), (code, msg, guest) -> created[0] = guest);
		StandInRun.until(() -> created[0] != null);
		// AUTO_LOGIN_FLAG is cleared first, so the check at the end shows that retrieve set it.
		util.saveBoolean("AUTO_LOGIN_FLAG", false);

		YYGGuestRetrieve screen = retrieve(created[0].userId, created[0].retCode);
		// A successful retrieve must finish the screen, start the login screen and make the
		// retrieved guest the last user.
		StandInRun.until(() -> screen.isFinishing());
		nextStarted(YYGLoginMain.class);
		assertEquals(created[0].userId, UserManagerImp.getInstance().getLastUserInfo().userId);
		assertTrue(util.getBoolean("AUTO_LOGIN_FLAG"));
	}

	@Test
	public void retrieveRefusesEmptyFieldsAndAWrongCode() {
		startGame();
		YYGGuestRetrieve screen = retrieve("", "");
		// Empty fields are refused on the screen with a toast, and the guest id is checked first.
		// With both fields empty only the guest-id prompt appears; with an id but no code, the
		// retrieve-code prompt appears.
		assertEquals("请输入游客ID", ShadowToast.getTextOfLatestToast());
		screen = retrieve("50000001", "");
		assertEquals("请输入恢复码", ShadowToast.getTextOfLatestToast());
		// With both fields filled the request is sent, and the refusal of the wrong code must show
		// up in error_info_tv with the system-error prefix.
		final YYGGuestRetrieve wrong = retrieve("50000001", "nocode");
		TextView error = (TextView) view(wrong, "error_info_tv");
		StandInRun.until(() -> error.getText().length() > 0);
		assertTrue(error.getText().toString().startsWith("系统错误:"));
	}

	@Test
	public void convertRegistersTheGuestAndReturnsThePassport() throws Exception {
		startGame();
		loginAsGuest();
		GuestInfo guest = (GuestInfo) UserManagerImp.getInstance().getLastUserInfo();
		YYGGuestConvert screen = open(YYGGuestConvert.class, new Intent(app, YYGGuestConvert.class));
		ShadowWebView page = shadowOf((WebView) view(screen, "webview"));
		String url = page.getLastLoadedUrl();
		// The convert page URL must start with the convert host, the game id as appid and the
		// guest's id as id1, and it must also carry action 5 and a signature.
		assertTrue(url, url.startsWith(YYGGuestConvert.CONVERTHOST + "?appid=" + GAME_ID + "&id1=" + guest.userId));
		assertTrue(url, url.contains("&action=5&sig="));
		// After the handover the screen must finish with the account name as the PASSPORT result,
		// and the stored guest must be gone.
		handOverAccount(page, "formal1");
		StandInRun.until(() -> screen.isFinishing());
		assertEquals("formal1", shadowOf(screen).getResultIntent().getStringExtra("PASSPORT"));
		assertEquals(null, UserManagerImp.getInstance().getGuestInfo());
	}

	/** What the registration page does once it has made the account: hands it over. */
	private static void handOverAccount(ShadowWebView page, String name) throws Exception {
		UdbGatewayStandIn.addAccount(name, "secret1", false);
		JSONObject account = new JSONObject().put("acctInfo", UdbGatewayStandIn.accountInfo(name))
				.put("passport", name).put("id4", "");
		// The interface object's class is not named here, so sendCommand is found and called by
		// reflection.
		Object external = page.getJavascriptInterface("external");
		external.getClass().getMethod("sendCommand", String.class, String.class).invoke(external, "gamecenter", account.toString());
	}

	@Test
	public void aConversionTheServerRefusesKeepsTheGuest() throws Exception {
		startGame();
		loginAsGuest();
		GuestInfo guest = (GuestInfo) UserManagerImp.getInstance().getLastUserInfo();
		// registration data whose signature the server does not accept
		util.saveString("GUEST_REG_JSON", new JSONObject(util.getString("GUEST_REG_JSON")).put("stat", "1").toString());
		YYGGuestConvert screen = open(YYGGuestConvert.class, new Intent(app, YYGGuestConvert.class));
		handOverAccount(shadowOf((WebView) view(screen, "webview")), "formal2");
		// The wait ends on either outcome, finishing or a toast that begins with the
		// conversion-failed text. String.valueOf turns a missing toast into "null" instead of
		// throwing inside the condition.
		StandInRun.until(() -> screen.isFinishing() || String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("转正失败"));
		assertFalse(screen.isFinishing());
		// The refused conversion must leave the screen open and the same guest stored.
		assertEquals(guest.userId, UserManagerImp.getInstance().getGuestInfo().userId);
	}

	@Test
	public void theGuestPromptOpensConvert() {
		startGame();
		loginAsGuest();
		YYGDialogActivity prompt = open(YYGDialogActivity.class, new Intent(app, YYGDialogActivity.class));
		// The prompt's positive button must start the convert screen and close the prompt.
		view(prompt, "positiveButton").performClick();
		nextStarted(YYGGuestConvert.class);
		assertTrue(prompt.isFinishing());
	}
}
