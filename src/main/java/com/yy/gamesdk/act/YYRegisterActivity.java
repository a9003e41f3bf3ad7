/*
 * Hosts the web registration page in a JavaScript-enabled WebView with caching turned off. The
 * page can close the activity by calling external.sendCommand with the command "gamecenter". Page
 * starts and finishes toggle a loading spinner, and page starts also strip two accessibility
 * bridge objects from the WebView. The back key walks the WebView's history before closing the
 * activity.
 */
package com.yy.gamesdk.act;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.yy.gamesdk.logic.UdbManager;
import com.yy.gamesdk.logic.YYLoginListener;
import com.yy.gamesdk.view.ActivityResizeForInput;

import org.json.JSONObject;

public class YYRegisterActivity extends ResActivity {

	private static final String TAG = "YYRegisterActivity";

	private WebView mWebView;

	private View mProgressBar;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		findView();
		initView();
	}

	private void findView() {
		
		LayoutInflater flater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View view = flater.inflate(getLayoutID("yyg_register"), null);
		setContentView(view);
		
		TextView title = (TextView) getViewByName("header_title");
		title.setText(getStringID("yyg_regist"));

		mProgressBar = getViewByName("loading_progressbar");

		View btn = getViewByName("header_rightbtn");
		btn.setVisibility(View.GONE);

		View back = getViewByName("header_back");
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mWebView = (WebView) getViewByName("webview");
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initView() {
		mWebView.setVerticalScrollBarEnabled(false);
		mWebView.setHorizontalScrollBarEnabled(false);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		// Exposed to pages as window.external. Only the "gamecenter" command is acted on, and its
		// json argument is ignored.
		mWebView.addJavascriptInterface(new Object() {
			@JavascriptInterface
			public void sendCommand(String cmd, String json) {
				if ("gamecenter".equals(cmd)) {
					YYRegisterActivity.this.finish();
				}
			}
		}, "external");

		mWebView.setWebViewClient(new WeiboWebViewClient());

		// Lets the window adjust for the soft keyboard so the registration form fields stay
		// visible while typing.
		ActivityResizeForInput.assistActivity(this);

		mWebView.loadUrl("https://register.example/reg/wap/reg4Wap.do?appid=YOUR_APP_ID&mode=wap&action=3");
	}

	private void loginWithAccountInfo(String json) {
		try {
			String passport = "";
			String acctInfo = "";
			JSONObject jsonObj = new JSONObject(json);
			if (!jsonObj.isNull("passport") && !jsonObj.isNull("acctInfo")) {
				passport = jsonObj.getString("passport");
				acctInfo = jsonObj.getString("acctInfo");
			}

			UdbManager.getInstance().loginWithAccount(YYRegisterActivity.this,
					passport, acctInfo, new YYLoginListener.UdbListener() {

						@Override
						public void onResult(int errorCode, Bundle data) {
							YYRegisterActivity.this.finish();
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// With history, one back press goes back one page and returns false. Without history
			// the activity finishes and the event still reaches super.onKeyDown.
			if (mWebView != null && mWebView.canGoBack()) {
				mWebView.goBack();
				return false;
			} else {
				finish();
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	private class WeiboWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.d(TAG, "Redirect URL: " + url);
			// Returning false lets the WebView load every redirect itself, keeping the
			// registration flow inside this view.
			return false;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Log.d(TAG, "onPageStarted URL: " + url);
			
			// Repeated on every page start so the named bridges are gone before each page's
			// scripts run. The call needs API 11 (HONEYCOMB).
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				mWebView.removeJavascriptInterface("accessibility");
				mWebView.removeJavascriptInterface("accessibilityTraversal");
			}
			super.onPageStarted(view, url, favicon);

			mProgressBar.setVisibility(View.VISIBLE);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			Log.d(TAG, "onPageFinished URL: " + url);
			// Hides the spinner and makes the WebView visible once any page finishes, including
			// error pages.
			mProgressBar.setVisibility(View.GONE);

			mWebView.setVisibility(View.VISIBLE);
		}
	}
}
