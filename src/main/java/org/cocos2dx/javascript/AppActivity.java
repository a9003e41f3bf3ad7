package org.cocos2dx.javascript;

import org.cocos2dx.lib.Cocos2dxActivity;

import com.duowan.voicegame.sdkinterface.ServiceVoiceHandler;

import android.os.Bundle;

public class AppActivity extends Cocos2dxActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ServiceVoiceHandler.getVoiceHanlder();
	}
}
