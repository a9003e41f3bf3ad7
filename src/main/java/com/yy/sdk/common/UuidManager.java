/*
 * Returns a device id made once from a random UUID with its dashes removed, which is 32 hex
 * characters, and stored in private preferences, so every later call returns the same value.
 */
package com.yy.sdk.common;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * 设备标识（mid）：首次生成后保存，之后一直不变
 */
public class UuidManager {

	private static final String PREFS = "yy_report_uuid";
	private static final String KEY_UUID = "uuid";

	/**
	 * synchronized so two first calls cannot both create and store different ids.
	 */
	public static synchronized String fetchUUid(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String uuid = prefs.getString(KEY_UUID, null);
		if (uuid == null) {
			uuid = UUID.randomUUID().toString().replace("-", "");
			prefs.edit().putString(KEY_UUID, uuid).commit();
		}
		return uuid;
	}
}
