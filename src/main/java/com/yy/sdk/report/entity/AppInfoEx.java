/*
 * An immutable record of one installed app: its package name, its display name and whether it is a
 * system app.
 */
package com.yy.sdk.report.entity;

/**
 * 已安装应用的信息
 */
public class AppInfoEx {

	private String mPackageName;
	private String mAppName;
	private boolean mSystem;

	public AppInfoEx(String packageName, String appName, boolean system) {
		mPackageName = packageName;
		mAppName = appName;
		mSystem = system;
	}

	public boolean isSystem() {
		return mSystem;
	}

	public String getPackageName() {
		return mPackageName;
	}

	public String getAppName() {
		return mAppName;
	}
}
