/*
 * Base for a floating view kept in a WindowManager overlay, positioned by x/y margins from the
 * anchored edges plus a gravity. The view is static, so all instances share one window: show adds
 * it only while none exists, and hideMenuOnPause removes and clears it so a later show builds a
 * fresh one through getView. menuShow records whether the menu was shown (1), never shown (-1) or
 * hidden on purpose (0). This lets showOnResume restore the menu after a pause unless hideMenu or
 * the exit broadcast hid it.
 */
package com.yy.gamesdk.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.yy.gamesdk.utils.util;

public abstract class FloatView {
	protected static View mView;
	public WindowManager wm;
	public WindowManager.LayoutParams window_manager_params;
	public PopupWindow pop;
	public FloatMenu.MyTimerTask mTimerTask;

	protected int mXMargin = 10;
	protected int mYMargin = 10;
	int mGravity;
	public Context context;
	protected float mDensity;
	public Context mCurrentActivity;

	public FloatView(int xMargin, int yMargin, int gravity) {
		DisplayMetrics dm = util.getDisplayMetrics();
		mDensity = dm.density;
		mXMargin = (int) (xMargin * mDensity);
		mYMargin = (int) (yMargin * mDensity);
		mGravity = gravity;
		context = util.getGlobalApplicationContext();
	}

	public FloatView() {
		this(10, 10, Gravity.TOP | Gravity.LEFT);
	}

	/**
	 * x and y are offsets from whichever edges the gravity names; the final gravity combines one
	 * horizontal and one vertical edge. Before the view exists, this only stores the values for
	 * show to apply.
	 */
	public void setGravity(int xMargin, int yMargin, int gravity) {
		mXMargin = xMargin;
		mYMargin = yMargin;
		mGravity = gravity;
		if (mView != null) {
			int vOrgin = (mGravity & Gravity.TOP) == Gravity.TOP ? Gravity.TOP : Gravity.BOTTOM;
			if ((mGravity & Gravity.LEFT) == Gravity.LEFT) {
				window_manager_params.gravity = vOrgin | Gravity.LEFT;
				window_manager_params.x = mXMargin;
			} else {
				window_manager_params.gravity = vOrgin | Gravity.RIGHT;
				window_manager_params.x = mXMargin;
			}
			int hOrgin = (mGravity & Gravity.LEFT) == Gravity.LEFT ? Gravity.LEFT : Gravity.RIGHT;
			if ((mGravity & Gravity.TOP) == Gravity.TOP) {
				window_manager_params.gravity = hOrgin | Gravity.TOP;
				window_manager_params.y = mYMargin;
			} else {
				window_manager_params.gravity = hOrgin | Gravity.BOTTOM;
				window_manager_params.y = mYMargin;
			}
			wm.updateViewLayout(mView, window_manager_params);
		}
	}

	public int menuShow = -1;

	/**
	 * The overlay is not focusable and not touch-modal, so key input stays with the game and
	 * touches outside the small square pass through to it.
	 */
	public synchronized void show(Activity ac) {
		if (ac.isFinishing()) {
			return;
		}

		mCurrentActivity = ac;

		if (mView == null) {
			wm = (WindowManager) context.getApplicationContext().getSystemService(
							Context.WINDOW_SERVICE);
			window_manager_params = new WindowManager.LayoutParams();
			window_manager_params.type = WindowManager.LayoutParams.TYPE_PRIORITY_PHONE;
			window_manager_params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
							| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
			float x = ac.getResources().getDimension(
							util.getResourseIdByName("dimen", "dw_sdk_floatmenu_btn_logo"));
			window_manager_params.height = (int) (x);
			window_manager_params.width = (int) (x);
			window_manager_params.format = PixelFormat.RGBA_8888;
			mView = getView();
			wm.addView(mView, window_manager_params);
			setGravity(mXMargin, mYMargin, mGravity);
			mView.setVisibility(View.VISIBLE);
			menuShow = 1;
			registerExitReceiver();
		}

	}

	public abstract View getView();

	public boolean isShown() {
		return mView != null && mView.isShown();
	}

	public void hideContainerWindow() {
		if (pop != null) {
			pop.dismiss();
		}
	}

	public synchronized void hideMenu() {
		hideMenuOnPause();
		menuShow = 0;
	}

	public synchronized void showOnResume(Activity ac) {
		if (menuShow == 1 || menuShow == -1) {
			show(ac);
		} else if (menuShow == 0) {
			hideMenuOnPause();
		}
	}

	/**
	 * All errors from removal are caught so a pause never throws; mView is cleared even when it
	 * was already null.
	 */
	public synchronized void hideMenuOnPause() {
		try {
			hideContainerWindow();
			if (mView != null) {
				unregisterExitReceiver();
				wm.removeView(mView);
			}
			mView = null;
			mTimerTask.cancel();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	BroadcastReceiver receiver;

	void unregisterExitReceiver() {
		if (receiver != null) {
			context.unregisterReceiver(receiver);
			receiver = null;
		}

	}

	/**
	 * Unregistering first keeps a single receiver; the exit broadcast hides the menu and marks it
	 * hidden, so resume will not show it again.
	 */
	void registerExitReceiver() {
		unregisterExitReceiver();
		IntentFilter filter = new IntentFilter("com.yy.gamesdk.exit");
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				hideMenu();
			}
		};
		util.registerAppReceiver(receiver, filter);
	}

}
