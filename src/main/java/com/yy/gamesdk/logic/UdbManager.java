/*
 * Wraps the UDB open SDK for YY account login and session lookup. Building the singleton sets up
 * the SDK with the application context, APPID and a 15-second receive timeout. The login methods
 * and getJumpToken hand a listener wrapper to OpenUdbSdk. Most run the call on a new thread, while
 * loginWithAccount runs it on the caller's thread. The static getSid does not touch the singleton:
 * it queries the server's getsid endpoint through Netroid and returns the fields as a Bundle with
 * an error code. getJumpToken uses the uid last passed to setCurrentYYUid.
 */
package com.yy.gamesdk.logic;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.duowan.mobile.netroid.Listener;
import com.duowan.mobile.netroid.NetroidError;
import com.duowan.mobile.netroid.request.JsonObjectRequest;
import com.yy.android.udbopensdk.OpenUdbSdk;
import com.yy.android.udbopensdk.UdbConfig;
import com.yy.gamesdk.net.Netroid;
import com.yy.gamesdk.utils.Singleton;
import com.yy.gamesdk.utils.UrlBuilder;
import com.yy.gamesdk.utils.util;

import org.json.JSONException;
import org.json.JSONObject;

public class UdbManager {
	private static final String TAG = "UdbManager";
	
	private static final String HOST = "https://gamesdk.example/";
	private static final String GET_SID_URL = HOST + "sdk/getsid.do";
	
	// 从udb获取sid接口参数
	private static final String SIDVERSION = "v"; 
	private static final String TOKEN = "token";
	private static final String GAME = "game";

	// getsid 返回的字段
	private static final String SIG = "sig";
	private static final String STAT = "stat";
	private static final String ID3 = "id3";
	private static final String ID2 = "id2";
	private static final String ID1 = "id1";
	private static final String YYUID = "yyuid";
	private static final String YYID = "yyid";
	private static final String USERNAME = "username";
	private static final String URL = "url";
	private static final String SDK = "sdk";
	private static final String SOURCE = "source";
	private static final String REG = "reg";
	private static final String SID = "sid";
	private static final String ACCOUNT = "account";
	private static final String TIME = "time";
	private static final String SUBMITTIME = "submitTime";
	/**
	 * Fields copied from a getsid reply into the result Bundle; keys missing from the reply are
	 * skipped.
	 */
	private static final String[] SIDS = {SID, ACCOUNT, TIME, SUBMITTIME, YYUID, REG, SOURCE, SDK, URL, USERNAME, YYID, ID1, ID2, ID3, STAT, SIG};

	public static final String APPID = "YOUR_UDB_APP_ID";
	/**
	 * Passed as parallel arrays to every OpenUdbSdk login call; each array holds one element.
	 */
	public static final String[] jumpAppids = new String[] {APPID};
	public static final String[] jumpSessionids = new String[] {""};
	
	/**
	 * Error codes passed to UdbListener.onResult; getSid passes 0 on success.
	 */
	public static int ERROR_UNKNOWN = -1;
	public static int ERROR_GET_SID = 10000;
	public static int ERROR_FAILED_PARSE_JSON = 10001;
	public static int ERROR_CANCEL = 10002;

	public final static String ERR_EVENT = "event";
	public final static String ERR_MSG = "errMsg";
	public final static String ERR_DETAIL = "errDetail";
	public static final String ERR_CODE = "errCode";	
	
	private static final Singleton<UdbManager> gDefault = new Singleton<UdbManager>() {
		@Override
		protected UdbManager create() {
			return new UdbManager();
		}
	};
	
	/**
	 * Runs once, when getInstance first builds the singleton, so every instance method works on a
	 * configured SDK.
	 */
	private UdbManager() {
		OpenUdbSdk.INSTANCE.init(util.getGlobalApplicationContext());
		UdbConfig.INSTANCE.setAppId(APPID);
		UdbConfig.INSTANCE.setRcvTimeOut(15 * 1000L);
	}

	public static  UdbManager getInstance() {
		return gDefault.get();
	}

