/*
 * Exposes a JavaScript object whose pay call runs the Alipay PayTask on a worker thread with the
 * order string sent by the page. It then announces the outcome with a broadcast whose ErrorCode
 * extra is 0 or -1.
 */
package com.yy.gamesdk.payment;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.alipay.sdk.app.PayTask;
import com.yy.gamesdk.utils.UrlBuilder;
import com.yy.gamesdk.utils.util;

public class PayAli extends PayBase {
	public static final String TAG = "PAYALI";
	public static final String RESULT_KEY_STATUS = "resultStatus";
	public static final String RESULT_KEY_RESULT = "result";
	public static final String RESULT_KEY_MEMO = "memo";

	/**
	 * 成功
	 */
	public static final String RESULT_STATUS_SUCCESS = "9000";

	/**
	 * 正在处理中
	 */
	public static final String RESULT_STATUS_PAYING = "8000";

	/**
	 * 支付失败
	 */
	public static final String RESULT_STATUS_FAILED = "4000";

	/** 用户中途取消 */
	public static final String RESULT_STATUS_CANCEL = "6001";

	/** 网络连接出错 */
	public static final String RESULT_STATUS_NETWORK = "6002";

	@Override
	public boolean init(Activity activity) {
		return true;
	}

	@Override
	public String getName() {
		return "ali";
	}

	@Override
	public void addUrlBulderParam(UrlBuilder urlBulder) {
	}

	@Override
	public PayInterface getPayInterface(final Activity activity) {
		// PayManager.registPayment adds this object to the WebView as gamecenter_ali, so page
		// script calls pay with a code and the order data.
		return new PayInterface() {
			@JavascriptInterface
			public void pay(final String paycode, final String extData) {
				Log.i(TAG, "页面回调: paycode=" + paycode + ", extData=" + extData);
				// PayTask.pay blocks until the payment finishes, so it runs on its own thread and
				// the JavaScript call returns at once.
				new Thread(new Runnable() {
					@Override
					public void run() {
						payWithData(activity, paycode, extData);
					}
				}).start();
				
			}
		};
	}

	/**
	 * Synchronized on this instance, so two pay calls from the page run one after another.
	 */
	public synchronized void payWithData(final Activity activity,
			final String payCode, final String extData) {
		// 构造PayTask 对象
		PayTask aliPay = new PayTask(activity);
		// 调用支付接口，获取支付结果
		String result = aliPay.pay(extData);
		Log.d(TAG, result);

		Intent intent = new Intent();
		intent.setAction("com.com.yy.gamesdk.act.YYGPayWeb.payment");
		String status = getResultValue(result, RESULT_KEY_STATUS);
		// Only 9000 counts as success; 8000, 6001 and an unparsable result all produce ErrorCode
		// -1.
		if (status.equals(RESULT_STATUS_SUCCESS)){			
			intent.putExtra("ErrorCode", 0);
		}else{
			intent.putExtra("ErrorCode", -1);
		}
		util.getGlobalApplicationContext().sendBroadcast(intent); // message是一个intent
	}

	/**
	 * Removes spaces, then takes the text between key={ and the first closing brace; for
	 * resultStatus={9000};memo={} that is indices 14 to 18, giving 9000. If substring throws, the
	 * empty string is returned.
	 */
	private String getResultValue(String result, String key) {
		String resultData = result.replace(" ", "");
		int startIndex = resultData.indexOf(key + "={") + (key + "={").length();
		int endIndex = resultData.indexOf("}");
		try {
			resultData = resultData.substring(startIndex, endIndex);
		} catch (Exception e) {
			resultData = "";
		}
		return resultData;
	}
}
