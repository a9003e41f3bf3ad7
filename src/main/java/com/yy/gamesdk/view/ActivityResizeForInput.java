package com.yy.gamesdk.view;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

/**
 * Keeps a screen's inputs (web pages' too) above the soft keyboard: when the visible part of the
 * window shrinks, the content view is shortened to it, and restored when the keyboard goes.
 */
public class ActivityResizeForInput {
	private final View mChildOfContent;
	private int mUsableHeightPrevious;

	public static void assistActivity(Activity activity) {
		new ActivityResizeForInput(activity);
	}

	private ActivityResizeForInput(Activity activity) {
		FrameLayout content = (FrameLayout) activity.findViewById(android.R.id.content);
		mChildOfContent = content.getChildAt(0);
		mChildOfContent.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						resizeChildOfContent();
					}
				});
	}

	private void resizeChildOfContent() {
		Rect r = new Rect();
		mChildOfContent.getWindowVisibleDisplayFrame(r);
		int usableHeightNow = r.bottom - r.top;
		if (usableHeightNow != mUsableHeightPrevious) {
			int fullHeight = mChildOfContent.getRootView().getHeight();
			ViewGroup.LayoutParams params = mChildOfContent.getLayoutParams();
			// A difference of more than a quarter of the window is the keyboard.
			params.height = fullHeight - usableHeightNow > fullHeight / 4 ? usableHeightNow
					: ViewGroup.LayoutParams.MATCH_PARENT;
			mChildOfContent.requestLayout();
			mUsableHeightPrevious = usableHeightNow;
		}
	}
}
