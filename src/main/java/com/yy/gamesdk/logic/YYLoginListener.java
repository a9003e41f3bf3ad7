/*
 * Turns the results of a UDB password login into outcomes for one UdbListener. A successful
 * acknowledgement sends its first jump token to the SDK server. On server success it fills and
 * saves the user record, registers push for that user and reports the server's code. Result code 1
 * opens a picture-code dialog, which loads the code image on a background thread and retries the
 * login with the typed code. Other codes, SDK failures, the back key and cancel all end in
 * onLoginError, which hands the listener the code and a Bundle.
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

import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushManager;
import com.yy.android.udbopensdk.OpenUdbSdk;
import com.yy.android.udbopensdk.callback.IUdbResult;
import com.yy.android.udbopensdk.callback.OnResultListener;
import com.yy.android.udbopensdk.entity.DynamicToken;
import com.yy.android.udbopensdk.entity.GetPicCodeAck;
import com.yy.android.udbopensdk.entity.LoginAck2;
import com.yy.gamesdk.common.Const;
import com.yy.gamesdk.data.SdkResponse;
import com.yy.gamesdk.data.YYUserInfo;
import com.yy.gamesdk.utils.StringUtil;
import com.yy.gamesdk.utils.util;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.ref.SoftReference;

public class YYLoginListener implements OnResultListener {

	/**
	 * Receives every reported outcome and is called without a null check, so it must be non-null.
	 */
	private UdbListener mListener;
	public static String TAG = "YYGameExt";
	/**
	 * Passed through on the picture-code retry; it starts empty and nothing here changes it.
	 */
	String callbackData="";
	/**
	 * Used as the owner of the verification Dialog, so it must be a context that can show one.
	 */
	private Context mContext;

	/**
	 * status is the error code. On server success the Bundle also carries the response under
	 * "sdkresponse".
	 */
	public static abstract class UdbListener {
		public abstract void onResult(int status, Bundle data);
	}

	public YYLoginListener(Context context, UdbListener listenter) {
		mListener = listenter;
		mContext=context;
	}

	@Override
	public void onResult(IUdbResult result) {
		Log.d(TAG, "onResult = " + result);
		// Null results and results of other types are dropped, so the listener hears nothing for
		// them.
		if (result != null && result instanceof LoginAck2) {
			LoginAck2 loginack = (LoginAck2) result;
			// 0 is success and 1 asks for a picture code. Any other code is passed on with the
			// info text as both message and detail.
			switch (loginack.resCode) {
			case 0:
				onLogin(loginack);
				break;

			case 1:
				doLoginVerify(mContext);
				break;
			default:
				Log.i(TAG, "login fail:" + result);
				onLoginError(loginack.resCode, loginack.getResCodeInfo(),
						loginack.getResCodeInfo());
				break;
			}
		}

	}

	/**
	 * Views are inflated from the application context while the dialog uses the given context. The
	 * layout is set on the window only after show().
	 */
	private void doLoginVerify(Context context) {
		final Dialog dialog = new Dialog(context, util.getResourseIdByName("style", "yyg_popwindow"));
		LayoutInflater mInflater = LayoutInflater.from(util.getGlobalApplicationContext());
		View layout = mInflater.inflate(util.getResourseIdByName("layout", "yyg_verificationcode"), null);
		Button okBtn = (Button) layout.findViewById(util.getResourseIdByName("id", "ok"));
		Button cancelBtn = (Button) layout.findViewById(util.getResourseIdByName("id", "cancel"));
		final ProgressBar loadingBar = (ProgressBar) layout.findViewById(util.getResourseIdByName("id", "load_progresbar"));
		TextView getNewCode = (TextView) layout.findViewById(util.getResourseIdByName("id", "get_new_code"));
		final TextView errInfo = (TextView) layout.findViewById(util.getResourseIdByName("id", "error_info"));
		final EditText codeEdit = (EditText) layout.findViewById(util.getResourseIdByName("id", "verification_code"));
		final ImageView codeImg = (ImageView) layout.findViewById(util.getResourseIdByName("id","verify_img" ));
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// Only the first back press counts (repeat count 0), so holding the key does not
				// report cancel more than once.
				if ((keyCode == KeyEvent.KEYCODE_BACK)
						&& event.getRepeatCount() == 0) {
					dialog.dismiss();
					onCancel();
					return true;
				} else
					return false;
			}
		});
		final OnResultListener refreshCode = new OnResultListener() {
			
			@Override
			public void onResult(IUdbResult result) {
				if (result != null && result instanceof GetPicCodeAck) {
					try {
						GetPicCodeAck codeAck = (GetPicCodeAck) result;
						// The edit box's tag keeps the id of the latest image, and that id is sent
						// with the typed code. A new image replaces it, so the submitted id always
						// matches what is shown.
						codeEdit.setTag(codeAck.strInternalId);
						InputStream in = new ByteArrayInputStream( codeAck.imgByte );  
						SoftReference<Bitmap> bitmapRef = new SoftReference<>(BitmapFactory.decodeStream(in) );
						codeImg.setImageBitmap(bitmapRef.get());
						codeImg.setVisibility(View.VISIBLE);
						loadingBar.setVisibility(View.GONE);
					} catch (Exception e) {
						errInfo.setText("获取验证码失败:" + result);
					}
				} else {
					errInfo.setText("获取验证码失败:" + result);
				}
			} 

			@Override
			public void onFail(String errmsg) {
				errInfo.setText("获取验证码失败:" + errmsg);
			}
		};
		final OnResultListener verifyListener=new OnResultListener() {
			
			@Override
			public void onResult(IUdbResult result) {
				// Any LoginAck2 closes the dialog: 0 goes to onLogin and every other code,
				// including another 1, goes to onLoginError. Other results keep the dialog open
				// with error text so the user can retry.
				if (result != null && result instanceof LoginAck2) {
					LoginAck2 loginAck = (LoginAck2) result;
					if (loginAck.resCode == 0) {
						onLogin(loginAck);
						dialog.dismiss();
					}else if(loginAck.resCode == 15){
						onLoginError(loginAck.resCode, loginAck.getResCodeInfo(), loginAck.getResCodeInfo());
						dialog.dismiss();
					}else{
						onLoginError(loginAck.resCode, loginAck.getResCodeInfo(), loginAck.getResCodeInfo());
						dialog.dismiss();
					}
				} else {
					errInfo.setText("验证失败:" + result);
				}
			} 

			@Override
			public void onFail(String errmsg) {
				errInfo.setText("验证失败:" + errmsg);
			}
		};
		View.OnClickListener verifyDlgClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// One click listener serves three views, so the clicked view picks the action.
				if (v.equals(okBtn)) {
					String code = codeEdit.getText().toString();
					// An empty entry shows a prompt and sends nothing.
					if (code.length() > 0) {
						DynamicToken dtoken=new DynamicToken();
						dtoken.setLoginPicCode((String)codeEdit.getTag(), code);
						// The retry passes two leading nulls, then the image id from the tag, the
						// typed code, UdbManager's jump appids and session ids and callbackData.
						// verifyListener gets the result.
						OpenUdbSdk.INSTANCE.LoginWithPassword(null, null, (String)codeEdit.getTag(), code, UdbManager.jumpAppids, UdbManager.jumpSessionids, callbackData, verifyListener);
					} else {
						errInfo.setText("请输入验证码");
					}
				} else if (v.equals(cancelBtn)) {
					dialog.dismiss();
					onCancel();
				} else if (v.equals(getNewCode)) {
					// Shows the spinner and hides the old image until refreshCode swaps them back
					// after a successful load.
					errInfo.setText("");
					loadingBar.setVisibility(View.VISIBLE);
					codeImg.setVisibility(View.GONE);
					refreshVerificationCode(refreshCode );
				}
			}
		}; 
		
		okBtn.setOnClickListener(verifyDlgClickListener);
		cancelBtn.setOnClickListener(verifyDlgClickListener);
		getNewCode.setOnClickListener(verifyDlgClickListener);
		errInfo.setText("");
		// The first image is requested before the dialog is shown.
		refreshVerificationCode(refreshCode);
		dialog.show();
		Window window = dialog.getWindow();
		window.setContentView(layout);
	}

	private void onLogin(final LoginAck2 loginAck) {
		// Needs at least one jump token and uses only the first. Anything less is reported as
		// ERROR_UNKNOWN below.
		if(loginAck!=null&&loginAck.loginData!=null&&loginAck.loginData.jumpTokens!=null
				&&loginAck.loginData.jumpTokens.size()>0){
			LoginAck2.LoginDataAck.JumpTokenAck tokenAck=loginAck.loginData.jumpTokens.get(0);
			String gameId = GameInfoManager.getInstance().getAppInfo().getAppId();
			SdkServerProxyImp.getInstance().yyLogin(gameId, tokenAck.token, new ISdkServerCallback<SdkResponse>() {
				
				@Override
				public void onResult(int errCode, String errMsg, SdkResponse data) {
					Bundle info = new Bundle();
					info.putString("errMsg", errMsg);
					info.putInt("errCode", errCode);
					// On this server callback 1 means success, unlike UDB where 0 does. On other
					// codes the listener gets that code and message without a response.
					if (errCode == ISdkServerCallback.ERR_SUCCESS) {
						// Fields from the UDB acknowledgement overwrite uid, passport and yyid in
						// the server's user info. The info is created if the server sent none.
						UdbManager.getInstance().setCurrentYYUid(loginAck.yyuid);
						YYUserInfo userinfo = (YYUserInfo)data.userInfo;
						if (userinfo == null) {
							userinfo = new YYUserInfo();
							data.userInfo = userinfo;
						}
						userinfo.yyuid = loginAck.yyuid;
						userinfo.passport = loginAck.loginData.passport;
						userinfo.yyid = loginAck.loginData.yyid;
						// An empty or missing nickname falls back to the passport.
						if (StringUtil.isNullOrEmpty(userinfo.nickName)) {
							userinfo.nickName = userinfo.passport;
						}
						UserManagerImp.getInstance().saveUser(userinfo);
						
						info.putSerializable("sdkresponse", data);
						registerPush(String.valueOf(userinfo.yyuid));
					}
					
					// The listener gets the server's code, not UDB's, on success and on failure.
					mListener.onResult(errCode, info);
				}
			});
		}else {
			//none token
			Log.i(TAG, "LoginAck2 = " + loginAck);
			onLoginError(UdbManager.ERROR_UNKNOWN,"获取登录token失败", "获取登录token失败");
		}
	}

	private void registerPush(final String yyuid)
	{
		// Push is registered only when Const.isPush is set, using the yyuid as the account. Both
		// callbacks only log.
		if (Const.isPush)
		{
			XGPushManager.registerPush(util.getGlobalApplicationContext(), yyuid, 
				new XGIOperateCallback() 
				{
					@Override
					public void onSuccess(Object data, int flag) {
						Log.w("TPush","+++ register push sucess. token:" + data +  " yyuid:" +yyuid);
					}
					@Override
					public void onFail(Object data, int errCode, String msg) {
						Log.w("TPush","+++ register push fail. token:" + data + ", errCode:" + errCode + ",msg:" + msg);
					}
		    });
		}
	}
	
	@Override
	public void onFail(String error) {
		Log.i(TAG, "login fail:" + error);
		onLoginError(UdbManager.ERROR_UNKNOWN,error, error);
	}
	
	/**
	 * Reached from the dialog's cancel button and back key.
	 */
	public void onCancel() {
		onLoginError(UdbManager.ERROR_CANCEL,"登录取消", "登录取消");
	}

	/**
	 * Error bundles add "event" and "errDetail", which the success bundle in onLogin lacks. The
	 * status passed on equals errcode.
	 */
	public void onLoginError(int errcode, String error, String detail) {
		Bundle info = new Bundle();
		info.putString("event", "login");
		info.putInt("errCode", errcode);
		info.putString("errMsg", error);
		info.putString("errDetail", detail);
		mListener.onResult(errcode, info);
	}

	private void refreshVerificationCode(final OnResultListener listener) {
	    // Each call starts a new thread so the code request does not run on the caller's thread.
	    new Thread(new Runnable() {
	        @Override
	        public void run() {
	            OpenUdbSdk.INSTANCE.refreshIdentifyCode(listener  );
	        }
	    }).start();
	}
}
