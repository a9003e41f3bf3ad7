/*
 * Holds the logged-in session's values, written together by setLoginInfo and read through IConfig,
 * plus a device id fixed at construction and a rising sequence number.
 */
package com.yy.sdk.config;

import android.content.Context;
import android.provider.Settings;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The service's session settings, filled in by the login answers.
 */
public class YYConfig extends IConfig.Stub {
	private volatile int mUid;
	private volatile String mName;
	private volatile int mAppId;
	private volatile int mClientIp;
	private volatile byte[] mCookie;
	private final String mDeviceId;
	/**
	 * Starts from the low 16 bits of the current milliseconds shifted left by 8, so each run
	 * begins at a different point; e.g. low bits 0x1234 give 0x123400, and the first nextSeq
	 * returns 0x123401.
	 */
	private final AtomicInteger mSeq = new AtomicInteger((int) (System.currentTimeMillis() & 0xFFFF) << 8);

	public YYConfig(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// ANDROID_ID can be null, so an empty string keeps deviceId non-null.
		mDeviceId = id == null ? "" : id;
	}

	public void setLoginInfo(int uid, String name, int appId, int clientIp, byte[] cookie) {
		mUid = uid;
		mName = name;
		mAppId = appId;
		mClientIp = clientIp;
		mCookie = cookie;
	}

	public byte[] cookie() {
		return mCookie;
	}

	@Override
	public int uid() {
		return mUid;
	}

	@Override
	public String name() {
		return mName;
	}

	@Override
	public int appId() {
		return mAppId;
	}

	@Override
	public int clientIp() {
		return mClientIp;
	}

	@Override
	public String deviceId() {
		return mDeviceId;
	}

	@Override
	public int nextSeq() {
		// Each call returns a new value, atomically, so concurrent callers never get the same
		// number.
		return mSeq.incrementAndGet();
	}
}
