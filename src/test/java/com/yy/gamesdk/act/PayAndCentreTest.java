/*
 * Opens each screen either straight from an intent or from the activity the SDK starts. The test
 * then acts on it the way a user or its web page would, by clicking views found by id name or by
 * calling the Java objects a WebView exposes to page script. Results are read from the events the
 * base class collects, from whether the screen finishes, and from the URLs and intents the screens
 * produce. Each test starts the game first, so the SDK is initialised before any screen opens.
 */
package com.yy.gamesdk.act;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.yy.gamesdk.GameSdkTestBase;
import com.yy.gamesdk.StandInRun;
import com.yy.gamesdk.YYGame;
import com.yy.gamesdk.common.RefreshEventManager.RefreshType;
import com.yy.gamesdk.data.GuestInfo;
import com.yy.gamesdk.logic.UserManagerImp;
import com.yy.gamesdk.utils.util;
import com.yy.gamesdk.view.FloatMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.UdbGatewayStandIn;

/**
 * The pay page, the personal centre and the float menu, through their own buttons and page objects.
 */
@RunWith(RobolectricTestRunner.class)
public class PayAndCentreTest extends GameSdkTestBase {

	/**
	 * Starts the game, then opens the pay page with a fixed pay_url that the page must load
	 * unchanged.
	 */
	private YYGPayWeb openPayPage() {
		startGame();
		return open(YYGPayWeb.class, new Intent(app, YYGPayWeb.class).putExtra("pay_url", "https://gpay.payment.example/wap/index_v2.do?token=t"));
	}

	/**
	 * Calls a method on the JavaScript interface registered under the given name, as page script
	 * would. The types must match the Java signature exactly, for example int.class for
	 * onPayResult, or getMethod throws NoSuchMethodException.
	 */
	private static Object call(WebView web, String object, String method, Class<?>[] types, Object... args) throws Exception {
		Object target = shadowOf(web).getJavascriptInterface(object);
		java.lang.reflect.Method m = target.getClass().getMethod(method, types);
		// setAccessible lets the call go through even when the interface's class is not public.
		m.setAccessible(true);
		return m.invoke(target, args);
	}

	@Test
	public void thePagePaidThenClosedTellsTheGamePaid() throws Exception {
		YYGPayWeb page = openPayPage();
		WebView web = (WebView) view(page, "webview");
		assertEquals("https://gpay.payment.example/wap/index_v2.do?token=t", shadowOf(web).getLastLoadedUrl());
		// Result code 0 followed by closePage must finish the page and send YY_PAY_SUCCESS to the
		// game.
		call(web, "gamecenter", "onPayResult", new Class<?>[] {int.class}, 0);
		call(web, "gamecenter", "closePage", new Class<?>[0]);
		StandInRun.until(() -> events.contains(RefreshType.YY_PAY_SUCCESS));
		assertTrue(page.isFinishing());
	}

	@Test
	public void alipayUnpaidTellsTheGameCancelled() throws Exception {
		YYGPayWeb page = openPayPage();
		// Calling the Alipay interface's pay with an order string must end with YY_PAY_CANCEL, the
		// unpaid case, and the page finishing.
		call((WebView) view(page, "webview"), "gamecenter_ali", "pay", new Class<?>[] {String.class, String.class}, "ali", "order=1");
		StandInRun.until(() -> events.contains(RefreshType.YY_PAY_CANCEL));
		assertTrue(page.isFinishing());
	}

	@Test
	public void theCentreShowsTheGuestAndOpensItsPages() {
		startGame();
		loginAsGuest();
		YYGame.getInstance().openPersonalSetting(game.get());
		YYPersonalCenterActivity centre = open(YYPersonalCenterActivity.class, nextStarted(YYPersonalCenterActivity.class));
		GuestInfo guest = (GuestInfo) UserManagerImp.getInstance().getLastUserInfo();
		// The centre must show the guest's nickname. Its rows are then clicked in turn, and each
		// click waits for the activity or event it causes.
		assertEquals(guest.nickName, ((TextView) view(centre, "username_tv")).getText().toString());
		view(centre, "msg_layout").performClick();
		YYGMessageActivity messages = open(YYGMessageActivity.class, nextStarted(YYGMessageActivity.class));
		assertEquals("我的消息", ((TextView) view(messages, "header_title")).getText().toString());
		view(centre, "guest_convert").performClick();
		nextStarted(YYGGuestConvert.class);
		// Logging out from the centre must send YY_LOGOUT_SUCCESS and close the centre.
		view(centre, "logout_tv").performClick();
		StandInRun.until(() -> events.contains(RefreshType.YY_LOGOUT_SUCCESS));
		assertTrue(centre.isFinishing());
	}

