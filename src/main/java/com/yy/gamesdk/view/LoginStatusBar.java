/*
 * Shows a welcome bar for the logged-in user as a floating window at the top of the screen, then
 * fades it out and removes it. showAndSlowHide adds the bar through showLoginStatusBar and starts
 * a Handler loop that ticks every interval milliseconds, raising currentShowTimes and lowering the
 * window alpha until the count reaches totalSec. welcomeShow records whether the bar was
 * dismissed, so an activity resume either replays the bar or keeps it hidden.
 * hideLoginStatusBarOnPause only detaches the window and leaves that state as it is.
 */
package com.yy.gamesdk.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.yy.gamesdk.YYGame;
import com.yy.gamesdk.data.GuestInfo;
import com.yy.gamesdk.data.UserInfo;
import com.yy.gamesdk.logic.GameInfoManager;
import com.yy.gamesdk.logic.UserManagerImp;
import com.yy.gamesdk.utils.util;

import java.util.concurrent.atomic.AtomicInteger;

@SuppressLint("NewApi")
public class LoginStatusBar {
	// 设置为成员变量用来隐藏欢迎消息
	private View mView;
	BroadcastReceiver receiver;
	/**
	 * -1 before the first show, 1 once showLoginStatusBar gets past the finishing check, and 0
	 * after hideLoginStatusBar; showLoginStatusBarOnResume replays the bar for -1 and 1.
	 */
	int welcomeShow = -1;
	Context mContext;
	AtomicInteger currentShowTimes = new AtomicInteger();
	WindowManager.LayoutParams mParams = new WindowManager.LayoutParams();
	/**
	 * With 100 ms ticks and 30 ticks in total, the bar lasts about 3 seconds, and the last 20
	 * ticks (2 seconds) fade it out.
	 */
	final int interval = 100;
	final int totalSec = 30;
	final int alphaSec = 20;
	public synchronized void showLoginStatusBar(Context context){
		//如果不是Activity的Context不显示消息。因为登录的时候需要Activity。
		if(context instanceof Activity)
		{
			//如果Activity已经finishing, 不显示Status条
			try{
				if(((Activity)context).isFinishing()){
					return;
				}
				mContext = context;
				// The mView == null guard stops a second call from adding another bar while one is
				// already attached.
				if (GameInfoManager.getInstance().getAppInfo().isLogin() && mView == null) {
					LinearLayout linearLayout = new LinearLayout(context);
					mView = LayoutInflater.from(context).inflate(util.getLayoutID("yyg_sdk_login_topbar"), linearLayout);
					Activity ac = (Activity)context;
					WindowManager wm = (WindowManager) ac.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
					mParams.type = WindowManager.LayoutParams.TYPE_PHONE;
					mParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
					mParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
					mParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
					mParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
					mParams.alpha = 1.0f;
					mParams.format = PixelFormat.RGBA_8888;
					final DisplayMetrics dm = util.getDisplayMetrics();
					// Offset 5 dp below the top edge, e.g. 10 px at density 2.
					mParams.y = (int)(5*dm.density);
					wm.addView(mView, mParams);
					// Restart the tick count so a fresh bar begins fully opaque.
					currentShowTimes.set(0);
					mView.setOnClickListener(new View.OnClickListener(){

						@Override
						public void onClick(View v) {
							// Tapping before the count reaches totalSec resets it, which restarts
							// the opaque phase and postpones the fade.
							if(currentShowTimes.get() >= totalSec){
								hideLoginStatusBar();
							}
							else{
								currentShowTimes.set(0);
							}
							
						}
						
					});
					mView.findViewById(util.getViewID("loginShiftBtn")).setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							hideLoginStatusBar();
							YYGame.getInstance().logout(ac);
							YYGame.getInstance().login(ac);
						}
					});

					UserInfo userInfo = UserManagerImp.getInstance().getLastUserInfo();
					String username = userInfo != null ? userInfo.nickName : "";
					TextView text = (TextView) mView.findViewById(util.getViewID("loginBarText"));
					if (userInfo != null && userInfo instanceof GuestInfo) {
						username = "游客" + username;
					}
					text.setText(username + "，欢迎回来");
				}
			}
			catch(Throwable e){
				e.printStackTrace();
			}
			// Set even when the user is not logged in or adding the view threw, so a later resume
			// tries to show the bar again.
			welcomeShow = 1;
		}
	}

	public synchronized void hideLoginStatusBar(){
		hideLoginStatusBarOnPause();
		welcomeShow = 0;
	}
	public synchronized void showLoginStatusBarOnResume(Context context){
		if(welcomeShow == 1||welcomeShow == -1){
			showAndSlowHide(context);
		}
		else {
			if(welcomeShow == 0){
				hideLoginStatusBar();
			}
		}
	}
	
	public void showAndSlowHide(Context ctx){
		showLoginStatusBar(ctx);
		// The Handler binds to the calling thread's Looper, so this must be called on a thread
		// that has one, normally the UI thread.
		final Handler handler = new Handler();
		handler.postDelayed(new Runnable(){
			public void run(){
				try{
					// Once a hide clears mView, the Runnable stops reposting itself, which ends
					// the loop.
					if(mView != null){
						// 前(totalSec - alphaSec)次保持不透明，之后逐渐淡出
						int cnt = currentShowTimes.addAndGet(1);
						// Tick 1 gives (30-1)/20 = 1.45, clamped to 1; tick 20 gives 0.5; tick 30
						// gives 0, and the bar is removed.
						float alpha = ((float)(totalSec-cnt))/alphaSec;
						if(alpha >= 1.0f){
							alpha = 1.0f;
						}
						mParams.alpha = alpha;
						WindowManager wm = (WindowManager) mContext.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
						wm.updateViewLayout(mView, mParams);
						if(cnt >= totalSec){
							hideLoginStatusBar();
						}
						else{
							handler.postDelayed(this, interval);
						}
					}
				}
				catch(Throwable ex){
					ex.printStackTrace();
				}
			}
			
		}, interval);
	}
	
	public synchronized void hideLoginStatusBarOnPause() {
		WindowManager wm = (WindowManager)util.getGlobalApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		try {
			//Because we can't confirm whether this view is added already, to avoid crash
			if (mView != null) {
				wm.removeView(mView);
			}
			// Cleared even if removal threw, so the next show inflates and adds a new bar.
			mView = null;
		} catch (Throwable e) {
			e.printStackTrace();
		}


	}

}
