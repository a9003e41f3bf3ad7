/*
 * Checks that both fields are filled, shows a non-cancelable progress indicator, and hands the
 * account, the password and the save-password choice to LoginHelper.login. The listener's callback
 * is moved onto the UI thread. There the progress is hidden and the listener's Bundle is passed
 * back as the result before the activity finishes.
 */
package com.yy.gamesdk.act;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.yy.gamesdk.data.YYUserInfo;
import com.yy.gamesdk.logic.LoginHelper;
import com.yy.gamesdk.logic.YYLoginListener;
import com.yy.gamesdk.utils.StringUtil;

/**
 * Login with a YY account and password (the "userinfo" extra fills the account). It returns
 * RESULT_OK with the sign-in result's errCode, errMsg and sdkresponse, which YYGLoginMain reads.
 */
public class YYGLoginYY extends ResActivity implements View.OnClickListener {
	private EditText mUserName;
	private EditText mPassword;
	private CheckBox mSavePwd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayoutID("yyg_login_yy"));
		mUserName = (EditText) getViewByName("username");
		mPassword = (EditText) getViewByName("password");
		mSavePwd = (CheckBox) getViewByName("savepwd");
		getViewByName("loginbtn").setOnClickListener(this);
		getViewByName("guest_retrieve").setOnClickListener(this);
		YYUserInfo user = (YYUserInfo) getIntent().getSerializableExtra(YYGLoginMain.INTENT_USER);
		if (user != null) {
			mUserName.setText(user.passport);
		}
	}

	@Override
	public void onClick(View v) {
		// The guest-retrieve button opens another screen and keeps this one open; any other
		// clicked view is treated as the login button.
		if (v.getId() == getViewID("guest_retrieve")) {
			startActivity(new Intent(this, YYGGuestRetrieve.class));
			return;
		}
		String account = mUserName.getText().toString();
		String password = mPassword.getText().toString();
		// Empty fields stop here with a toast, so LoginHelper is never called with an empty
		// account or password.
		if (StringUtil.isNullOrEmpty(account) || StringUtil.isNullOrEmpty(password)) {
			toast("账号和密码不能为空");
			return;
		}
		showProgress("正在登录...", false);
		LoginHelper.login(this, account, password, mSavePwd.isChecked(), new YYLoginListener.UdbListener() {
			// errCode is not checked here: success and failure both end with RESULT_OK and the
			// Bundle exactly as the listener gave it.
			@Override
			public void onResult(int errCode, final Bundle data) {
				// Views and finish must be touched on the UI thread, and runOnUiThread posts the
				// work there when the callback arrives on another thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						hideProgress();
						setResult(RESULT_OK, new Intent().putExtras(data));
						finish();
					}
				});
			}
		});
	}
}
