/*
 * Runs a payment page in a WebView and works out whether the payment succeeded before the activity
 * closes. Success can be signalled four ways: the JavaScript "gamecenter" bridge, a PayManager
 * callback, a broadcast on PAYMENTRESPONSE, or a page URL containing "success.do". These write the
 * shared fields mPayResult and mPayFromBankSuccess. Every exit (header back button, back key,
 * closePage from the page) goes through onBack and checkOrder. checkOrder may hold the user on the
 * page a few times while a bank payment's result is still pending. On close, sendPaymentResult
 * reports success or cancel through Report and RefreshEventManager.
 */
package com.yy.gamesdk.act;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.yy.gamesdk.callbacks.YYGameSDKCallback;
import com.yy.gamesdk.common.RefreshEventManager;
import com.yy.gamesdk.logic.Report;
import com.yy.gamesdk.payment.PayManager;
import com.yy.gamesdk.utils.util;
import com.yy.gamesdk.view.ActivityResizeForInput;

public class YYGPayWeb extends ResActivity implements View.OnClickListener,
		PayManager.PayListener {

	private static final String TAG = "YYAccount_WebViewDialog";

    // 最多尝试3次查询充值结果
    private static final int MAX_PRESS_COUNT = 3;

    private WebView mWebView;
    
    private String mUrl;

    private ViewGroup mWebviewLayout;

    static FrameLayout.LayoutParams FILL = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.FILL_PARENT,
            FrameLayout.LayoutParams.FILL_PARENT);

    private static final String PAY_RESULT = "pay_result";

    // 储存充值结果
    private volatile int mPayResult = -1;

    private Handler mHandler = new Handler();
    
    private ImageButton mBack;
    
    /**
     * Shown while a page loads and hidden in onPageFinished or when onBack's callback fires.
     */
    private LinearLayout mProgressBar;
    
    // 最后一次的页面是否为银联的取消支付页面
    private boolean mLastIsUnionCancelPage=false;
    
    /**
     * Set when the bank side reports success but no final result has arrived yet. It makes
     * checkOrder ask the user to wait instead of closing.
     */
    private volatile boolean mPayFromBankSuccess = false;
    
    public static final String PAYMENTRESPONSE = "com.com.yy.gamesdk.act.YYGPayWeb.payment";
    /**
     * Registered on the application context in registPaymentReceiver and removed in onDestroy, so
     * it lives exactly as long as this activity.
     */
    BroadcastReceiver paymentNotify = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(PAYMENTRESPONSE)) {
                // A missing ErrorCode extra defaults to -1 and is handled as a failure.
                int rValue = intent.getIntExtra("ErrorCode", -1);
                if (rValue == 0) {
                	Log.i(TAG, "Pay from bank success.");
                	mPayFromBankSuccess = true;
                } else {
                	// On failure the result is reported and the activity closed right away.
                	// sendPaymentResult posts its work to the UI thread, so calling it from this
                	// thread works.
                	new Thread(new Runnable() {
    					@Override
    					public void run() {
    						sendPaymentResult();
    						finish();
    					}
    				}).start();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        mUrl = intent.getStringExtra("pay_url");
        mLastIsUnionCancelPage = false;
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFeatureDrawableAlpha(Window.FEATURE_OPTIONS_PANEL, 0);
        
        LayoutInflater flater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View view = flater.inflate(getLayoutID("yyg_pay_webview"), null);
        setContentView(view);
        
        mWebviewLayout = (ViewGroup) findViewById(getViewID("webviewlayout"));
        mWebView = (WebView) findViewById(getViewID("webview"));
        TextView title = (TextView) findViewById(getViewID("header_title"));
        title.setText("充值");
        
        Button right = (Button) findViewById(getViewID("header_rightbtn"));
        right.setVisibility(View.INVISIBLE);
        
        init();
        ActivityResizeForInput.assistActivity(this);
    }

    
    @SuppressLint("SetJavaScriptEnabled")
	private void init() {
        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebView.setWebViewClient(new WeiboWebViewClient());
        mWebView.setLayoutParams(FILL);
        
        // The page reaches this object as window.gamecenter. Each method runs off the UI thread,
        // which is why closePage posts through mHandler.
        mWebView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void onPayResult(int payResult) {
                Log.d(TAG, "onPayResult:" + payResult);
                // A page-reported result also sets the bank flag. A non-zero result therefore
                // still makes checkOrder wait up to MAX_PRESS_COUNT presses.
                mPayResult = payResult;
                mPayFromBankSuccess = true;
            }

            @JavascriptInterface
            public void closePage() {
                Log.i(TAG, "closePage");
                mHandler.post(new Runnable() {// 注意当前线程不是ui线程

                            @Override
                            public void run() {
                                onBack();
                            }
                        });
            }

            @JavascriptInterface
            public void payFor10086(String itemName, String price) {

            }

            @JavascriptInterface
            public void onPaying(String orderId) {
                Log.d(TAG, "order id is:" + orderId);
            }
        }, "gamecenter");

        PayManager.getInstance().registPayment(YYGPayWeb.this, mWebView);
        Report.setWebView(mWebView);
        
        // The page starts loading before the receiver and back button are set up. Any callback
        // arriving early only writes the volatile fields.
        mWebView.loadUrl(mUrl);

        // 注册广播，充值广播
        registPaymentReceiver();
        
        mBack = (ImageButton) findViewById(getViewID("header_back"));
        mBack.setOnClickListener(this);
        
        mProgressBar = (LinearLayout) findViewById(getViewID("pay_loading_progressbar"));
        mProgressBar.setVisibility(View.VISIBLE);
        
        fixLoophole();
    }
    
    @SuppressLint("NewApi") 
    private void fixLoophole(){
    	// removeJavascriptInterface exists only from API 11 (HONEYCOMB), hence the version check
    	// before removing that bridge name.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mWebView.removeJavascriptInterface("searchBoxJavaBridge_");
        }
    }
    
    /**
     * 检测是否有充值订单
     */
    protected void onBack() {
    	// Every exit path funnels through here, so a pending bank result can delay closing. The
    	// callback hides the spinner and closes through onBackPressed, which also reports the
    	// result.
    	checkOrder(new YYGameSDKCallback<String>() {
			
			@Override
			public void callback(int errorCode, String data) {
				mProgressBar.setVisibility(View.GONE);
				onBackPressed();
				
			}
		});
    }

    @Override
    public void onResume() {
        super.onResume();
        PayManager.getInstance().addListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        PayManager.getInstance().removeListenner(this);
        unregistPaymentReceiver();
    }

    @Override
    public void onBackPressed() {
        // The result is reported before the activity finishes, so listeners hear success or cancel
        // exactly when the page closes this way.
        sendPaymentResult();
        super.onBackPressed();
    }

    private void sendPaymentResult() {
        runOnUiThread(new Runnable() {
            public void run() {
                // Only a result of exactly 0 counts as success; -1 or any other code is reported
                // as cancel. The raw value is passed along with the event.
                if (mPayResult == 0) {
                	Report.onEvent(util.getGlobalApplicationContext(), "pay_result/success", null);
                    RefreshEventManager.notifyRefreshEvent(
                            RefreshEventManager.RefreshType.YY_PAY_SUCCESS,
                            mPayResult);
                } else {
                	Report.onEvent(util.getGlobalApplicationContext(), "pay_result/cancel", null);
                    RefreshEventManager.notifyRefreshEvent(
                            RefreshEventManager.RefreshType.YY_PAY_CANCEL,
                            mPayResult);
                }
            }
        });
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // The WebView is detached from its parent before destroy(). Any exception during teardown
        // is swallowed so closing the window continues.
        try {
            if (mWebviewLayout != null)
                mWebviewLayout.removeView(mWebView);
            
            if (mWebView != null) {
                mWebView.stopLoading();
                mWebView.destroy();
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onClick(View v) {
    	if(v.getId() == mBack.getId()){
    		// Disabled to ignore repeated taps while checkOrder decides. Only checkOrder's waiting
    		// branch enables it again.
    		v.setEnabled(false);
    		onBack();
    	}
    }

    @Override
    public void onPayResult(int errorCode) {
        // A PayManager success marks the result and leaves at once, since checkOrder then passes
        // immediately. Any other code reloads the original pay URL so the user can retry.
        if (errorCode == 0) {
            mPayResult = 0;
            onBack();
        } else {
            mWebView.loadUrl(mUrl);
        }
    }

    /**
     * 注册充值广播
     */
    private boolean registPaymentReceiver() {
        IntentFilter intentFilter = new IntentFilter(PAYMENTRESPONSE);
        // Registered on the application context, so unregistPaymentReceiver must unregister on
        // that same context, or the platform throws IllegalArgumentException.
        util.getGlobalApplicationContext().registerReceiver(paymentNotify,
                intentFilter);
        return true;
    }

    private void unregistPaymentReceiver() {
        util.getGlobalApplicationContext().unregisterReceiver(paymentNotify);
    }
    
    /**
     * Counts exits attempted while a bank result is pending. It is never reset, so the count holds
     * for the life of the activity.
     */
    private int mBackClickTimes = 0;
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed (returns true) and routed to onBack, so checkOrder runs instead
        // of the default immediate finish.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }
    
    /**
     * 询问结果,银行支付成功但结果未到时最多等待MAX_PRESS_COUNT次返回
     */
    private void checkOrder(final YYGameSDKCallback<String> callback) {
    	// Example with mPayResult -1 and the bank flag set: press 1 gives count 1 (toast, button
    	// re-enabled), press 2 gives count 2 (toast again), and press 3 gives count 3, which is
    	// not below 3, so the callback closes with -1. Without the bank flag, the page closes on
    	// the first press.
    	synchronized (this) {
    		if (mPayResult == 0) {
    			callback.callback(mPayResult, "");
            } else if (mPayFromBankSuccess) {
            	mBackClickTimes++;
            	if (mBackClickTimes < MAX_PRESS_COUNT) {
					util.toast_short("正在等待充值结果...");
					mBack.setEnabled(true);
				} else {
					callback.callback(-1, "");
				}
            } else {
				callback.callback(-1, "");
			}
		}
	}
    
    /**
     * pay page webview
     * 
     */
    private class WeiboWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.d(TAG, "Redirect URL: " + url);
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.d(TAG, "onPageStarted URL: " + url);
            // Reaching a URL that contains "success.do" is treated as a completed payment.
            if (url.contains("success.do")) {
    	        mPayResult = 0;
    	     }
            
            // If the previous finished page set mLastIsUnionCancelPage, the next page start closes
            // the activity unless its URL contains both substrings. Otherwise the flag is cleared
            // and the spinner shown.
            if(mLastIsUnionCancelPage && (
            		!url.contains("waphigh.bypay.cn") || !url.contains("sureOrder.ac"))){
            	onBackPressed();
            }else{
            	mLastIsUnionCancelPage = false;
                super.onPageStarted(view, url, favicon);
                mProgressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Log.d(TAG, "onPageFinished URL: " + url);
            super.onPageFinished(view, url);
            
            // Marks that this confirm page was the last one loaded, for the check in
            // onPageStarted.
            if(url.contains("waphigh.bypay.cn") && url.contains("toConfirm.ac")){
            	mLastIsUnionCancelPage=true;
            }
           
            mProgressBar.setVisibility(View.GONE);
            
            mWebView.setVisibility(View.VISIBLE);
        }
    }
}
