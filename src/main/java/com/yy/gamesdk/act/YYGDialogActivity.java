/*
 * Shows a prompt, styled as a dialog from the yyg_base_dialog layout, that asks a guest user to
 * complete their account. onCreate fills the title, the message and the button labels, then
 * createDialog shows or hides each part of the layout according to which of those fields are set.
 * The message comes from the "message" intent extra when it is present, and otherwise from a fixed
 * guest-status text. The positive button starts YYGGuestConvert and closes this screen. The close
 * icon and the negative button only close it.
 */
package com.yy.gamesdk.act;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.yy.gamesdk.utils.StringUtil;

public class YYGDialogActivity extends ResActivity  {
	
	private String title;
	private String message;
	private String messagestring;

	private String positiveButtonText;
	private String negativeButtonText;
	private String neutralButtonText;
	
	private View contentView;
	private RelativeLayout.LayoutParams contentParams;
	
	private int icon;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(getLayoutID("yyg_base_dialog"));
		
		// The two branches differ only in the message; the title and both button labels are the
		// same either way.
		messagestring = getIntent().getStringExtra("message");
		if(messagestring != null){
			title = "提示";
			message = messagestring;
			positiveButtonText = "马上完善";
			negativeButtonText = "不,继续试玩";
		}else{
			title = "提示";
			message = "你当前登录状态为游客,需要完善资料才能使用该功能噢";
			positiveButtonText = "马上完善";
			negativeButtonText = "不,继续试玩";
		}
						
		createDialog();
		
	}
		
	private void createDialog() {


		// The title block is hidden when the title is null or empty, and shown with the text
		// otherwise.
		if (StringUtil.isNullOrEmpty(title)) {
			findViewById(getViewID("title_template")).setVisibility(View.GONE);
		} else {
			findViewById(getViewID("title_template")).setVisibility(View.VISIBLE);
			((TextView) findViewById(getViewID("title"))).setText(title);
		}
		
		// The close icon is wired whatever the fields hold, so the screen can always be closed.
		findViewById(getViewID("close_iv")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Each non-null label reveals the shared button_layout as well as its own button, so the
		// button row shows when at least one label is set.
		if (positiveButtonText != null) {
			findViewById(getViewID("button_layout")).setVisibility(View.VISIBLE);
			findViewById(getViewID("positiveButton")).setVisibility(View.VISIBLE);
			((Button) findViewById(getViewID("positiveButton"))).setText(positiveButtonText);
			findViewById(getViewID("positiveButton")).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(YYGDialogActivity.this, YYGGuestConvert.class);
		            // Started with FLAG_ACTIVITY_NEW_TASK and not for a result, and this dialog
		            // finishes right after, so it gets nothing back from the conversion.
		            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		            startActivity(intent);
					finish();
				}
			});
		}
		if (neutralButtonText != null) {
			findViewById(getViewID("button_layout")).setVisibility(View.VISIBLE);
			findViewById(getViewID("neutralButton")).setVisibility(View.VISIBLE);
			((Button) findViewById(getViewID("neutralButton"))).setText(neutralButtonText);
			findViewById(getViewID("neutralButton")).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}
		// The negative label is always set in onCreate, so this button always shows and just
		// closes the prompt.
		if (negativeButtonText != null) {
			findViewById(getViewID("button_layout")).setVisibility(View.VISIBLE);
			findViewById(getViewID("negativeButton")).setVisibility(View.VISIBLE);
			((Button) findViewById(getViewID("negativeButton"))).setText(negativeButtonText);
			findViewById(getViewID("negativeButton")).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}

		
		// The content container is cleared before the TextView is added, so it holds exactly one
		// message view.
		if (message != null) {
			findViewById(getViewID("content")).setVisibility(View.VISIBLE);
			((LinearLayout) findViewById(getViewID("content"))).removeAllViews();
			TextView text = new TextView(this);
			text.setText(message);
			// The single-argument setTextSize takes scaled pixels, while setPadding takes raw
			// pixels.
			text.setTextSize(16);
			text.setTextColor(Color.parseColor("#333333"));
			text.setPadding(32, 64, 32, 64);
			((LinearLayout) findViewById(getViewID("content"))).addView(text, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		if(contentView != null){
			findViewById(getViewID("content")).setVisibility(View.VISIBLE);
			((LinearLayout) findViewById(getViewID("content"))).removeAllViews();
			((LinearLayout) findViewById(getViewID("content"))).addView(contentView,
					new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));
			if(contentParams != null){
				findViewById(getViewID("content")).setLayoutParams(contentParams);
			}
		}
	}
	

}
