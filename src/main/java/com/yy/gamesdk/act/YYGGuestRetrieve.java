/*
 * Screen for recovering a guest account. The user types a guest ID and a recovery code, and commit
 * sends both to the server proxy. Its callback goes to onRetrieveResult. On success, the returned
 * guest is stored as the last user, auto-login is switched on and the login screen opens. On
 * failure, the code and message are shown in the error text. The header's right button opens a
 * full-screen popup of a recovery-code image read from storage; the popup is built once and then
 * reused.
 */
package com.yy.gamesdk.act;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.yy.gamesdk.data.GuestInfo;
import com.yy.gamesdk.logic.ISdkServerCallback;
import com.yy.gamesdk.logic.SdkServerProxyImp;
import com.yy.gamesdk.logic.UserManagerImp;
import com.yy.gamesdk.utils.PathUtil;
import com.yy.gamesdk.utils.StringUtil;
import com.yy.gamesdk.utils.util;
import com.yy.gamesdk.view.EditTextDel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class YYGGuestRetrieve extends ResActivity implements
		android.view.View.OnClickListener {
	public static final String TAG = "YYGGuestRetrieve";
	private EditTextDel guestIdEdt;
	private EditTextDel retrieveCodEdt;
	private TextView errorInfoTv;
	private TextView resultTv;
	private Button commitBtn;

	private Button loginBtn;

	private Button rightBtn;
	private LinearLayout resultLayout, retrieveLayout;
	private ImageButton backBtn;
	private PopupWindow mPopupWindow;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initViews();
	}

	private void initViews() {
		// Layout and views are looked up by resource name, so these strings must match the names
		// in the layout file.
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View root = inflater
				.inflate(getLayoutID("yyg_guest_retrieve"), null);

		setContentView(root);
		((TextView) getViewByName("header_title")).setText("找回临时帐号");
		retrieveLayout = (LinearLayout) getViewByName("retrieve_page");
		resultLayout = (LinearLayout) getViewByName("result_page");
		guestIdEdt = (EditTextDel) getViewByName("guest_id");
		retrieveCodEdt = (EditTextDel) getViewByName("retrieve_code");
		errorInfoTv = (TextView) getViewByName("error_info_tv");
		resultTv = (TextView) getViewByName("result_tv");
		backBtn = (ImageButton) getViewByName("header_back");
		backBtn.setOnClickListener(this);
		rightBtn = (Button) getViewByName("header_rightbtn");
		rightBtn.setOnClickListener(this);

		rightBtn.setText("恢复码");
		rightBtn.setVisibility(View.VISIBLE);
		commitBtn = (Button) getViewByName("commit_btn");
		commitBtn.setOnClickListener(this);
		loginBtn = (Button) getViewByName("login_btn");
		loginBtn.setOnClickListener(this);
		// Only the form page starts visible; the failure path in onRetrieveResult keeps the result
		// page hidden too.
		resultLayout.setVisibility(View.GONE);
	}

	private void showRetrieveCodePop() {
		// The popup is built only once. If the image is missing, the method returns before
		// assigning it, so the next tap checks for the file again. Once built, the image is
		// decoded once, so later changes to the file are not shown.
		if (mPopupWindow == null) {
			ImageView iv = new ImageView(this);
			String path = PathUtil.getAvailableStoragePath()+"retrievecode.png";
			File img = new File(path);
			if(!img.exists()){
				Toast.makeText(this, "恢复码图片不存在", Toast.LENGTH_LONG).show();
				return;
			}
			iv.setImageBitmap(BitmapFactory.decodeFile(path));
			mPopupWindow = new PopupWindow(iv,
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT, true);
			mPopupWindow.setFocusable(true);
			mPopupWindow.setTouchable(true);
			mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
			// Together with the background drawable set above, this lets a touch outside the popup
			// close it.
			mPopupWindow.setOutsideTouchable(true);
			mPopupWindow.setAnimationStyle(util.getResourseIdByName("style",
					"PopupAnimation"));
			// The image fills the whole screen, so tapping it is the main way to close the popup.
			iv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mPopupWindow.dismiss();
				}
			});
		}
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the keyboard, using the guest ID field's window, so it does not sit over the
		// image.
		imm.hideSoftInputFromWindow(guestIdEdt.getWindowToken(), 0); // 隐藏软键盘
		mPopupWindow.showAtLocation(this.getWindow().getDecorView(),
				Gravity.TOP, 0, 0);
	}

	@Override
	public void onClick(View v) {
		// Views are matched by id. Back, commit and login form one chain, so at most one of them
		// runs per click.
		if (v.getId() == backBtn.getId()) {
			finish();
		}else if (v.getId() == commitBtn.getId()) {
			commit();
		}else if (v.getId() == loginBtn.getId()) {
			guestLogin();
		}
		// The right button is checked separately from the chain above. It behaves the same, since
		// a view has only one id.
		if (v.getId() == rightBtn.getId()) {
			showRetrieveCodePop();
		}
	}

	private void guestLogin() {
		Intent intent = new Intent(YYGGuestRetrieve.this, YYGLoginMain.class);
		startActivity(intent);
		// Finishing here means pressing back from the login screen does not return to this form.
		finish();
	}

	private void commit() {
		// Clears any earlier error first. Then the guest ID is checked before the code, so at most
		// one toast shows per tap.
		errorInfoTv.setText("");
		String guestId = guestIdEdt.getText().toString();
		String retrieveCode = retrieveCodEdt.getText().toString();
		if (StringUtil.isNullOrEmpty(guestId)) {
			Toast.makeText(this, "请输入游客ID", Toast.LENGTH_LONG).show();
		} else if (StringUtil.isNullOrEmpty(retrieveCode)) {
			Toast.makeText(this, "请输入恢复码", Toast.LENGTH_LONG).show();
		} else {
			SdkServerProxyImp.getInstance().guestRetrieve(guestId, retrieveCode,
					new ISdkServerCallback<GuestInfo>() {
						@Override
						public void onResult(int errCode, String errMsg, GuestInfo data) {
							onRetrieveResult(errCode, errMsg,data);
						}
					});
		}
	}

	private void onRetrieveResult(int code, String errMsg, GuestInfo data) {
		// The user is saved and the flag is set before guestLogin opens the login screen.
		if (code==ISdkServerCallback.ERR_SUCCESS) {
			Toast.makeText(this, "成功找回账号", Toast.LENGTH_LONG).show();
			UserManagerImp.getInstance().saveUserToLast(data);
			util.saveBoolean("AUTO_LOGIN_FLAG", true);
			guestLogin();
		} else {
			resultLayout.setVisibility(View.GONE);
			// For example, code 500 with message "timeout" shows a fixed prefix, then 500, two
			// spaces and timeout.
			errorInfoTv.setText("系统错误:" + code + "  " + errMsg);
		}
	}

	private void onLoginSuccess() {
	}

	/**
	 * Returns null when the file is not found, after printing the stack trace. decodeStream also
	 * gives null for data it cannot decode.
	 */
	private Bitmap getLoacalBitmap(String path) {
		Bitmap bitmap = null;
		try {
			FileInputStream fis = new FileInputStream(path);
			bitmap = BitmapFactory.decodeStream(fis);
		} catch (FileNotFoundException e) {

			e.printStackTrace();
		}
		return bitmap;
	}

}
