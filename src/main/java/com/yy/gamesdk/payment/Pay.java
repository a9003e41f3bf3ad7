/*
 * Starts a payment. It fetches a jump token asynchronously, then builds the payment page URL from
 * the token, the game's app id and the purchase details. PayManager's payment types append their
 * own parameters, and the YYGPayWeb activity opens with the result. mIsDebug picks the base URL
 * and is read only when the URL is built, so SetDebug must run before the token callback fires.
 */
package com.yy.gamesdk.payment;

import android.content.Intent;
import android.util.Log;

import com.yy.gamesdk.act.YYGPayWeb;
import com.yy.gamesdk.logic.GameInfoManager;
import com.yy.gamesdk.logic.UdbManager;
import com.yy.gamesdk.utils.UrlBuilder;
import com.yy.gamesdk.utils.util;

public class Pay {
	public static final String PAY_URL = "pay_url";
	private static final String SDK_PAY_URL = "https://gpay.payment.example/wap/index_v2.do";
	private static final String SDK_PAY_URL_TEST = "https://gpay-dev.payment.example/wap/index_v2.do";
	private boolean mIsDebug = false;
	
	public void SetDebug(boolean isDebug){
		mIsDebug = isDebug;
	}
	
	/**
	 * Nothing is returned and no failure is reported: when the token is null or empty, the payment
	 * silently does not start.
	 */
	public void pay(final com.yy.gamesdk.PayInfo info) {
		UdbManager.getInstance().getJumpToken(new UdbManager.GetTokenListener() {

			@Override
			public void onResult(String token) {
				Log.i("dev", "Get jumptoken, length:" + (token == null ? 0 : token.length()));
				if (token != null && token.length() > 0) {
					initPay(info, token);
				}
			}
		});
	}

	private void initPay(com.yy.gamesdk.PayInfo info, String paytoken) {
		UrlBuilder urlBulder = null;
		if(mIsDebug){
			urlBulder = new UrlBuilder(SDK_PAY_URL_TEST);
		}else{
		    urlBulder = new UrlBuilder(SDK_PAY_URL);
		}
		
		// Parameter names are the key constants of this package's PayInfo, while the values come
		// from the caller's info object, which is of a different PayInfo type.
		urlBulder.add(PayInfo.TOKEN, paytoken);
		urlBulder.add(PayInfo.GAMEID, GameInfoManager.getInstance().getAppInfo().getAppId());
		urlBulder.add("appid", "5502");
		urlBulder.add("version", "2");
		// Null strings and zero numbers count as absent and are left out of the query; for
		// example, a product count of 0 adds no itemNum parameter at all.
		if (info.getServerId() != null) {
			urlBulder.add(PayInfo.SERVERID, info.getServerId());
		}
		if (info.getRoleId() != null) {
			urlBulder.add(PayInfo.ROLEID, info.getRoleId());
		}

		if (info.getRoleName() != null) {
			urlBulder.add(PayInfo.NICKNAME, info.getRoleName());
		}
		if (info.getProductId() != null) {
			urlBulder.add(PayInfo.ITEMID, info.getProductId());
		}

		if (info.getProductName() != null) {
			urlBulder.add(PayInfo.ITEMNAME, info.getProductName());
		}
		if (info.getProductCount() != 0) {
			urlBulder.add(PayInfo.ITEMNUM, info.getProductCount());
		}
		if (info.getAmount() != 0) {
			urlBulder.add(PayInfo.AMOUNT, String.valueOf(info.getAmount()));
		}

		if (info.getExtData() != null) {
			urlBulder.add(PayInfo.CPARAM, info.getExtData());
		}
		
		if (info.getPrice() != 0) {
			urlBulder.add(PayInfo.PRICE, String.valueOf(info.getPrice()));
		}

		// PayManager.init must have run first, because it creates the list of payment types walked
		// here.
		PayManager.getInstance().addUrlBuilderParam(urlBulder);

		String payUrl = urlBulder.Build();
		shoPaywWebView(payUrl);
	}

	private void shoPaywWebView(String url) {
		Intent intent = new Intent(util.getGlobalApplicationContext(), YYGPayWeb.class);
		intent.putExtra(PAY_URL, url);
		// FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the application
		// context rather than from an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		util.getGlobalApplicationContext().startActivity(intent);
	}

}
