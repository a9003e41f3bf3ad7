/*
 * Turns a UDB SDK login reply into one string for a GetTokenListener: the first jump token on
 * success, or an empty string on failure or cancel. When the reply code is 1, it opens a dialog
 * that fetches a picture code on a background thread. The user types that code or asks for a new
 * one. The typed code is sent through LoginWithPassword, and a separate listener handles that
 * reply: code 0 goes to onLogin, code 15 to onLoginError, and any other result keeps the dialog
 * open with a message.
 */
package com.yy.gamesdk.logic;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.yy.android.udbopensdk.OpenUdbSdk;
import com.yy.android.udbopensdk.callback.IUdbResult;
import com.yy.android.udbopensdk.callback.OnResultListener;
import com.yy.android.udbopensdk.entity.DynamicToken;
import com.yy.android.udbopensdk.entity.GetPicCodeAck;
import com.yy.android.udbopensdk.entity.LoginAck2;
import com.yy.gamesdk.utils.util;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.ref.SoftReference;

public class YYJumpTokenListener implements OnResultListener {
	public static String TAG = "YYGameExt";
	private UdbManager.GetTokenListener mListener;
	private Context mContext;
	public static abstract class UdbListener {
		public abstract void  onResult(int resCode, Bundle data);
	}
	public YYJumpTokenListener(Context context, UdbManager.GetTokenListener listenter){
		mListener = listenter;
		mContext = context;
	}
	@Override
	public void onResult(IUdbResult iUdbResult) {
		Log.d(TAG, "onResult = " + iUdbResult);
		// null and non-LoginAck2 results trigger no callback to mListener.
		if(iUdbResult != null && iUdbResult instanceof LoginAck2){
			LoginAck2 loginAck = (LoginAck2) iUdbResult;
			switch (loginAck.resCode) {
				case 0:
					onLogin(loginAck);
					break;
				case 1:
					doLoginVerify(mContext);
					break;
				default:
					Log.i(TAG, "login fail:" + iUdbResult);
					// resCode and the info text are passed along, but onLoginError forwards only
					// an empty string.
					onLoginError(loginAck.resCode, loginAck.getResCodeInfo(), loginAck.getResCodeInfo());
					break;
			}
		}
	}
	private void doLoginVerify(Context context){
		final Dialog dialog = new Dialog(context, util.getResourseIdByName("style", "yyg_popwindow"));
		LayoutInflater inflater = LayoutInflater.from(util.getGlobalApplicationContext());
		// The dialog content is inflated with the global application context and attached to the
		// dialog window after show.
		final View messageBoxView = inflater.inflate(util.getResourseIdByName("layout", "yyg_verificationcode"), null);
		final Button okBtn = (Button) messageBoxView.findViewById(util.getResourseIdByName("id", "ok"));
		final Button cancelBtn = (Button) messageBoxView.findViewById(util.getResourseIdByName("id", "cancel"));
		final ProgressBar loadingBar =  (ProgressBar) messageBoxView.findViewById(util.getResourseIdByName("id", "load_progresbar"));
		final TextView getNewCode =  (TextView) messageBoxView.findViewById(util.getResourseIdByName("id", "get_new_code"));
		final TextView errInfo =  (TextView) messageBoxView.findViewById(util.getResourseIdByName("id", "error_info"));
		final EditText codeEdit = (EditText) messageBoxView.findViewById(util.getResourseIdByName("id", "verification_code"));
		final ImageView codeImg = (ImageView) messageBoxView.findViewById(util.getResourseIdByName("id", "verify_img"));
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Checking a repeat count of 0 makes a held Back key cancel only once.
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
					dialog.dismiss();
					onCancel();
					return true;
				}
				return false;
			}
		});
		final OnResultListener refreshCode = new OnResultListener(){
			@Override
			public void onResult(IUdbResult iUdbResult) {
				if(iUdbResult != null && iUdbResult instanceof GetPicCodeAck){
					try{
						final GetPicCodeAck getPicCodeAck = (GetPicCodeAck) iUdbResult;
						// The picture id is kept in the EditText's tag so the OK handler can send
						// it with the typed code; both must come from the same refresh.
						codeEdit.setTag(getPicCodeAck.strInternalId);
						InputStream in = new ByteArrayInputStream(getPicCodeAck.imgByte);
						SoftReference<Bitmap> bitmap = new SoftReference<Bitmap>(BitmapFactory.decodeStream(in));
						codeImg.setImageBitmap(bitmap.get());
						codeImg.setVisibility(View.VISIBLE);
						loadingBar.setVisibility(View.GONE);
					}catch(Exception e){
						// A decode failure leaves the spinner showing and only sets the error
						// text.
						errInfo.setText("获取验证码失败:"+iUdbResult);
					}
				}else{
					errInfo.setText("获取验证码失败:"+iUdbResult);
				}
			}
			@Override
			public void onFail(String errMsg) {
				errInfo.setText("获取验证码失败:"+errMsg);
			}
		};
		final OnResultListener verifyListener = new OnResultListener(){
			@Override
			public void onResult(IUdbResult iUdbResult) {
				if(iUdbResult != null && iUdbResult instanceof LoginAck2){
					LoginAck2 loginAck = (LoginAck2) iUdbResult;
					// 0: success, 15: picture code check failed
					if(loginAck.resCode == 0){
						onLogin(loginAck);
						dialog.dismiss();
						return;
					}else if(loginAck.resCode == 15){
						onLoginError(loginAck.resCode, loginAck.getResCodeInfo(), loginAck.getResCodeInfo());
						dialog.dismiss();
						return;
					}
				}
				errInfo.setText("验证失败:"+iUdbResult);
			}
			@Override
			public void onFail(String errMsg) {
				errInfo.setText("验证失败:"+errMsg);
			}
		};
		android.view.View.OnClickListener verifyDlgClickListener = new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(v.equals(okBtn)){
					String code = codeEdit.getText().toString();
					// Empty input shows a prompt and sends nothing to the SDK.
					if(code.length() > 0){
						DynamicToken dt = new DynamicToken();
						dt.setLoginPicCode(
								(String)codeEdit.getTag(),
								code);
						// Only the picture id and code are sent, with the jump app ids and session
						// ids from UdbManager; the remaining arguments are null.
						OpenUdbSdk.INSTANCE.LoginWithPassword(null, null, dt.picId, dt.picCode, UdbManager.jumpAppids, UdbManager.jumpSessionids, null, verifyListener);
					}else{
						errInfo.setText("请输入验证码");
					}
				}else if(v.equals(cancelBtn)){
					dialog.dismiss();
					onCancel();
				}else if(v.equals(getNewCode)){
					// Clears the error, shows the spinner and hides the old image until
					// refreshCode gets a reply.
					errInfo.setText("");
					loadingBar.setVisibility(View.VISIBLE);
					codeImg.setVisibility(View.GONE);
					refreshVerificationCode(refreshCode);
				}
			}
		};
		okBtn.setOnClickListener(verifyDlgClickListener);
		cancelBtn.setOnClickListener(verifyDlgClickListener);
		getNewCode.setOnClickListener(verifyDlgClickListener);
		errInfo.setText("");
		// The first picture is requested before the dialog is shown.
		refreshVerificationCode(refreshCode);
		dialog.show();
		Window window = dialog.getWindow();
		window.setContentView(messageBoxView);
	}
	/**
	 * Uses only the first jump token; missing login data or an empty token list is reported as
	 * ERROR_UNKNOWN.
	 */
	private void onLogin(LoginAck2 loginAck) {
		String token = "";
		if(loginAck != null && loginAck.loginData != null && loginAck.loginData.jumpTokens != null){
			if(loginAck.loginData.jumpTokens.size() > 0){
				LoginAck2.LoginDataAck.JumpTokenAck jumpTokenAck = loginAck.loginData.jumpTokens.get(0);
				token = jumpTokenAck.token;
				mListener.onResult(token);
				return;
			}
		}
		Log.i(TAG, "LoginAck2 = " + loginAck);
		onLoginError(UdbManager.ERROR_UNKNOWN, "获取登录token失败", "获取登录token失败");
	}
	@Override
	public void onFail(String errMsg) {
		Log.i(TAG, "login fail:" + errMsg);
		onLoginError(UdbManager.ERROR_UNKNOWN, errMsg, errMsg);
	}

	public void onCancel() {
		onLoginError(UdbManager.ERROR_CANCEL, "用户取消了操作", "用户取消了操作");
	}

	/**
	 * Every failure and cancel path ends here and gives the listener an empty string; errCode,
	 * errMsg and errDetail are not forwarded.
	 */
	public void onLoginError(int errCode, String errMsg, String errDetail){
		mListener.onResult("");
	}
	private void refreshVerificationCode(final OnResultListener listener){
		// The SDK request runs on a new thread, and its reply arrives through the given listener.
		new Thread(new Runnable() {
			@Override
			public void run() {
				OpenUdbSdk.INSTANCE.refreshIdentifyCode(listener);

			}
		}).start();

	}
}
