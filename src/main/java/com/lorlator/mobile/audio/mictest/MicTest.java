/*
 * Runs a microphone loopback test over YYMedia and gathers its results in the static
 * MicTestReport.mMap. StartMicTest creates the media object and binds it. Only when the bind
 * callback fires does MicTesting configure everything, start recording with audio loop on, and
 * mark the test started. StopMicTest undoes that setup if the test started, and releases the media
 * object whenever one exists. setCallConfig must be called before the bind callback runs to take
 * effect, and report values set before MicTesting runs are wiped by it.
 */
package com.lorlator.mobile.audio.mictest;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;

import com.lorlator.mobile.mediasdk.YYMedia;
import com.lorlator.mobile.util.Log;

import java.util.HashMap;

public class MicTest {
	public final static String TAG = "AudioMicTest";
	private YYMedia mMedia = null;
	Context mContext = null;

	YYMedia.LocalSpeakVolListener mListener = null;

	public void setLocalSpeakVolListener(YYMedia.LocalSpeakVolListener listener) {
		mListener = listener;
	}

	private int[] mKeys = null; //call config
	private int[] mValues = null; //call config

	private boolean started = false;

	/**
	 * set call config
	 * @param keys
	 * @param vals
	 */
	public void setCallConfig(int[] keys, int[] vals) {
		Log.e(TAG, "[MicTest] setCallConfig");
		mKeys = keys;
		mValues = vals;
	}

	public MicTest(Context context) {
		mContext = context;
	}

	/**
	 * Adds the current AudioManager mode to the shared map, then shows and returns it. The
	 * returned map is the shared static instance itself.
	 */
	public HashMap<Integer, Integer> getMicTestReport() {
		AudioManager adm = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		MicTestReport.mMap.put(17, adm.getMode());

		MicTestReport.showMicTestReport();
		return MicTestReport.mMap;
	}

	public void setUserAnswer(boolean value) {
		MicTestReport.mMap.put(16, value ? 1 : 0);
	}

	public void setMicMaxVol(int value) {
		MicTestReport.mMap.put(6, value);
	}

	private void MicTesting() {
		// Removes entries left by any earlier run, so report values must be set after the test has
		// started.
		MicTestReport.mMap.clear();
		//call config
		if (mKeys != null && mValues != null) {
			mMedia.setCallConfig(mKeys, mValues);
		}

		mMedia.enableMicTest(true);
		mMedia.setVadConfig(1200, 400);
		mMedia.enableAGC(true, 255);
		mMedia.enableCompactVoiceHeader(true);
		mMedia.setBufferSize(500, 8000);
		mMedia.setJBMaxDelay(5000);
		mMedia.setJBMinDelay(300);

		AudioManager audioMgr = (AudioManager) mContext
				.getSystemService(Context.AUDIO_SERVICE);

		// Speakerphone is forced off and then read back, so echo cancellation is enabled only if
		// the route still reports speaker on.
		audioMgr.setSpeakerphoneOn(false);
		boolean isSpeakerOn = audioMgr.isSpeakerphoneOn();
		mMedia.enableAEC(isSpeakerOn);

		if(YYMedia.MODELS_STEREO_ONLY .contains(Build.MODEL)) {
			Log.e(TAG, "[audiosdk]use stereo player.");
			mMedia.setStereoPlayer(true);
		}

		updateAecmRoutingMode();

		mMedia.setIsCaller(true);
		mMedia.setIsGroupCall(false);
		mMedia.enableVoipCall(false);
		mMedia.setEncoderType(2, 16000, true, 2);
        mMedia.startMedia();
        mMedia.startRecord();
		mMedia.enableAudioLoop(true);
		mMedia.setLocalSpeakVolListener(mListener);
	}

	public void StartMicTest() {
		Log.d(TAG, "StartMicTest");
		mMedia = new YYMedia(mContext);
		mMedia.bind(new YYMedia.OnMediaServiceBoundListener() {
			public void onMediaServiceBound() {
				Log.d(TAG, "onMediaServiceBound");
				MicTesting();
				// Set only after setup finishes, so a StopMicTest that arrives before the callback
				// skips teardown and only releases the media object.
				started = true;
			}
		});

	}

	public void StopMicTest() {
		Log.d(TAG, "StopMicTest");
		if (mMedia != null) {
			if (started) {
				mMedia.enableAGC(false, 0);
				mMedia.setSoundTouchEffect(false, 0.0f);
				mMedia.enableMicTest(false);
				mMedia.enableAudioLoop(false);
				mMedia.stopRecord();
				Log.e(TAG, "[call-control]stopRecord.");
				mMedia.disconnect();
				mMedia.stopMedia();
				started = false;
			}
			mMedia.release();
			mMedia = null;
		}
	}

	/**
	 * update aecm mode based on current route strategy.
	 */
	private void updateAecmRoutingMode() {
		if (mMedia==null||!mMedia.IsServiceOK()) {
			Log.w(TAG, "mMedia = null");
			return;
		}

		AudioManager audioMgr = (AudioManager) mContext
				.getSystemService(Context.AUDIO_SERVICE);

		// Speaker maps to mode 3, a wired headset or Bluetooth A2DP maps to 0, and any other route
		// maps to 1.
		if(audioMgr.isSpeakerphoneOn()) {
			mMedia.setAecMRoutingMode(3);
			Log.i(TAG, "[call_control]set AECM mode=3 for speaker");
		}else if(audioMgr.isWiredHeadsetOn()||audioMgr.isBluetoothA2dpOn()) {
			mMedia.setAecMRoutingMode(0);
			Log.i(TAG, "[call_control]set AECM mode=0 for headset");
		}else{
			mMedia.setAecMRoutingMode(1);
			Log.i(TAG, "[call_control]set AECM mode=1 for earphone");
		}
	}

}
