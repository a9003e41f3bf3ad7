/*
 * Process-wide registry of payment types. init builds the list, holding just the Ali type when its
 * init succeeds. The list then supplies URL parameters, lookup by name and JavaScript objects for
 * a WebView. Results arriving through onPayResult are posted to the handler's thread and passed to
 * every registered listener.
 */
package com.yy.gamesdk.payment;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;
import android.webkit.WebView;

import com.yy.gamesdk.utils.UrlBuilder;

import java.util.ArrayList;

public class PayManager implements PayBase.PayListener {
	private static final String TAG = "PayManager";
	private static PayManager sPayManager = null;
	private ArrayList<PayBase> mPayImps;
	private ArrayList<PayListener> mPayListeners;
	private Handler mHandler;

	public static synchronized PayManager getInstance() {
		if (sPayManager == null) {
			sPayManager = new PayManager();
		}
		return sPayManager;
	}

	/**
	 * 初始化支付SDK，注册各个支付
	 */
	public void init(Activity activity) {
		// init must run before any other instance method, because it creates both lists and the
		// handler; calling it again replaces them and drops listeners already added.
		mPayImps = new ArrayList<PayBase>();

		PayBase aliBase = new PayAli();

		if (aliBase.init(activity)){
			mPayImps.add(aliBase);
			aliBase.setListener(this);
		}
			
		// Handler() binds to the calling thread's Looper, so init must run on a thread that has
		// one; listener callbacks are delivered on that thread.
		mHandler = new Handler();
		mPayListeners = new ArrayList<PayListener>();
	}

	
	public void addListener(PayListener listener) {
		// Duplicates are ignored, so each listener is notified once per result.
		if (!mPayListeners.contains(listener)) {
			mPayListeners.add(listener);
		}
	}

	public void removeListenner(PayListener listener) {
		mPayListeners.remove(listener);
	}

	public void addUrlBuilderParam(UrlBuilder urlBulder) {
		for (int i = 0; i < mPayImps.size(); i++) {
			PayBase base = mPayImps.get(i);
			if (base != null){
				base.addUrlBulderParam(urlBulder);
			}
		}
	}

	@Override
	public void onPayResult(final int errorCode) {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				for (int i = 0; i < mPayListeners.size(); i++) {
					PayListener listener = mPayListeners.get(i);
					if (listener != null){						
						listener.onPayResult(errorCode);
					}
				}
			}

		});
	}

	/**
	 * Returns the first type whose name matches, or null if none does.
	 */
	public PayBase getPayment(String name) {
		PayBase result = null;
		for (int i = 0; i < mPayImps.size(); i++) {
			PayBase base = mPayImps.get(i);
			if (base != null && base.getName().equals(name)) {
				result = base;
				break;
			}
		}
		return result;
	}

	/**
	 * 实现WebView内部调用支付的方法.添加webview对支付方式的支持
	 * @param activity
	 * @param mWebView
	 */
	public void registPayment(Activity activity,WebView mWebView) {
		for (int i = 0; i < mPayImps.size(); i++) {
			PayBase base = mPayImps.get(i);
			if (base != null) {
				PayInterface payInterfaec = base.getPayInterface(activity);
				if (payInterfaec != null) {
					// Each type is exposed under gamecenter_ plus its name, e.g. gamecenter_ali.
					final String interName = "gamecenter_" + base.getName();
					mWebView.addJavascriptInterface(payInterfaec, interName);
					Log.i(TAG, "Regist javascript: " + interName);
				}
			}
		}
	}

	/**
	 * 支付监听器接口
	 */
	public interface PayListener {
		/**
		 * 支付结果透传
		 * @param errorCode
		 */
		public void onPayResult(final int errorCode);
	}
}
