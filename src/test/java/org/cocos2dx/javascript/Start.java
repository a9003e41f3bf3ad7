package org.cocos2dx.javascript;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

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
		ActivityController<AppActivity> app = Robolectric.buildActivity(AppActivity.class).setup();
		ShadowLooper.idleMainLooper();
		System.out.println("[start] AppActivity running: " + (AppActivity.getContext() == app.get()));
		app.pause().stop().destroy();
	}
}
