/*
 * Base for a payment type: PayManager keeps those whose init returns true, finds them by getName,
 * lets each add URL parameters and expose a JavaScript object, and forwards results through the
 * single listener.
 */
package com.yy.gamesdk.payment;

import android.app.Activity;

import com.yy.gamesdk.utils.UrlBuilder;

public abstract class PayBase {

	public interface PayListener {
		public void onPayResult(int resultCode);
	}

	private PayListener mListener;

	public void onPayResult(int errorCode) {
		if (mListener != null) {
			mListener.onPayResult(errorCode);
		}
	}

	public abstract boolean init(Activity activity);

	public abstract String getName();

	public void setListener(PayListener listener) {
		mListener = listener;
	}

	public abstract void addUrlBulderParam(UrlBuilder urlBulder);

	public abstract PayInterface getPayInterface(Activity activity);
}
