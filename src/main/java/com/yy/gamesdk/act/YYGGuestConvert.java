/*
 * Turns a guest account into a registered one. It reads the stored guest registration data, opens
 * a registration page with those values as query parameters, and waits for the page to report the
 * new account through the "external" JavaScript bridge. The bridge posts to mHandler, parses the
 * passport and account info, and calls login. login signs in with the new account, fetches a jump
 * token, and asks the SDK server to convert the guest. On success the stored guest is removed and
 * the activity returns RESULT_OK with the passport; if the server conversion fails, the guest is
 * restored as the last user.
 */
package com.yy.gamesdk.act;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.yy.gamesdk.data.GuestInfo;
import com.yy.gamesdk.data.SdkResponse;
import com.yy.gamesdk.logic.GameInfoManager;
import com.yy.gamesdk.logic.ISdkServerCallback;
import com.yy.gamesdk.logic.Report;
import com.yy.gamesdk.logic.SdkServerProxyImp;
import com.yy.gamesdk.logic.UdbManager;
import com.yy.gamesdk.logic.UserManagerImp;
import com.yy.gamesdk.logic.YYLoginListener;
import com.yy.gamesdk.utils.StringUtil;
import com.yy.gamesdk.utils.UrlBuilder;
import com.yy.gamesdk.utils.util;
import com.yy.gamesdk.view.ActivityResizeForInput;
import com.yy.gamesdk.view.BaseDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class YYGGuestConvert extends ResActivity implements View.OnClickListener {
	public static final String TAG = "YYGameExt";

	/**
	 * Base address of the registration page; createUrl adds the guest parameters and sig to it.
	 */
	public static final String CONVERTHOST = "https://register.example/reg/visitor/mobile/reg4Mobile.do";
	
	private ImageButton mBack;
	private WebView mWebView;
	private LinearLayout mProgressBar;
	private ViewGroup mWebviewLayout;
	
	/**
	 * Set by createUrl from the stored guest data and sent to the server again in login's
	 * guestConvert call; id4 is set later from the bridge payload.
	 */
	String appid;
	String id1;
	String id2;
	String id3;
	String stat;
	String sig;
	String id4;
	
	/**
	 * Keys shared by the guest registration JSON, the Bundle built from it and the query
	 * parameters of the page URL.
	 */
	final String REGTYPE = "regType";
	final String APPID = "appid";
	final String ID1 = "id1";
	final String ID2 = "id2";
	final String ID3 = "id3";
	final String STAT = "stat";
	final String ACTION = "action";
	final String SIG = "sig";
	/**
	 * Created while the activity is constructed on the main thread, so Runnables posted from the
	 * JavaScript bridge run on the UI thread.
	 */
	private Handler mHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because window features cannot be requested once
		// content has been added.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFeatureDrawableAlpha(Window.FEATURE_OPTIONS_PANEL, 0);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View resView = inflater.inflate(getLayoutID("yyg_guestconvert_webview"), null);
		setContentView(resView);
		
		mWebviewLayout = (ViewGroup) findViewById(getViewID("webviewlayout"));
		mWebView = (WebView) findViewById(getViewID("webview"));	
		((TextView) findViewById(getViewID("header_title"))).setText("游客转正");	
		findViewById(getViewID("header_rightbtn")).setVisibility(View.INVISIBLE);
		mBack = (ImageButton) findViewById(getViewID("header_back"));
		mBack.setOnClickListener(this);
		
		mProgressBar = (LinearLayout) findViewById(getViewID("pay_loading_progressbar"));
		// Visible from the start until the first onPageFinished hides it.
		mProgressBar.setVisibility(View.VISIBLE);
		
		// init may call finish when no registration data exists, but onCreate still continues to
		// the resize helper and the click report.
		init();
		
		ActivityResizeForInput.assistActivity(this);
		Report.onEvent(this, "click/guestconvert", null);
	}
	
	private String createUrl() {
		// Returns null when getRegInfo finds no stored data or cannot parse it, and init then
		// finishes the activity.
		Bundle params = getRegInfo();
		
		if(params == null){
			return null;
		}
		
		params.getString(REGTYPE);
		appid = params.getString(APPID);
		id1 = params.getString(ID1);
		id2 = params.getString(ID2);
		id3 = params.getString(ID3);
		stat = params.getString(STAT);
		sig = params.getString(SIG);

		UrlBuilder urlBuilder = new UrlBuilder(CONVERTHOST);
		urlBuilder.add(APPID, appid);
		urlBuilder.add(ID1, id1);
		urlBuilder.add(ID2, id2);
		urlBuilder.add(ID3, id3);
		urlBuilder.add(STAT, stat);
		// action is fixed at "5" for every request; the other values come from the stored guest
		// data.
		urlBuilder.add(ACTION, "5");
		String url = urlBuilder.Build();
		// sig is appended after the other parameters
		url = url + "&" + SIG + "=" + sig;
		
		return url;
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void init() {
		mWebView.setVerticalScrollBarEnabled(false);
		mWebView.setHorizontalScrollBarEnabled(false);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		mWebView.setWebViewClient(new WeiboWebViewClient());
		// Registered as "external" before the page loads. sendCommand only logs cmd, so any
		// command with non-empty params is treated as the registration result.
		mWebView.addJavascriptInterface(new Object() {
			@JavascriptInterface
            public void sendCommand(final String cmd, final String params) {
				Log.i(TAG, cmd);
		        mHandler.post(new Runnable() {
		            @Override
		            public void run() {
		            	// The payload must be JSON with acctInfo, passport and id4; a missing key
		            	// throws JSONException, which shows a failure toast and reports the faild
		            	// event.
		            	if(params != null && params.length() != 0){
							try {
								JSONObject jsonObject = new JSONObject(params);
								final String accinfo = jsonObject.getString("acctInfo");
								final String passport = jsonObject.getString("passport");
								id4 = jsonObject.getString("id4");
								// The success event is reported as soon as login starts, before
								// the asynchronous sign-in and server conversion finish.
								login(passport, accinfo);
								
								Report.onEvent(YYGGuestConvert.this, "guest_convert_result/success", null);
							} catch (JSONException e) {
								e.printStackTrace();
								toast("注册失败："+params);
								Report.onEvent(YYGGuestConvert.this, "guest_convert_result/faild", null);
							} 
		            	}else{
		            		// Null or empty params only show a toast; no event is reported.
		            		toast("注册失败："+params);
		            	}
		            }
		        });
            }
		}, "external");
		String url = createUrl();
		if (url == null) {
			finish();
		} else {
			mWebView.loadUrl(url);
		}
	}
	
	/**
	 * Guest info is read before logging in and removed only once the server has converted the
	 * guest. The local guestInfo supplies userId and pwd to guestConvert, and is made the last
	 * user again when the conversion fails, so it can be retried.
	 */
	private void login(final String passport, final String accinfo) {
		toast("成功转化成正式帐号");
		showProgress("正在使用YY账号重新登录",false);
		final GuestInfo guestInfo = UserManagerImp.getInstance()
				.getGuestInfo();
		// Without stored guest info there is no userId or pwd to send to guestConvert, so the flow
		// stops and asks for a manual login.
		if (guestInfo == null) {
			hideProgress();
			toast("登录状态异常,请手动进行登录");
			return;
		}
		UdbManager.getInstance().loginWithAccount(util.getGlobalApplicationContext(), passport, accinfo,new YYLoginListener.UdbListener() {
			
			@Override
			public void onResult(int errorCode, Bundle info) {
				
				// The progress dialog is hidden through runOnUiThread as soon as the login result
				// arrives, whatever the errorCode.
				YYGGuestConvert.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
		                hideProgress();
					}
				});
				
				Log.d(TAG, "errorCode=" + errorCode + ", info=" + info.toString());

				// 1 means the login succeeded
				if (errorCode == ISdkServerCallback.ERR_SUCCESS) {
					try {
						// The flow goes on to guestConvert only when the token is non-null;
						// otherwise nothing more happens.
						UdbManager.getInstance().getJumpToken(new UdbManager.GetTokenListener() {
									@Override
									public void onResult(String token) {
										if (token != null) {
											String gameId = GameInfoManager.getInstance().getAppInfo().getAppId();
											// Sends the guest's stored credentials with the jump
											// token, the id1 to id3, stat and sig values from
											// createUrl, and id4 from the bridge payload.
											SdkServerProxyImp.getInstance().guestConvert(gameId, guestInfo.userId,
													guestInfo.pwd, token, id1, id2, id3, id4, stat, sig, new ISdkServerCallback<SdkResponse>() {
														@Override
														public void onResult(int errCode, String errMsg, SdkResponse data) {
															// Only errCode 1 is a conversion: the caller then
															// receives RESULT_OK with the passport under
															// "PASSPORT".
															if (errCode != ISdkServerCallback.ERR_SUCCESS) {
																UserManagerImp.getInstance().saveUserToLast(guestInfo);
																toastOnUiThread("转正失败：" + errMsg);
																return;
															}
															UserManagerImp.getInstance().removeGuestInfo();
															// setResult and finish are posted to the UI thread,
															// as the failure path does with its toast.
															YYGGuestConvert.this.runOnUiThread(new Runnable() {
																@Override
																public void run() {
																	Intent intent = new Intent();
																	intent.putExtra("PASSPORT", passport);
																	setResult(Activity.RESULT_OK, intent);
																	finish();
																}
															});
														}
													});
										}
									}
								});
					} catch (Exception er) {
					}
				} else {
					hideProgress();
					toast("登录状态异常,请手动进行登录");
				}
			}
		});
	}
	
	/**
	 * Shown when the intent sets showConvertDialog. The positive button only closes the dialog and
	 * leaves the registration page open; the negative button finishes the activity.
	 */
	private void showConvertDialog() {
		final BaseDialog.Builder builder = new BaseDialog.Builder(this);
		builder.setTitle("游客转正");
		builder.setMessage("你当前登录状态为游客,需要完善资料才能使用该功能噢");
		builder.setPositiveButton("马上完善",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						builder.dismiss();
					}
				});
		builder.setNegativeButton("不,继续试玩",
	        new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	                finish();
	            }
		});
		builder.show();
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The flag is read when the window attaches, so the dialog is built once the activity's
		// window exists.
		boolean showConvertDialog = getIntent().getBooleanExtra("showConvertDialog", false);
		if(showConvertDialog){
			showConvertDialog();
		}
	}
	
	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		try {
			// The WebView is removed from its parent before stopLoading and destroy are called on
			// it.
			if(mWebviewLayout != null) {
				mWebviewLayout.removeView(mWebView);
			}
			if(mWebView != null){
				mWebView.stopLoading();
				mWebView.destroy();
			}
		} catch (Exception e) {
		}
	}	
	
	private class WeiboWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.d(TAG, "Redirect URL: " + url);
			// Defers to WebViewClient, which by default returns false, so redirects load inside
			// this WebView.
			return super.shouldOverrideUrlLoading(view, url);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description,
				String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// Drop the interfaces the system registers for accessibility
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				// Done on every page start, and only on API 11 and up, where
				// removeJavascriptInterface exists.
				mWebView.removeJavascriptInterface("accessibility");
				mWebView.removeJavascriptInterface("accessibilityTraversal");
			}
			Log.d(TAG, "onPageStarted URL: " + url);
			mProgressBar.setVisibility(View.VISIBLE);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			Log.d(TAG, "onPageFinished URL: " + url);
			mProgressBar.setVisibility(View.GONE);
			mWebView.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onClick(View view) {
		// Only the header back button is registered with this listener.
		if (view.getId() == mBack.getId()) {
			YYGGuestConvert.this.finish();
		}
	}
	
	private Bundle getRegInfo() {
		Bundle info = null;
		String json = SdkServerProxyImp.getGuestReg();
		// No stored data shows a toast and returns null. A parse error or any missing key returns
		// null without a toast. Either way createUrl returns null.
		if(StringUtil.isNullOrEmpty(json)){	
			toast("获取游客信息失败");
		}else{
			info = new Bundle();
			try {
				JSONObject jsonObject = new JSONObject(json);
				info.putString(REGTYPE, jsonObject.getString(REGTYPE));
				info.putString(APPID, jsonObject.getString(APPID));
				info.putString(ID1, jsonObject.getString(ID1));
				info.putString(ID2, jsonObject.getString(ID2));
				info.putString(ID3, jsonObject.getString(ID3));
				info.putString(STAT, jsonObject.getString(STAT));
				info.putString(SIG, jsonObject.getString(SIG));
			} catch (JSONException e) {
				e.printStackTrace();
				return null;
			}
		}
		return info;
	}
}
