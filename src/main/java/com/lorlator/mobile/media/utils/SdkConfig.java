/*
 * Holds a few media settings in one process-wide object that gets replaced as a whole. Callers
 * reach it through the synchronized instance(), but the getters and setters themselves are plain
 * field reads and writes with no locking.
 */
package com.lorlator.mobile.media.utils;

/**
 * Process-wide settings of the media SDK, from Init (service created) to DeInit.
 */
public class SdkConfig {
	private static SdkConfig sInstance = new SdkConfig();

	private boolean mMicTest = false;
	private int mMaxVolumeLevel = 1;
	private boolean mYYCallRSEnable = false;

	/**
	 * Init and DeInit do the same thing: each starts a fresh object with mic test off, max volume
	 * level 1 and RS off. A reference kept from before still points to the old object, so fetch
	 * instance() again after either call.
	 */
	public static synchronized void Init() {
		sInstance = new SdkConfig();
	}

	public static synchronized void DeInit() {
		sInstance = new SdkConfig();
	}

	public static synchronized SdkConfig instance() {
		return sInstance;
	}

	public void enableMicTest(boolean enable) {
		mMicTest = enable;
	}

	public boolean isMicTest() {
		return mMicTest;
	}

	public void setMaxVolumeLevel(int level) {
		// divisor in AudioDeviceManager.setPlayStreamVolume
		mMaxVolumeLevel = level > 0 ? level : 1;
	}

	public int getMaxVolumeLevel() {
		return mMaxVolumeLevel;
	}

	public void setFrameNumInVoiceEx(int num) {
	}

	public void setYYCallRSEnable(boolean enable) {
		mYYCallRSEnable = enable;
	}

	public boolean isYYCallRSEnable() {
		return mYYCallRSEnable;
	}
}