	@Test
	public void theCentreOpensTheSecurityPageWithATicket() {
		startGame();
		loginAsNewAccount("owner1");
		YYPersonalCenterActivity centre = open(YYPersonalCenterActivity.class, new Intent(app, YYPersonalCenterActivity.class));
		view(centre, "editpwd_tv").performClick();
		Intent intent = nextStarted(YYGPageWebActivity.class);
		YYGPageWebActivity page = open(YYGPageWebActivity.class, intent);
		String url = shadowOf((WebView) view(page, "webview_content")).getLastLoadedUrl();
		// The ticket must sit between "&ticket=" and "&busiUrl". For ...&ticket=T1&busiUrl=...,
		// indexOf + 8 starts at T, giving T1, which the gateway must map back to owner1.
		String ticket = url.substring(url.indexOf("&ticket=") + 8, url.indexOf("&busiUrl"));
		assertEquals("owner1", UdbGatewayStandIn.jumpTokenOwner(ticket));
		// The header must show the security-centre title.
		assertEquals("安全中心", ((TextView) view(page, "header_title")).getText().toString());
	}

	@Test
	public void theFloatMenuOpensItsFiveEntries() throws Exception {
		startGame();
		loginAsNewAccount("floater");
		// the help page carries the server unpadded
		com.yy.gamesdk.logic.GameInfoManager.getInstance().getAppInfo().setGameZone("7");
		FloatMenu menu = YYGame.getInstance().getFloatMenu();
		assertTrue(menu.isShown());
		// Clicking the logo must open the popup that holds the five entries.
		menu.getLogoView().performClick();
		assertTrue(menu.pop.isShowing());
		// Each row gives the entry's view id name, the activity it must start, and text that the
		// decoded url extra must contain, or null where no url is checked. The help row expects
		// zone 7 as serverId=7 between ampersands.
		String[][] entries = {{"account", YYPersonalCenterActivity.class.getName(), null},
				{"libao", YYGPageWebActivity.class.getName(), "menu=gift"}, {"huodong", YYGPageWebActivity.class.getName(), "menu=act"},
				{"gonglv", YYGPageWebActivity.class.getName(), "menu=stra"}, {"help", YYGPageWebActivity.class.getName(), "&serverId=7&"}};
		for (String[] entry : entries) {
			menu.containerView.findViewById(util.getViewID(entry[0])).performClick();
			// The next started activity is read right after each click without idling the looper,
			// so each entry must start its activity during the click itself; otherwise intent is
			// null.
			Intent intent = shadowOf(app).getNextStartedActivity();
			assertEquals(entry[1], intent.getComponent().getClassName());
			if (entry[2] != null) {
				String url = java.net.URLDecoder.decode(intent.getStringExtra("url"), "UTF-8");
				assertTrue(url, url.contains(entry[2]));
			}
		}
		// hideFloatMenu must take the menu off the screen.
		YYGame.getInstance().hideFloatMenu(game.get());
		assertFalse(menu.isShown());
	}

	@Test
	public void aGuestIsAskedToCompleteInsteadOfGifts() {
		startGame();
		loginAsGuest();
		// For a guest, openGift must start the prompt dialog instead of a gift page, and the
		// prompt's negative button must close it.
		YYGame.getInstance().getFloatMenu().openGift();
		YYGDialogActivity prompt = open(YYGDialogActivity.class, nextStarted(YYGDialogActivity.class));
		view(prompt, "negativeButton").performClick();
		assertTrue(prompt.isFinishing());
	}
}
