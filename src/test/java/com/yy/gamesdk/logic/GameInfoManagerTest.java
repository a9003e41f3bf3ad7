package com.yy.gamesdk.logic;

import static org.junit.Assert.assertEquals;

import com.duowan.mobile.netroid.Listener;
import com.duowan.mobile.netroid.request.JsonObjectRequest;
import com.yy.gamesdk.AppInfo;
import com.yy.gamesdk.StandInRun;
import com.yy.gamesdk.net.Netroid;
import com.yy.gamesdk.utils.util;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.GameSdkServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class GameInfoManagerTest {
	private final GameInfoManager games = GameInfoManager.getInstance();

	@Before
	public void setUp() throws Exception {
		GameSdkServerStandIn server = StandInRun.start();
		server.publishGame("2001", "Voice Party", "1.0", 1, new byte[1024], false);
		AppInfo info = new AppInfo();
		info.setAppId("2001");
		games.init(info);
	}

	@Test
	public void fetchesTheGameDetail() {
		final AtomicReference<JSONObject> detail = new AtomicReference<JSONObject>();
		Netroid.addRequest(new JsonObjectRequest(games.getGameDetailUrl(), null, new Listener<JSONObject>() {
			@Override
			public void onSuccess(JSONObject response) {
				detail.set(response);
			}
		}));
		StandInRun.until(() -> detail.get() != null);
		assertEquals("Voice Party", detail.get().optString("gameName"));
		assertEquals("1024", detail.get().optString("apkSize"));
	}

	@Test
	public void mapsTheGameServerToThePlatformZone() {
		games.notifyGameZone("s 7");
		StandInRun.until(() -> util.getGameServerSharedPreferences().contains("s+7"));
		assertEquals("1", util.getGameServerSharedPreferences().getString("s+7", ""));
		assertEquals("1", games.getAppInfo().getGameZone());
	}
}
