/*
 * The Builder collects a title, icon, message or custom view and up to two buttons. On the first
 * show it inflates the layout, hides each part left unset and wires the buttons. Later shows reuse
 * that same dialog, so setters called after the first show have no effect. Every resource id is
 * looked up by name through util.
 */
package com.yy.gamesdk.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.yy.gamesdk.utils.StringUtil;
import com.yy.gamesdk.utils.util;

/**
 * The SDK's dialog: layout yyg_base_dialog with style DialogStyle, filled by its Builder. The
 * Builder keeps the dialog it shows, so button handlers call builder.dismiss() themselves.
 */
public class BaseDialog extends Dialog {

	public BaseDialog(Activity activity) {
		// The theme's id is resolved by name at runtime.
		super(activity, util.getResourseIdByName("style", "DialogStyle"));
	}

	public static class Builder {
		private Activity activity;
		private String title;
		private String message;
		/**
		 * A drawable resource id; 0 hides the icon view.
		 */
		private int icon;
		private View contentView;
		private String positiveButtonText;
		private String negativeButtonText;
		private DialogInterface.OnClickListener positiveButtonClickListener;
		private DialogInterface.OnClickListener negativeButtonClickListener;
		/**
		 * Created on the first show and kept from then on; dismiss only hides it, so the next show
		 * displays the same instance.
		 */
		private BaseDialog dialog;

		public Builder(Activity activity) {
			this.activity = activity;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		public Builder setIcon(int icon) {
			this.icon = icon;
			return this;
		}

		public Builder setContentView(View v) {
			this.contentView = v;
			return this;
		}

		public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
			this.positiveButtonText = text;
			this.positiveButtonClickListener = listener;
			return this;
		}

		public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
			this.negativeButtonText = text;
			this.negativeButtonClickListener = listener;
			return this;
		}

		private BaseDialog create() {
			final BaseDialog dialog = new BaseDialog(activity);
			View layout = LayoutInflater.from(activity).inflate(util.getLayoutID("yyg_base_dialog"), null);
			dialog.setContentView(layout);
			// A null or empty title hides the whole title bar, not just the text.
			if (StringUtil.isNullOrEmpty(title)) {
				layout.findViewById(util.getViewID("title_template")).setVisibility(View.GONE);
			} else {
				((TextView) layout.findViewById(util.getViewID("title"))).setText(title);
			}
			ImageView iconView = (ImageView) layout.findViewById(util.getViewID("icon"));
			if (icon != 0) {
				iconView.setImageResource(icon);
			} else {
				iconView.setVisibility(View.GONE);
			}
			// The close icon dismisses directly, without calling either button listener.
			layout.findViewById(util.getViewID("close_iv")).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			setButton((Button) layout.findViewById(util.getViewID("positiveButton")), positiveButtonText,
					positiveButtonClickListener, DialogInterface.BUTTON_POSITIVE, dialog);
			setButton((Button) layout.findViewById(util.getViewID("negativeButton")), negativeButtonText,
					negativeButtonClickListener, DialogInterface.BUTTON_NEGATIVE, dialog);
			// When both button texts are null, the whole button row is hidden as well.
			if (positiveButtonText == null && negativeButtonText == null) {
				layout.findViewById(util.getViewID("button_layout")).setVisibility(View.GONE);
			}
			// A content view replaces the message, as in YYGDialogActivity.
			LinearLayout content = (LinearLayout) layout.findViewById(util.getViewID("content"));
			// removeAllViews clears whatever the layout put in the content area, then the custom
			// view is added at full width and wrapped height; the message is used only when there
			// is no custom view.
			if (contentView != null) {
				content.removeAllViews();
				content.addView(contentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
			} else if (message != null) {
				((TextView) layout.findViewById(util.getViewID("text"))).setText(message);
			}
			return dialog;
		}

		/**
		 * Null text hides the button and attaches no handler; an empty string still shows an empty
		 * button.
		 */
		private void setButton(Button button, String text, final DialogInterface.OnClickListener listener,
				final int which, final BaseDialog dialog) {
			if (text == null) {
				button.setVisibility(View.GONE);
				return;
			}
			button.setText(text);
			// A click does not dismiss the dialog. The listener gets the dialog and
			// BUTTON_POSITIVE or BUTTON_NEGATIVE and must close it itself, and a null listener
			// leaves the button doing nothing.
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.onClick(dialog, which);
					}
				}
			});
		}

		/**
		 * The layout is built only on the first call.
		 */
		public void show() {
			if (dialog == null) {
				dialog = create();
			}
			dialog.show();
		}

		public void dismiss() {
			// Before the first show there is no dialog, and this does nothing.
			if (dialog != null) {
				dialog.dismiss();
			}
		}
	}
}
