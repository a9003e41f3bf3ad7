/*
 * Fixed version name, code and tag of the media SDK, read through static getters.
 */
package com.lorlator.mobile.audio;

/**
 * Build information of the media SDK.
 */
public class LorlaTorVersion {
	/**
	 * Not final, so any code can change it at run time.
	 */
	public static boolean DEBUG = false;

	private static final String VERSION_NAME = "1.0.0";
	private static final int VERSION_CODE = 1;
	private static final String VERSION_TAG = "release";

	public static String getVersionName() {
		return VERSION_NAME;
	}

	public static int getVersionCode() {
		return VERSION_CODE;
	}

	public static String getVersionTag() {
		return VERSION_TAG;
	}
}
