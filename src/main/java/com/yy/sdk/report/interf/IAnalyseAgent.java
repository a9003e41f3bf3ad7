/*
 * Declares the contract of an analytics agent: activity lifecycle hooks and page start and end
 * markers, event and error recording with optional ExtraInfo values, a flush that reports through
 * a FlushCallback, and setters for identity, channel, location and scheduling settings.
 */
package com.yy.sdk.report.interf;

import android.content.Context;
import android.webkit.WebView;

import com.yy.sdk.common.EssentialInfo;
import com.yy.sdk.report.entity.ExtraInfo;
import com.yy.sdk.report.entity.StrategyEnum;

public interface IAnalyseAgent {

	void onError(String eventId, String desc, String content);

	void onError(String eventId, String desc, Throwable throwable);

	void onResume(Context context);

	void onPause(Context context);

	void setAppKey(String appkey);
	
	/**
	 * Extras are varargs, so callers may pass none at all; onEventValue also carries an integer
	 * num with the event.
	 */
	void onEvent(Context context, String eid, String label, ExtraInfo... extras);
	
	void onEventValue(Context context, String eid, String label, int num, ExtraInfo... extras);

	void flush(FlushCallback flushCallback);
	
	void onPageStart(String pageName);

	void onPageEnd(String pageName);

    void setReportInterval(int second);

    void setHeatbeatInterval(int second);

    void setDefaultStrategy(final StrategyEnum strategy);

    void setSessionTimeOut(int timeout);

	void setEssentialInfo(EssentialInfo info);

	void setYYUid(String yyUid);

	void setChannelDesc(String channelDesc);

	void setExternalSourceDesc(String sourceDesc);

	void setUdbId(String udbId);

	void setPassport(String passport);

	void setRefDescription(String refDes);

	void setPlatform(String platform);

	void setGameServiceZone(String zone);

	void setReference(String ref);

	void setLatitude(String latitude);

	void setLongitude(String longitude);

	void setAppsReportEnable(boolean enable);

    void setWebView(Context context, WebView webView);
}
