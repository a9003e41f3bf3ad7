package com.lorlator.mobile.audio.mictest;

import com.lorlator.mobile.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * The mic test's results, filled by the record and play threads and by MicTest: 0-5, 7, 8
 * recorder, 9-15 player, 6 max volume, 16 user answer, 17 audio mode.
 */
public class MicTestReport {
	public static HashMap<Integer, Integer> mMap = new HashMap<Integer, Integer>();

	public static void showMicTestReport() {
		StringBuilder sb = new StringBuilder("[MicTestReport]");
		synchronized (mMap) {
			for (Map.Entry<Integer, Integer> e : mMap.entrySet()) {
				sb.append(' ').append(e.getKey()).append('=').append(e.getValue());
			}
		}
		Log.i("AudioMicTest", sb.toString());
	}
}
