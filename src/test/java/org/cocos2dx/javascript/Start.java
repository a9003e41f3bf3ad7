package org.cocos2dx.javascript;

import org.junit.Test;
import org.junit.runner.RunWith;
import android.content.ComponentName;

import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import com.yy.gamesdk.YYGame;
import com.yy.yymeet.external.RequestService;

import standin.GameSdkServerStandIn;
import standin.UdbGatewayStandIn;

/**
 * The start: AppActivity under Robolectric (its host here), with the
 * stand-ins from stubs/ running; prints what the app reports.
 * Run with: mvn -B -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void run() throws Exception {
		System.out.println("[start] sign-in gateway stand-in on port " + UdbGatewayStandIn.start(0));
		GameSdkServerStandIn sdkServer = GameSdkServerStandIn.start();
		// the game as the SDK server knows it: the installed version, so no update is offered
		sdkServer.publishGame("voicegame-appkey", "VoiceGame", "1.0", 1, new byte[0], false);
		// the other app's token service that the login can bind
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName("com.yy.yymeet", "com.yy.yymeet.external.RequestService"),
				Robolectric.setupService(RequestService.class).onBind(null));
		YYGame.getInstance().addYYRefreshListener((type, data) -> System.out.println("[start] game SDK reports " + type));
		ActivityController<AppActivity> app = Robolectric.buildActivity(AppActivity.class).setup();
		ShadowLooper.idleMainLooper();
		for (int i = 0; i < 300 && sdkServer.requests().isEmpty(); i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		Thread.sleep(200);
		ShadowLooper.idleMainLooper();
		System.out.println("[start] game SDK server stand-in was asked: " + sdkServer.requests());
		System.out.println("[start] push token of the device: "
				+ app.get().getSharedPreferences("tpush", 0).getString("token", null));
		System.out.println("[start] AppActivity running: " + (AppActivity.getContext() == app.get()));
		app.pause().stop().destroy();
	}
}