	/**
	 * Static and independent of the SDK setup. The listener receives the error code plus a Bundle
	 * of the reply fields or error details.
	 */
	public static void getSid(String gameId, String token, final YYLoginListener.UdbListener udbListener) {
		Listener<JSONObject> listener = new Listener<JSONObject>() {

			@Override
			public void onSuccess(JSONObject response) {
				Log.i(TAG, "get sid, has sid:" + response.has(SID));
				// Stays 0 unless a required field is missing or empty, or reading the reply fails.
				int errorCode = 0;
				Bundle result = new Bundle();
				try {
					for (String key : SIDS) {
						if (response.has(key)) {
							result.putString(key, response.getString(key));
						}
					}
					
					String sid = result.getString(SID);
					String time = result.getString(TIME);
					String account = result.getString(ACCOUNT);
					// Success needs sid, time and account all non-empty. For example,
					// {"sid":"a","time":"","account":"u"} yields 10001.
					if (sid == null || sid.length() == 0 || time == null || time.length() == 0
							|| account == null || account.length() == 0) {
						errorCode = ERROR_FAILED_PARSE_JSON;
						result.putString(ERR_DETAIL, "获取SID失败");
					}
				} catch (JSONException e) {
					result.putString(ERR_DETAIL, "获取SID失败");
					result.putString(ERR_MSG, e.getMessage());
					errorCode = ERROR_FAILED_PARSE_JSON;
					result.putInt(ERR_CODE, errorCode);
					e.printStackTrace();
				}		
				
				udbListener.onResult(errorCode, result);
			}
			
			@Override
			public void onError(NetroidError error) {
				Bundle result = new Bundle();
				result.putString(ERR_DETAIL, "获取SID失败");
				result.putString(ERR_MSG, error.getMessage());
				// The HTTP status is added only when a response arrived; a failure without one
				// leaves it out.
				if (error.networkResponse != null) {
					result.putInt("statusCode", error.networkResponse.statusCode);
				}
				result.putInt(ERR_CODE, ERROR_GET_SID);
				result.putString(ERR_EVENT, "login");
				udbListener.onResult(ERROR_GET_SID, result);
			}

			@Override
			public void onCancel() {
			}
				
		};
		
		UrlBuilder url = new UrlBuilder(GET_SID_URL);
		url.add(TOKEN, token);
		url.add(GAME, gameId);
		// Token, game and v=2 go into the URL as query parameters.
		url.add(SIDVERSION, "2");
		JsonObjectRequest jsReq = new JsonObjectRequest(url.Build(), null, listener);
	    Netroid.addRequest(jsReq);		
	}
	
	public void login(Context context, final String username, final String password, final YYLoginListener.UdbListener listener) {
		// Each login wraps the caller's listener in a new YYLoginListener. It runs the SDK call on
		// a new thread, so the method returns before any result arrives.
		final YYLoginListener proxy = new YYLoginListener(context, listener);
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				 OpenUdbSdk.INSTANCE.LoginWithPassword(username, password, jumpAppids, jumpSessionids, "", proxy); 
			}
		}).start();
	}
	
	public void loginWithYYUidOnly(Context context, final long yyuid, final YYLoginListener.UdbListener listener) {
		final YYLoginListener proxy = new YYLoginListener(context, listener);
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				OpenUdbSdk.INSTANCE.ShortcutLogin(yyuid, jumpAppids, jumpSessionids, proxy);
			}
		}).start();
	}
	
	public void loginWithTicket(Context context, final long yyuid, final byte[] yyTicket, final YYLoginListener.UdbListener listener) {
		final YYLoginListener proxy = new YYLoginListener(context, listener);

		Log.d(TAG, "username="+yyuid+", yyTicket="+yyTicket);
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				 OpenUdbSdk.INSTANCE.LoginWithTicket(yyuid, yyTicket, jumpAppids, jumpSessionids, null, proxy); 
			}
		}).start();
	}
	
	public void loginWithAccount(Context context, String passport, String accountInfo, final YYLoginListener.UdbListener listener) {
		YYLoginListener proxy = new YYLoginListener(context, listener);
		// Unlike the other login methods, this one calls the SDK on the caller's own thread.
		OpenUdbSdk.INSTANCE.LoginWithAccountInfo(passport, accountInfo,  jumpAppids, jumpSessionids, null, proxy);
	}
	
	/**
	 * Read by getJumpToken and holds 0 until setCurrentYYUid runs, so set it first.
	 */
	private long mCurYYUid;
	public void setCurrentYYUid(long yyuid) {
		mCurYYUid = yyuid;
	}
	
	public void getJumpToken(final GetTokenListener tokenLsn) {
		final YYJumpTokenListener jumpListener = new YYJumpTokenListener(util.getGlobalApplicationContext(), tokenLsn);
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// Reuses the shortcut login with the stored uid. Results go to
				// YYJumpTokenListener, which was built around tokenLsn.
				OpenUdbSdk.INSTANCE.ShortcutLogin(mCurYYUid, jumpAppids, jumpSessionids, jumpListener);
			}
		}).start();
		
	}
	
	public interface GetTokenListener {
		/**
		 * Receives the token that getJumpToken obtains.
		 */
		void onResult(String token);
	}

	public enum ResponseType {
		UnKnowed, Login, SendSmsForReg, SendSmdForChgPwd, DoSmsForReg, DoSmsForChgPwd 
	};
}
