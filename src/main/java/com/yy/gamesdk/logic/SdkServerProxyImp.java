/*
 * Sends guest account and YY account requests to the SDK server and turns the replies into typed
 * results for an ISdkServerCallback. Each method builds a POST StringRequest, adds it to the
 * shared Netroid queue and returns at once. getParams sends the fields as one 3DES-encrypted query
 * string in "c", plus VERSION in "v". A reply is decrypted to JSON: "sta" becomes the result code,
 * "msg" the message, and "data" fills the result object only on the accepted codes. Guest creation
 * stores a retrieve code, and guest login stores the reg value and the last user.
 */
package com.yy.gamesdk.logic;

import android.util.Log;

import com.duowan.mobile.netroid.AuthFailureError;
import com.duowan.mobile.netroid.DefaultRetryPolicy;
import com.duowan.mobile.netroid.Listener;
import com.duowan.mobile.netroid.NetroidError;
import com.duowan.mobile.netroid.Request;
import com.duowan.mobile.netroid.request.StringRequest;
import com.yy.gamesdk.data.GuestInfo;
import com.yy.gamesdk.data.SdkResponse;
import com.yy.gamesdk.data.UserInfo;
import com.yy.gamesdk.data.YYUserInfo;
import com.yy.gamesdk.net.Netroid;
import com.yy.gamesdk.utils.DES3;
import com.yy.gamesdk.utils.Singleton;
import com.yy.gamesdk.utils.util;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The class keeps no state between requests, since each method builds its own request and
 * listener, so one shared instance serves all callers.
 */
public class SdkServerProxyImp implements ISdkServerProxy {
	/**
	 * Holds the single shared instance, which this helper builds through create(); that is why the
	 * constructor can stay private.
	 */
	private static final Singleton<SdkServerProxyImp> SINGLETOR = new Singleton<SdkServerProxyImp>() {
		@Override
		protected SdkServerProxyImp create() {
			return new SdkServerProxyImp();
		}
	};
	
	private final String TAG = "SdkServerProxy";
	/**
	 * Sent as the "v" parameter on every request, next to the encrypted "c" payload.
	 */
	private final String VERSION = "3.0";
	
	private SdkServerProxyImp() {
	}
	
	public static SdkServerProxyImp getInstance() {
		return SINGLETOR.get();
	}
	
