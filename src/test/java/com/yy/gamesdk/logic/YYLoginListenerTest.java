package com.yy.gamesdk.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Bundle;

import com.yy.android.udbopensdk.OpenUdbSdk;
import com.yy.gamesdk.AppInfo;
import com.yy.gamesdk.StandInRun;
import com.yy.gamesdk.data.SdkResponse;
import com.yy.gamesdk.data.YYUserInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.UdbGatewayStandIn;

@RunWith(RobolectricTestRunner.class)
public class YYLoginListenerTest {

	@Test
	public void signInIsFollowedByYYLoginAndSavesTheUser() throws Exception {
		StandInRun.start();
		UdbGatewayStandIn.start(0);
		OpenUdbSdk.INSTANCE.init(RuntimeEnvironment.getApplication());
		AppInfo info = new AppInfo();
		info.setAppId("7001");
		GameInfoManager.getInstance().init(info);
		String user = "player" + System.nanoTime();
		long yyuid = UdbGatewayStandIn.addAccount(user, "secret1", false);

		final Bundle[] result = new Bundle[1];
		final int[] status = new int[1];
		UdbManager.getInstance().login(RuntimeEnvironment.getApplication(), user, "secret1", new YYLoginListener.UdbListener() {
			@Override
			public void onResult(int code, Bundle data) {
				status[0] = code;
				result[0] = data;
			}
		});
		StandInRun.until(() -> result[0] != null);

		assertEquals(1, status[0]);
		SdkResponse response = (SdkResponse) result[0].getSerializable("sdkresponse");
		assertFalse(response.sid.isEmpty());
		YYUserInfo saved = (YYUserInfo) UserManagerImp.getInstance().getLastUserInfo();
		assertEquals(yyuid, saved.yyuid);
		assertEquals(user, saved.passport);
	}
}
