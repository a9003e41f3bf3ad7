/*
 * Shows a password-recovery web page in a WebView under a header whose back button closes the
 * screen. onCreate inflates the layout by resource name and wires the header views in findView,
 * then configures and loads the WebView in initView. The page client shows a loading indicator
 * when a page starts and hides it when the page finishes. The page can call sendCommand on the
 * "external" JavaScript object, and only the "gamecenter" command has any effect: it finishes the
 * activity.
 */
package com.yy.gamesdk.act;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.yy.gamesdk.view.ActivityResizeForInput;

public class YYForgetPasswordActivity extends ResActivity {
    private static final String TAG = "YYForgetPasswordActivity";

    private WebView mWebView;
    private View mProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        findView();
        initView();
    }

    private void findView() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent and then set as content, so the getViewByName lookups below can
        // find the header and the WebView.
        View resView = inflater.inflate(getLayoutID("yyg_forget_password"), null);
        setContentView(resView);

        TextView headTextView = (TextView) getViewByName("header_title");
        headTextView.setText(getStringID("yyg_title_forget"));
        mProgressBar = getViewByName("loading_progressbar");

        getViewByName("header_rightbtn").setVisibility(View.GONE);
        getViewByName("header_back").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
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
        // LOAD_NO_CACHE makes each load of the page fetch it from the network instead of the
        // cache.
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Pages call this as window.external.sendCommand; the method runs on a WebView thread, not
        // the UI thread, and params is never read.
        mWebView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void sendCommand(String cmd, String params) {
                if ("gamecenter".equals(cmd)) {
                    finish();
                }
            }
        }, "external");
        mWebView.setWebViewClient(new WeiboWebViewClient());
        ActivityResizeForInput.assistActivity(this);
        mWebView.loadUrl("https://account.example/p/pwd/fgt/m/index.do");
    }

    private class WeiboWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.d(TAG, "Redirect URL: " + url);
            // Returning false lets the WebView load every redirect itself, so navigation stays
            // inside this screen.
            return false;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                                    String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.d(TAG, "onPageStarted URL: " + url);
            super.onPageStarted(view, url, favicon);
            // Drop the interfaces the system registers for accessibility
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // Done on every page start, and only on API 11 and up, where
                // removeJavascriptInterface exists.
                mWebView.removeJavascriptInterface("accessibility");
                mWebView.removeJavascriptInterface("accessibilityTraversal");
            }
            // Shown on every page start, including redirects, and hidden again in onPageFinished.
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Log.d(TAG, "onPageFinished URL: " + url);
            mProgressBar.setVisibility(View.GONE);
            // The WebView is made visible here, so a layout that starts it hidden reveals it only
            // after the first page has finished.
            mWebView.setVisibility(View.VISIBLE);
        }
    }
}
