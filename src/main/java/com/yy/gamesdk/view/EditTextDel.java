/*
 * A text watcher shows the clear icon as the right compound drawable whenever the text is
 * non-empty. An ACTION_UP whose x lies within the icon's width of the right padding edge is taken
 * as a tap on the icon and clears the text.
 */
package com.yy.gamesdk.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

import com.yy.gamesdk.utils.util;

/**
 * An EditText with a delete icon at its right end while it holds text; a tap on the icon clears it.
 */
public class EditTextDel extends EditText {
	private Drawable mDelIcon;

	public EditTextDel(Context context, AttributeSet attrs) {
		super(context, attrs);
		mDelIcon = context.getResources().getDrawable(util.getDrawbleID("yyg_img_del"));
		// Bounds must be set here because setCompoundDrawables, unlike the WithIntrinsicBounds
		// variant, draws with the drawable's current bounds.
		mDelIcon.setBounds(0, 0, mDelIcon.getIntrinsicWidth(), mDelIcon.getIntrinsicHeight());
		addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// setCompoundDrawables replaces all four sides, so left, top and bottom are set to
				// null on every edit.
				setCompoundDrawables(null, null, s.length() > 0 ? mDelIcon : null, null);
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Index 2 is the right drawable, so the hit test runs only while the icon is showing. For
		// example, with width 300, right padding 10 and an icon 40 wide, any release with x > 250
		// clears the text.
		if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null
				&& event.getX() > getWidth() - getPaddingRight() - mDelIcon.getIntrinsicWidth()) {
			setText("");
			// Returning true consumes the release, so the normal tap handling does not run.
			return true;
		}
		return super.onTouchEvent(event);
	}
}
