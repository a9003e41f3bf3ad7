/*
 * Runs the account login that UdbManager performs for the login screen against UdbGatewayStandIn.
 * It covers the picture-code dialog that appears after failed attempts and the one raised by
 * YYJumpTokenListener. Setup starts the gateway, initialises OpenUdbSdk and GameInfoManager with
 * app id 7001, and registers an account with a unique name before any login. The login helper
 * waits on StandInRun.until and runs a callback on each poll, so a test can answer a dialog that
 * appears mid-login.
 */
package com.yy.gamesdk.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import com.yy.android.udbopensdk.OpenUdbSdk;
import com.yy.android.udbopensdk.entity.LoginAck2;
import com.yy.gamesdk.AppInfo;
import com.yy.gamesdk.StandInRun;
import com.yy.gamesdk.data.SdkResponse;
import com.yy.gamesdk.data.YYUserInfo;
import com.yy.gamesdk.utils.util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.UdbGatewayStandIn;

@RunWith(RobolectricTestRunner.class)
public class YYLoginListenerTest {

	private String user;
	private long yyuid;

	@Before
	public void setUp() throws Exception {
		StandInRun.start();
		UdbGatewayStandIn.start(0);
		OpenUdbSdk.INSTANCE.init(RuntimeEnvironment.getApplication());
		AppInfo info = new AppInfo();
		info.setAppId("7001");
		GameInfoManager.getInstance().init(info);
		user = "player" + System.nanoTime();
		// addAccount returns the new account's yyuid, which assertLoggedIn checks against the
		// stored user.
		yyuid = UdbGatewayStandIn.addAccount(user, "secret1", false);
	}

	/**
	 * Logs in through UdbManager as the login screen does; gives the code and Bundle the screen
	 * gets.
	 */
	private static Object[] login(Context context, String user, String pwd, Runnable whileWaiting) {
		// Slot 0 takes the code and slot 1 the Bundle; the wait ends on the Bundle, so an answer
		// with a null Bundle keeps it waiting.
		final Object[] result = new Object[2];
		UdbManager.getInstance().login(context, user, pwd, new YYLoginListener.UdbListener() {
			@Override
			public void onResult(int code, Bundle data) {
				result[0] = code;
				result[1] = data;
			}
		});
		// whileWaiting runs on every poll, before the check, so it can act on a dialog shown while
		// the request is pending.
		StandInRun.until(() -> {
			whileWaiting.run();
			return result[1] != null;
		});
		return result;
	}

	private void assertLoggedIn(Object[] result) {
		// Code 1 is taken as success. The Bundle's sdkresponse must carry a sid, and the last
		// stored user must be this account by yyuid and passport.
		assertEquals(1, result[0]);
		SdkResponse response = (SdkResponse) ((Bundle) result[1]).getSerializable("sdkresponse");
		assertFalse(response.sid.isEmpty());
		YYUserInfo saved = (YYUserInfo) UserManagerImp.getInstance().getLastUserInfo();
		assertEquals(yyuid, saved.yyuid);
		assertEquals(user, saved.passport);
	}

	@Test
	public void aPictureCodeAskedForIsTypedInTheDialog() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Two wrong passwords each answer 3, and the following correct login is expected to meet
		// the picture-code dialog.
		assertEquals(3, login(activity, user, "wrong", () -> { })[0]);
		assertEquals(3, login(activity, user, "wrong", () -> { })[0]);

		assertLoggedIn(login(activity, user, "secret1", () -> {
			Dialog dialog = ShadowDialog.getLatestDialog();
			EditText code = dialog == null ? null : (EditText) dialog.findViewById(util.getResourseIdByName("id", "verification_code"));
			// The callback acts only once the dialog exists, its code field holds the challenge in
			// its tag, and the field is still empty, so later polls do not type the code twice.
			if (code != null && code.getTag() != null && code.getText().length() == 0) {
				// picCode gives the answer for the challenge held in the tag.
				code.setText(UdbGatewayStandIn.picCode((String) code.getTag()));
				dialog.findViewById(util.getResourseIdByName("id", "ok")).performClick();
			}
		}));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void aPictureCodeAskedForByTheJumpTokenLoginIsSubmitted() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		assertLoggedIn(login(activity, user, "secret1", () -> { }));
		final String[] token = new String[1];
		LoginAck2 askForCode = new LoginAck2();
		// YYJumpTokenListener should treat a hand-built ack with resCode 1 as a request for a
		// picture code.
		askForCode.resCode = 1;
		new YYJumpTokenListener(activity, t -> token[0] = t).onResult(askForCode);
		Dialog dialog = ShadowDialog.getLatestDialog();
		EditText code = (EditText) dialog.findViewById(util.getResourseIdByName("id", "verification_code"));
		// The tag is filled once the challenge has been fetched, so the test waits for it before
		// answering.
		StandInRun.until(() -> code.getTag() != null);
		code.setText(UdbGatewayStandIn.picCode((String) code.getTag()));
		dialog.findViewById(util.getResourseIdByName("id", "ok")).performClick();
		TextView error = (TextView) dialog.findViewById(util.getResourseIdByName("id", "error_info"));
		// The wait stops on either a token or an error text, so a refusal ends it too and the
		// assertion below fails instead of hanging.
		StandInRun.until(() -> token[0] != null || error.getText().length() > 0);
		// String.valueOf turns a missing token into the text null, so the assert fails instead of
		// throwing.
		assertEquals(user, UdbGatewayStandIn.jumpTokenOwner(String.valueOf(token[0])));
	}
}