	@Override
	public void guestCreate(final String gameid, final String mid, final ISdkServerCallback<GuestInfo> callback) {
		// Registers a guest for a game and device id and reports its user id, password and
		// retrieve code.
		StringRequest sRequest = new StringRequest(Request.POST, "https://gamesdk.example/sdk/reg_guest.do", new Listener<String>() {

			@Override
			public void onSuccess(String response) {
				try {
					JSONObject jo = new JSONObject(DES3.decryptThreeDESECB(response));
					Log.i(TAG, "GuestCreate sta:" + jo.optInt("sta"));
					int code = jo.optInt("sta");
					String msg = jo.optString("msg");
					GuestInfo info = null;
					// A guest that is already registered is treated like success: data is still
					// parsed and the retrieve code saved. The caller gets the server's own code,
					// so it can tell the two cases apart. Any other code, or a missing data
					// object, leaves info null.
					if (ISdkServerCallback.ERR_SUCCESS == code || ISdkServerCallback.ERR_GUEST_ALREADY_REGUEST == code) {
						JSONObject  data = jo.optJSONObject("data");
						if (data != null) {
							info = new GuestInfo();
							info.userId = data.optString("userid");
							info.pwd = data.optString("pwd");	
							info.retCode = data.optString("ret_code");
							// Saved before the callback runs, keyed by the user id the server
							// returned.
							UserManagerImp.getInstance().saveRetrieveCode(info.userId, info.retCode);
						}
					}
					callback.onResult(code, msg, info);
				} catch (Exception e) {
					callback.onResult(ISdkServerCallback.ERR_FAILED, "", null);
				}
			}
			
			@Override
			public void onError(NetroidError error) {
				super.onError(error);
				error.printStackTrace();
				// A network failure maps to the same ERR_FAILED result as a parse failure, so
				// callers handle one failure shape.
				callback.onResult(ISdkServerCallback.ERR_FAILED, "", null);
			}
				
		}){
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map <String, String> params = new HashMap <String, String>();   
				try {
					// The whole plain query string, for example gameid=7&mid=abc, is
					// 3DES-encrypted. Values are joined without URL-encoding. A null argument
					// makes concat throw, and the catch then sends only "v".
					params.put("c", DES3.encryptThreeDESECB("gameid=".concat(gameid).concat("&mid=").concat(mid)));
				} catch (Exception e) {
					e.printStackTrace();
				}
				params.put("v", VERSION);
				return params;
			}
		};
		// Volley-style retry settings: 15000 ms initial timeout, one retry and a backoff
		// multiplier of 1.
		sRequest.setRetryPolicy(new DefaultRetryPolicy(15000, 1, 1f));
	    Netroid.addRequest(sRequest);		
	}

	@Override
	public void guestLogin(final String userId, final String pwd, final String gameId, final ISdkServerCallback<SdkResponse> callback) {

		StringRequest sRequest = new StringRequest(Request.POST, "https://gamesdk.example/sdk/guest_login.do", new Listener<String>() {

			@Override
			public void onSuccess(String response) {
				try {
					JSONObject jo = new JSONObject(DES3.decryptThreeDESECB(response));
					Log.i(TAG, "GuestLogin sta:" + jo.optInt("sta"));
					int code = jo.optInt("sta");
					String msg = jo.optString("msg");
					SdkResponse sdkObj = null;
					// Only exact success is accepted here; a guest that was already registered is
					// not.
					if (ISdkServerCallback.ERR_SUCCESS == code) {
						JSONObject data = jo.optJSONObject("data");
						if (data != null) {
							sdkObj = new SdkResponse();
							sdkObj.sid = data.optString("sid");
							sdkObj.time = data.optString("time");
							sdkObj.udbid = data.optLong("udbid");
							sdkObj.reg = data.optString("reg");
							// The reg value is stored before the login time is parsed, so it stays
							// saved even if a later step in this block throws.
							saveGuestReg(sdkObj.reg);
							Log.d("ling", "reg:" + sdkObj.reg);

							GuestInfo guestInfo = new GuestInfo();
							guestInfo.userId = userId;
							guestInfo.pwd = pwd;
							// The guest stored as the last user is built from the caller's own
							// credentials. Its nickname is "Guest" plus the id, for example
							// Guest12345.
							guestInfo.nickName = "Guest" + userId;
							guestInfo.frome = UserInfo.FROM_LOCAL;
							// Long.parseLong throws on an empty or non-numeric time. The catch
							// then reports ERR_FAILED even though the server returned success.
							guestInfo.time = Long.parseLong(sdkObj.time);
							UserManagerImp.getInstance().saveUserToLast(guestInfo);
						}	
					}	
				    callback.onResult(code, msg, sdkObj);
				} catch (Exception e) {
					callback.onResult(ISdkServerCallback.ERR_FAILED, "", null);			
				}
			}

			@Override
			public void onError(NetroidError error) {
				super.onError(error);
				callback.onResult(ISdkServerCallback.ERR_FAILED, "", null);			
			}
				
		}){
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map <String, String> params = new HashMap<>();   
				try {
					// The user id and password travel only inside the encrypted "c" value.
					params.put("c", DES3.encryptThreeDESECB("gameid=".concat(gameId).concat("&userid=").concat(userId)
							.concat("&pwd=").concat(pwd)));
				} catch (Exception e) {
					e.printStackTrace();
				} 
				params.put("v", VERSION);		
				return params;
			}
		};
		sRequest.setRetryPolicy(new DefaultRetryPolicy(15000, 1, 1f));
	    Netroid.addRequest(sRequest);			
	}

	@Override
	public void guestRetrieve(final String userId, final String retrieveCode, final ISdkServerCallback<GuestInfo> callback) {

		// Gets back a guest's user id and password from its retrieve code. Unlike guest creation,
		// nothing is stored locally.
		StringRequest sRequest = new StringRequest(Request.POST, "https://gamesdk.example/sdk/guest_recover.do", new Listener<String>() {

			@Override
			public void onSuccess(String response) {
				try {
					JSONObject jo = new JSONObject(DES3.decryptThreeDESECB(response));
					Log.i(TAG, "GuestRetrieve sta:" + jo.optInt("sta"));
					int code = jo.optInt("sta");
					String msg = jo.optString("msg");
					GuestInfo info = null;
					if (ISdkServerCallback.ERR_SUCCESS == code) {
						JSONObject data = jo.optJSONObject("data");
						if (data != null) {
							info = new GuestInfo();
							info.userId = data.optString("userid");
							info.pwd = data.optString("pwd");
						}
					}
					callback.onResult(code, msg, info);
				} catch (Exception e) {
					e.printStackTrace();
					callback.onResult(ISdkServerCallback.ERR_FAILED, "", null);
				}
			}
			
			@Override
			public void onError(NetroidError error) {
				super.onError(error);
				callback.onResult(ISdkServerCallback.ERR_FAILED, "", null);			
			}
				
		}){
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map <String, String> params = new HashMap <String, String>();   
				try {
					params.put("c", DES3.encryptThreeDESECB("userid=".concat(userId).concat("&retrieve_code=")
							.concat(retrieveCode)));
				} catch (Exception e) {
					e.printStackTrace();
				}
				params.put("v", VERSION);
				return params;
			}
		};
		// Allows two retries, one more than guest creation and guest login.
		sRequest.setRetryPolicy(new DefaultRetryPolicy(15000, 2, 1f));
	    Netroid.addRequest(sRequest);			
	}

	@Override
	public void guestConvert(final String gameid, final String userId, final String pwd, final String token, final String id1, final String id2, final String id3, 
			final String id4, final String stat, final String sig, final ISdkServerCallback<SdkResponse> callback) {

		// Turns a guest into a formal account. It sends the UDB token together with id1 to id4,
		// stat and sig, the same field names UdbManager.getSid collects.
		StringRequest sRequest = new StringRequest(Request.POST, "https://gamesdk.example/sdk/guest_formal.do", new Listener<String>() {

			@Override
			public void onSuccess(String response) {
				try {
					JSONObject jo = new JSONObject(DES3.decryptThreeDESECB(response));
					Log.i(TAG, "GuestConvert sta:" + jo.optInt("sta"));
					int code = jo.optInt("sta");
					String msg = jo.optString("msg");
					YYUserInfo userInfo = null;
					if (ISdkServerCallback.ERR_SUCCESS == code) {
						JSONObject data = jo.optJSONObject("data");
						if (data != null) {
							userInfo = new YYUserInfo();
							userInfo.yyuid = data.optLong("yyuid");
						}
					}
					// The caller receives only the code and message here; the data argument is
					// null in every case.
					callback.onResult(code, msg, null);
				} catch (Exception e) {
					e.printStackTrace();
					callback.onResult(ISdkServerCallback.ERR_FAILED, "", null);
				}
			}
			
			@Override
			public void onError(NetroidError error) {
				super.onError(error);
				callback.onResult(ISdkServerCallback.ERR_FAILED, "", null);			
			}
				
		}){
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map <String, String> params = new HashMap <String, String>();   
				try {
					params.put("c", DES3.encryptThreeDESECB("gameid=".concat(gameid)
							.concat("&userid=").concat(userId).concat("&pwd=").concat(pwd)
							.concat("&udb_token=").concat(token).concat("&id1=").concat(id1)
							.concat("&id2=").concat(id2).concat("&id3=").concat(id3)
							.concat("&id4=").concat(id4).concat("&stat=").concat(stat)
							.concat("&sig=").concat(sig)));
				} catch (Exception e) {
					e.printStackTrace();
				}
				params.put("v", VERSION);
				return params;
			}
		};
		// Three retries, the most of any request in this class.
		sRequest.setRetryPolicy(new DefaultRetryPolicy(15000, 3, 1f));
	    Netroid.addRequest(sRequest);			
	}

	@Override
	public void yyLogin(final String gameid, final String token, final ISdkServerCallback<SdkResponse> callback) {
		// Exchanges a UDB token for an SDK session and YY profile. Unlike guestLogin, it stores
		// nothing locally.
		StringRequest sRequest = new StringRequest(Request.POST, "https://gamesdk.example/sdk/yy_login.do", new Listener<String>() {

			@Override
			public void onSuccess(String response) {
				try {
					JSONObject jo = new JSONObject(DES3.decryptThreeDESECB(response));
					Log.i(TAG, "YYLogin sta:" + jo.optInt("sta"));
					int code = jo.optInt("sta");
					String msg = jo.optString("msg");
					SdkResponse sdkObj = null;
					if (ISdkServerCallback.ERR_SUCCESS == code) {
						JSONObject data = jo.optJSONObject("data");
						if (data != null) {
							sdkObj = new SdkResponse();
							sdkObj.sid = data.optString("sid");
							sdkObj.time = data.optString("time");
							sdkObj.udbid = data.optLong("udbid");
							
							YYUserInfo info = new YYUserInfo();
							info.yyuid = data.optLong("yyuid");
							info.nickName = data.optString("nickName");
							info.favicon = data.optString("favicon");
							info.cellphone = data.optString("cellphone");
							info.email = data.optString("email");
							info.sex = data.optInt("sex");
							info.time = Long.parseLong(sdkObj.time);
							// The profile is attached to the session object, so one callback value
							// carries both.
							sdkObj.userInfo = info;
						}				
					}
					
					callback.onResult(code, msg, sdkObj);
				} catch (Exception e) {
					e.printStackTrace();
					// Unlike the guest methods, this catch and the network error path pass the
					// error message to the caller instead of an empty string.
					callback.onResult(ISdkServerCallback.ERR_FAILED, e.getMessage(), null);			
				}
			}
			
			@Override
			public void onError(NetroidError error) {
				super.onError(error);
				callback.onResult(ISdkServerCallback.ERR_FAILED, error.getMessage(), null);			
			}
				
		}){
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map <String, String> params = new HashMap <String, String>();   
				try {
					params.put("c", DES3.encryptThreeDESECB("gameid=".concat(gameid).concat("&udb_token=").concat(token)));
				} catch (Exception e) {
					e.printStackTrace();
				}
				params.put("v", VERSION);
				return params;
			}
		};
		sRequest.setRetryPolicy(new DefaultRetryPolicy(15000, 1, 1f));
	    Netroid.addRequest(sRequest);			
	}

    /**
     * Stores the reg value from the last successful guest login under GUEST_REG_JSON. getGuestReg
     * reads it back statically, so callers need no instance.
     */
    private void saveGuestReg(String json) {
        util.saveString("GUEST_REG_JSON", json);
    }

    public static String getGuestReg() {
        return util.getString("GUEST_REG_JSON");
    }
}
