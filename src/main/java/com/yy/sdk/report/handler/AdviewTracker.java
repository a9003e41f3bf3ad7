/*
 * Install-attribution report: run reads the device IMEI, Wi-Fi MAC address and Android ID, then
 * sends them as query parameters in one HTTP POST to a fixed tracking endpoint. As a Runnable, it
 * makes the network call on whichever thread runs it.
 */
package com.yy.sdk.report.handler;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.yy.sdk.common.ReportLog;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * 用户安装广告归类上报
 */
public class AdviewTracker implements Runnable {
	private Context mContext;

	private String mImei;

	private String mac;

	private String mAndroidId;

	public AdviewTracker(Context context) {
		this.mContext = context;
	}

	private void initAdviewTrackerInfos() {

		TelephonyManager telephonyManager = (TelephonyManager) mContext
				.getSystemService(Context.TELEPHONY_SERVICE);
		// Values are kept as returned; a null one appears as the text null in the URL because of
		// string concatenation.
		mImei = telephonyManager.getDeviceId();
		WifiManager wifiManager = (WifiManager) mContext
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		mac = wifiInfo.getMacAddress();

		mAndroidId = Settings.Secure.getString(mContext.getContentResolver(),
				Settings.Secure.ANDROID_ID);
	}

	@Override
	public void run() {
		initAdviewTrackerInfos();
		httpPostRequest();
	}

	private int httpPostRequest() {
		HttpParams httpParameters = new BasicHttpParams();
		// Only the connect timeout is set: 20 * 1000 = 20000 ms.
		HttpConnectionParams.setConnectionTimeout(httpParameters, 20 * 1000);
		HttpClient httpClient = new DefaultHttpClient(httpParameters);
		String url = "http://api.tracker.example/lorlator/install.do?token="
				+ "YOUR_ADVIEW_TOKEN" + "&imei=" + mImei
				+ "&androidid=" + mAndroidId + "&mac=" + mac;
		HttpPost httpPost = new HttpPost(url);
		HttpResponse httpResponse;
		try {
			httpResponse = httpClient.execute(httpPost);
		} catch (Exception exception) {
			exception.printStackTrace();
			// Any failure to get a response yields -1; otherwise the HTTP status code is returned,
			// though run ignores the result.
			return -1;
		}
		int code = httpResponse.getStatusLine().getStatusCode();
		ReportLog.d("adview tracker report url:%s", url);
		ReportLog.d("adview tracker report code: %s", code);

		return code;
	}
}
