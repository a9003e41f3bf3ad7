/*
 * Stand-in for the Tencent push SDK's XGPushManager (the push service can't be had here):
 * registration gives this device a token, kept in the app's preferences so it stays the same,
 * binds the account to it when one is given, and answers through XGIOperateCallback.
 */
package com.tencent.android.tpush;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class XGPushManager {
	/** Accounts bound to this device's token, so a run can show what registered. */
	public static final Map<String, String> ACCOUNTS = new ConcurrentHashMap<String, String>();

	public static void registerPush(Context context, XGIOperateCallback callback) {
		registerPush(context, null, callback);
	}

	public static void registerPush(Context context, String account, XGIOperateCallback callback) {
		if (context == null) {
			callback.onFail(null, -1, "context is null");
			return;
		}
		SharedPreferences prefs = context.getSharedPreferences("tpush", Context.MODE_PRIVATE);
		String token = prefs.getString("token", null);
		if (token == null) {
			token = UUID.randomUUID().toString().replace("-", "");
			prefs.edit().putString("token", token).commit();
		}
		if (account != null) {
			ACCOUNTS.put(account, token);
		}
		callback.onSuccess(token, 0);
	}
}
