package org.cocos2dx.javascript;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.ComponentName;

import com.duowan.voicegame.sdkinterface.ServiceVoiceHandler;
import com.lorlator.mobile.mediasdk.YYMediaService;
import com.yy.sdk.YYMobileSDK;
import com.yy.sdk.service.LorlaTorService;
import com.yy.gamesdk.YYGame;
import com.yy.sdk.report.entity.ReportProtoc;
import com.yy.yymeet.external.AccountProvider;
import com.yy.yymeet.external.RequestService;

import java.util.concurrent.TimeUnit;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import standin.CallStandIn;
import standin.GameSdkServerStandIn;
import standin.GroupStandIn;
import standin.StatsStandIn;
import standin.ThirdLoginStandIn;
import standin.UdbGatewayStandIn;
import standin.VoiceServer;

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
		StatsStandIn.start();
		// the game as the SDK server knows it: the installed version, so no update is offered
		sdkServer.publishGame("voicegame-appkey", "VoiceGame", "1.0", 1, new byte[0], false);
		// the voice servers (logins and messages, groups, calls); the lbsIndex setting picks their test environment (stubs/hosts)
		VoiceServer voice = new VoiceServer();
		voice.start();
		GroupStandIn.addTo(voice, 0);
		CallStandIn.addTo(voice, 0);
		Application app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences("lbsIndex", Context.MODE_PRIVATE).edit().putInt("lbsIndex", 1).commit();
		// binding the app's own services, and the other app's token service that the login can bind, is the host's part
		Shadows.shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName("com.yy.yymeet", "com.yy.yymeet.external.RequestService"),
				Robolectric.setupService(RequestService.class).onBind(null));
		LorlaTorService service = Robolectric.setupService(LorlaTorService.class);
		Intent session = new Intent(app, LorlaTorService.class);
		Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(session, session.getComponent(),
				service.onBind(session));
		// the other app is signed in with a gateway account; the login screen's token login trades its token for it,
		// and the sign-in SDK's list of other apps' accounts reads it from that app's provider
		UdbGatewayStandIn.addAccount("yymeet1", "secret1", false);
		RequestService.account = "yymeet1";
		AccountProvider.password = "secret1";
		Robolectric.setupContentProvider(AccountProvider.class, "com.yy.yymeet.udbaccount");
		ThirdLoginStandIn.start();
		YYMediaService media = Robolectric.buildService(YYMediaService.class).create().get();
		Intent mediaIntent = new Intent(app, YYMediaService.class);
		Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(mediaIntent, mediaIntent.getComponent(),
				media.onBind(mediaIntent));
		YYGame.getInstance().addYYRefreshListener((type, data) -> System.out.println("[start] game SDK reports " + type));

		ActivityController<AppActivity> activity = Robolectric.buildActivity(AppActivity.class).setup();
		ShadowLooper.idleMainLooper();
		for (int i = 0; i < 2000 && sdkServer.requests().isEmpty(); i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		Thread.sleep(200);
		ShadowLooper.idleMainLooper();
		System.out.println("[start] game SDK server stand-in was asked: " + sdkServer.requests());
		System.out.println("[start] push token of the device: "
				+ activity.get().getSharedPreferences("tpush", 0).getString("token", null));
		System.out.println("[start] AppActivity running: " + (AppActivity.getContext() == activity.get()));

		// what the game's script does first: log in to voice
		((ServiceVoiceHandler) ServiceVoiceHandler.getVoiceHanlder()).loginVoice("player1");
		for (int i = 0; i < 1000 && YYMobileSDK.getSDKClient(activity.get()).getMyUid() == 0; i++) {
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
			Thread.sleep(20);
		}
		System.out.println("[start] voice started: " + YYMobileSDK.getSDKClient(activity.get()).isStarted()
				+ ", my uid " + YYMobileSDK.getSDKClient(activity.get()).getMyUid());
		for (String line : Cocos2dxJavascriptJavaBridge.evaluated()) {
			System.out.println("[start] to script: " + line);
		}
		for (ReportProtoc.SessionEvents event : StatsStandIn.events()) {
			System.out.println("[start] stats stand-in got: " + event.getSession().getDty() + " " + event.getEvent(0).getEid());
		}
		activity.pause().stop().destroy();
		service.onDestroy();
		voice.stop();
	}
}
