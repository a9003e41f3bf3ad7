/*
 * Agent variant that starts a new session when the product changes. The comparison runs at once
 * against mSessionBuilder, before the shared essential-info setup in the base class.
 */
package com.yy.sdk.report;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import com.yy.sdk.common.EssentialInfo;
import com.yy.sdk.common.ReportLog;

/**
 * 欢乐拍码云统计组件
 */
@SuppressLint("SetJavaScriptEnabled")
public class YYPasAnalyseAgent extends YYBaseAnalyseAgent {

	public YYPasAnalyseAgent(Context context) {
		super(context);
	}

	@Override
	public void setEssentialInfo(EssentialInfo info) {

		// An empty previous product never renews the session.
		if (!TextUtils.isEmpty(mSessionBuilder.getPro()) && !mSessionBuilder.getPro().equals(info.product)) {
			ReportLog.d("setProduct->createSession() be called");
			createNewSession("setProduct()");
		}

		super.setEssentialInfo( info );
	}

}
