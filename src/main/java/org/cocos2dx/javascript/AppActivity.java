/*
 * The game's activity. On creation it sets up the game SDK with the app key and channel name,
 * registers for SDK refresh events and calls ServiceVoiceHandler.getVoiceHanlder. It reports
 * resume and pause, and it finishes when told to exit the game.
 */
package org.cocos2dx.javascript;

import android.os.Bundle;

import com.duowan.voicegame.R;
import com.duowan.voicegame.sdkinterface.ServiceVoiceHandler;
import com.yy.gamesdk.AppInfo;
import com.yy.gamesdk.YYGame;
import com.yy.gamesdk.common.RefreshEventManager;
import com.yy.gamesdk.logic.Report;

import org.cocos2dx.lib.Cocos2dxActivity;

public class AppActivity extends Cocos2dxActivity implements RefreshEventManager.YYRefreshEventListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppInfo info = new AppInfo();
		info.setAppId(getString(R.string.appkey));
		info.setAppKey(getString(R.string.appkey));
		info.setGameName(getString(R.string.channelname));
		// Registered before init runs, so the listener is in place for whatever init raises.
		YYGame.getInstance().addYYRefreshListener(this);
		YYGame.getInstance().init(this, info);
		ServiceVoiceHandler.getVoiceHanlder();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Report.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		Report.onPause(this);
	}

	@Override
	protected void onDestroy() {
		// Removed before super.onDestroy, so the SDK stops holding the activity as a listener
		// while it is torn down.
		YYGame.getInstance().removeYYRefreshListener(this);
		super.onDestroy();
	}

	@Override
	public void onYYRefreshed(RefreshEventManager.RefreshType refreshType, Object object) {
		// Only YY_EXIT_GAME is acted on; every other refresh type is ignored.
		if (refreshType == RefreshEventManager.RefreshType.YY_EXIT_GAME) {
			finish();
		}
	}
}
