/*
 * Base activity that looks up layout, view, string and drawable resources by name through util. It
 * runs a ScreenOrientationController from onCreate until onDestroy. It keeps one progress dialog
 * reference that the show, hide and query helpers share. Subclasses must call setContentView
 * before looking up views by name. showProgress(text, cancelable) dismisses the earlier dialog
 * before creating a new one, while the no-argument form re-shows the kept dialog when there is
 * one.
 */
package com.yy.gamesdk.act;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;

import com.yy.gamesdk.logic.ScreenOrientationController;
import com.yy.gamesdk.utils.util;

public class ResActivity extends Activity {
	private ScreenOrientationController mOrientationListener;
	/**
	 * Holds the last dialog made by showProgress(text, cancelable); hideProgress dismisses it but
	 * keeps the reference, so showProgress() can show the same instance again.
	 */
	private AlertDialog progressDialog;

	public int getLayoutID(String name) {
		return util.getResourseIdByName("layout", name);
	}

	public int getViewID(String name) {
		return util.getResourseIdByName("id", name);
	}

	public int getStringID(String name) {
		return util.getResourseIdByName("string", name);
	}

	public int getDrawbleID(String drawbleId) {
		return util.getResourseIdByName("drawable", drawbleId);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created on each onCreate and disabled in onDestroy; the field is then set to null, so a
		// second onDestroy does not touch it.
		mOrientationListener = new ScreenOrientationController(this);
		mOrientationListener.enable();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mOrientationListener != null) {
			mOrientationListener.disable();
			mOrientationListener = null;
		}
	}

	protected View getViewByName(String name) {
		// Searches the window's view tree, so it returns null before setContentView or when the
		// named id is not in the current layout.
		return getWindow().findViewById(getViewID(name));
	}

	protected void showProgress(String text, boolean cancelable) {
		// Dismissing first keeps an older dialog from staying on screen after its reference is
		// replaced.
		hideProgress();
		progressDialog = util.showProgressDlg(this, text, cancelable);
	}

	protected void showProgress() {
		// With no earlier dialog it creates one with empty text that cannot be cancelled;
		// otherwise it shows the old dialog again with its old text.
		if(progressDialog == null) {
			showProgress("", false);
		} else {
			progressDialog.show();
		}
	}

	protected void hideProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	protected boolean isProgressShowing() {
		// False when no dialog has ever been created.
		return progressDialog != null ? progressDialog.isShowing() : false;
	}

	protected void toast(String text) {
		util.toast_short(text);
	}

	protected void toastOnUiThread(final String text) {
		// Lets background callbacks show a toast by posting it to the UI thread; the text is
		// captured as final for the Runnable.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				util.toast_short(text);
			}
		});
	}
}
