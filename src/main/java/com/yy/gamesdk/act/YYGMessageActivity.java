package com.yy.gamesdk.act;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * "我的消息": the list of messages under a header with a back button.
 */
public class YYGMessageActivity extends ResActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayoutID("yyg_messaeg_activity"));
		((TextView) getViewByName("header_title")).setText("我的消息");
		getViewByName("header_back").setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
