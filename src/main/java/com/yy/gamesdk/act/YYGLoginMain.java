/*
 * Runs the SDK login screen, which tries a silent auto-login first and otherwise shows an account
 * form offering typed login, a guest trial, a Weihui token login, registration and password reset.
 * Server and UDB callbacks are posted back to the UI thread and passed to loginResult. On success,
 * loginResult builds a Bundle of session fields, stores them as a LoginInfo through loginSuccess,
 * and finishes the activity. loginSuccess sets AUTO_LOGIN_FLAG, and the next onCreate reads and
 * clears that flag in initData, so each successful login arms exactly one auto-login attempt.
 * Views are inflated lazily, so every method that touches a view field assumes initViews has
 * already run.
 */
package com.yy.gamesdk.act;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.duowan.mobile.netroid.Listener;
import com.duowan.mobile.netroid.NetroidError;
import com.duowan.mobile.netroid.request.JsonObjectRequest;
import com.yy.android.udbopensdk.OpenUdbSdk;
import com.yy.android.udbopensdk.entity.AccountData;
import com.yy.gamesdk.LoginInfo;
import com.yy.gamesdk.YYGame;
import com.yy.gamesdk.common.Const;
import com.yy.gamesdk.common.RefreshEventManager;
import com.yy.gamesdk.data.GuestInfo;
import com.yy.gamesdk.data.SdkResponse;
import com.yy.gamesdk.data.UserInfo;
import com.yy.gamesdk.data.YYUserInfo;
import com.yy.gamesdk.logic.GameInfoManager;
import com.yy.gamesdk.logic.ISdkServerCallback;
import com.yy.gamesdk.logic.LoginHelper;
import com.yy.gamesdk.logic.Report;
import com.yy.gamesdk.logic.SdkServerProxyImp;
import com.yy.gamesdk.logic.UdbManager;
import com.yy.gamesdk.logic.UserManagerImp;
import com.yy.gamesdk.logic.YYLoginListener;
import com.yy.gamesdk.net.Netroid;
import com.yy.gamesdk.utils.E_UdbOtpCode;
import com.yy.gamesdk.utils.StringUtil;
import com.yy.gamesdk.utils.util;
import com.yy.gamesdk.view.BaseDialog;
import com.yy.gamesdk.view.UserListView;
import com.yy.yymeet.external.RequestCallBackStub;
import com.yy.yymeet.external.RequestTokenHelper;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The layout is inflated only when a path needs the form, because a guest or ticket auto-login
 * that succeeds finishes without ever showing it.
 */
public class YYGLoginMain extends ResActivity implements View.OnClickListener {
	public static final String TAG = "YYGLoginMain";
	public static final String INTENT_USER = "userinfo";

	/**
	 * Guards initViews so the layout is inflated and the listeners are wired once, even though
	 * onNewIntent, autoLogin and failed logins all call it.
	 */
	boolean isInited = false;
	private View quickStartBtn;
	private View dropdownBtn;
	private Button loginBtn;
	private EditText userNameTv;
	private EditText passwordEdit;
	private ImageView userIcon;

	/**
	 * Cleared at the start of each login attempt and filled only by a successful loginResult;
	 * onDestroy checks it.
	 */
	private Bundle loginInfoBundle;
	UserListView popUserList;
	private Button mWeihuiBtn;
	private View registerBtn;
	private View forgertPassBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Report.onEvent(this, "login_result/begin", null);
		initData();
	}

	/**
	 * The flag is cleared before autoLogin runs, so if this attempt fails the next launch shows
	 * the form instead of retrying; only loginSuccess sets it true again.
	 */
	private void initData() {
		if (util.getBoolean("AUTO_LOGIN_FLAG")) {
			util.saveBoolean("AUTO_LOGIN_FLAG", false);
			autoLogin();
		} else {
			initViews();
		}
	}

	/**
	 * Tries a stored YY ticket first, then the last user. The guest branch inflates no views; if
	 * that login fails, loginResult calls initViews so the form still appears.
	 */
	private void autoLogin() {
		LoginHelper.YYTicketInfo ticketInfo = LoginHelper.getYYTicketInfo();
		if (ticketInfo != null) {
			loginYYTicket(ticketInfo);
			return;
		}
		UserInfo userInfo = UserManagerImp.getInstance().getLastUserInfo();
		if (userInfo instanceof GuestInfo) {
			loginGuest((GuestInfo) userInfo);
		} else if (userInfo instanceof YYUserInfo) {
			// Must come before loginYY, which reads the name and password fields. initViews fills
			// them from the first stored user, and loginYY takes the yyuid-only path only if the
			// field shows the marker and the name equals this user's passport.
			initViews();
			loginYY((YYUserInfo) userInfo);
		} else {
			initViews();
		}
	}

	void initViews() {
		if (!isInited) {
			isInited = true;
			setContentView(getLayoutID("yyg_login_main"));
			quickStartBtn = getViewByName("quick_start_btn");
			userNameTv = (EditText) getViewByName("tv_user_name");
			passwordEdit = (EditText) getViewByName("password_edit");
			dropdownBtn = getViewByName("img_list_icon");
			loginBtn = (Button) getViewByName("account_login_btn");

			registerBtn = getViewByName("register_text");
			forgertPassBtn = getViewByName("fogertpassword_text");

			userIcon = (ImageView) getViewByName("img_user_icon");
			mWeihuiBtn = (Button) getViewByName("account_wh_btn");

			quickStartBtn.setOnClickListener(this);
			dropdownBtn.setOnClickListener(this);
			loginBtn.setOnClickListener(this);
			mWeihuiBtn.setOnClickListener(this);
			registerBtn.setOnClickListener(this);
			forgertPassBtn.setOnClickListener(this);

			// Both visibility switches come from static Const flags, so they are fixed for the
			// lifetime of the screen.
			if (Const.isWeihui) {
				mWeihuiBtn.setVisibility(View.VISIBLE);
			} else {
				mWeihuiBtn.setVisibility(View.GONE);
			}

			if (Const.isNotUserGuestMode) {
				quickStartBtn.setVisibility(View.GONE);
			} else {
				quickStartBtn.setVisibility(View.VISIBLE);
			}

			List<UserInfo> userInfoList = UserManagerImp.getInstance().getUsers();
			// Pre-selects the first stored user only when the list is non-empty; otherwise the
			// form starts blank.
			if (userInfoList != null && userInfoList.size() != 0)
				fillUserInfo(userInfoList.get(0));
		}
	}

	// 填充帐号信息
	private void fillUserInfo(UserInfo info) {
		if (info == null) {
			userNameTv.setText("");
			userNameTv.setTag(null);
			userIcon.setImageBitmap(null);
			return;
		}
		userNameTv.setText(UserManagerImp.getDisplayName(info));
		userNameTv.setTag(info);

		List<AccountData> accountList = OpenUdbSdk.INSTANCE.getSelfLoginList();
		// Cleared before the match so a marker left by the previous user is not reused for an
		// account that has no saved login.
		passwordEdit.setText("");
		if (accountList != null) {
			for (AccountData account : accountList) {
				if (userNameTv.getText().toString().equals(account.accountName)) {
					passwordEdit.setText("@yylogin@");
					break;
				}
			}
		}
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		initViews();
		initData();
	}

	/**
	 * The server callback is posted to the UI thread before createGuestResult touches the dialog
	 * or toasts.
	 */
	public void quickStart() {
		loginInfoBundle = null;
		showProgress("创建游客帐号...", false);
		final String gameId = GameInfoManager.getInstance().getAppInfo().getAppId();
		Report.onEvent(this, "guest_login_result/begin", null);
		SdkServerProxyImp.getInstance().guestCreate(gameId, util.getMid(), new ISdkServerCallback<GuestInfo>() {
			@Override
			public void onResult(final int errCode, final String errMsg, final GuestInfo data) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						createGuestResult(errCode, errMsg, data);
					}
				});
			}
		});
	}

	private void createGuestResult(final int errCode, final String errMsg, final GuestInfo data) {
		hideProgress();
		// An already-registered guest counts the same as a fresh creation and logs in with the
		// returned data, but only a fresh creation reports the guest_create/success event.
		if (errCode == ISdkServerCallback.ERR_SUCCESS || errCode == ISdkServerCallback.ERR_GUEST_ALREADY_REGUEST) {
			if (ISdkServerCallback.ERR_SUCCESS == errCode)
				Report.onEvent(this, "guest_create/success", null);
			Report.onEvent(this, "guest_login_result/success", null);
			loginGuest(data);
		} else {
			toast("创建游客失败:错误码=" + errCode + ",错误信息=" + errMsg);
			Report.onEvent(this, "guest_login_result/error/" + errCode, null);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == quickStartBtn.getId()) {
			showVisitorDialog();
		} else if (v.getId() == loginBtn.getId()) {
			login();
		} else if (v.getId() == dropdownBtn.getId()) {
			showUserList();
		} else if (v.getId() == mWeihuiBtn.getId()) {
			weihuiToken();
		} else if (v.getId() == registerBtn.getId()) {
			register();
		} else if (v.getId() == forgertPassBtn.getId()) {
			forgetPwd();
		}
	}

	private void register() {
		Intent intent = new Intent(this, YYRegisterActivity.class);
		startActivity(intent);
		Report.onEvent(this, "click/regist", null);
	}

	private void forgetPwd() {
		Intent in = new Intent(this, YYForgetPasswordActivity.class);
		startActivity(in);
		Report.onEvent(this, "click/forgetPwd", null);
	}

	/**
	 * The progress dialog stays up until processWhToken hides it, whatever status the helper
	 * reports.
	 */
	private void weihuiToken() {
		showProgress("正在使用微会账号登录..", false);
		RequestTokenHelper.getInstance().requestToken(this, new RequestCallBackStub() {

			@Override
			public void callback4Token(int statueCode, String token) throws RemoteException {
				Log.i("jordan", "status=" + statueCode + ", token=" + statueCode);
				processWhToken(statueCode, token);
			}
		});
	}

	private void processWhToken(int statuscode, String token) {
		hideProgress();
		// Only STATUS_SUCCED moves on to bindAccount with the token; every other status shows a
		// message and ends the attempt.
		switch (statuscode) {
			case RequestCallBackStub.STATUS_CANCEL:
				toastOnUiThread("跳转到授权页，用户点击了取消");
				break;
			case RequestCallBackStub.STATUS_ERROR_BIND:
				toastOnUiThread("绑定错误，可能由于没有安装微会，或者微会版本过低导致");
				break;
			case RequestCallBackStub.STATUS_ERRIOR_PACKAGE_NAME:
				toastOnUiThread("不存在该包名");
				break;
			case RequestCallBackStub.STATUS_ERRIOR_SIGNATURE:
				toastOnUiThread("签名验证不通过");
				break;
			case RequestCallBackStub.STATUS_SUCCED:
				bindAccount(token);
				break;
			default:
				toastOnUiThread("微会授权失败");
		}

	}

	/**
	 * Sends the Weihui token to the otplogin endpoint. An rcode of 1 returns accountinfo and
	 * username, which start a UDB login whose result reaches loginResult through udbListener. Any
	 * other code is mapped through E_UdbOtpCode to a message, falling back to a fixed text when
	 * that message is empty.
	 */
	private void bindAccount(String token) {
		// 向服务器请求 /open/otplogin.do，根据token，登录

		Listener<JSONObject> listener = new Listener<JSONObject>() {

			@Override
			public void onSuccess(JSONObject result) {
				if (result != null) {
					try {
						int code = result.getInt("rcode");
						if (code == 1) {
							String accountinfo = result.getString("accountinfo");
							String passport = result.getString("username");
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									// Progress is shown through runOnUiThread, since this listener
									// does not run the UDB login on the UI thread itself.
									showProgress();
								}
							});
							UdbManager.getInstance().loginWithAccount(YYGLoginMain.this, passport, accountinfo, udbListener);
						} else {
							String exceptionMes = E_UdbOtpCode.find(code).getMessage();
							if (TextUtils.isEmpty(exceptionMes)) {
								exceptionMes = "token验证失败";
							}
							toast(exceptionMes);
						}
					} catch (JSONException e) {
						// A malformed response is only printed, so the user gets no toast and the
						// attempt simply stops.
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onError(NetroidError error) {
				super.onError(error);
			}
		};
		String url = "https://thirdlogin.example/open/otplogin.do?source=weihui&third_sub_sys=bind&udb_appid=YOUR_UDB_APPID&tokenid=" + token;
		JsonObjectRequest request = new JsonObjectRequest(url, null, listener);
		Netroid.addRequest(request);
	}

	/**
	 * A second tap while the popup is open hides it instead of building a new one.
	 */
	private void showUserList() {
		if (popUserList != null && popUserList.isShowing()) {
			popUserList.hideView();
			return;
		}

		// 展示历史用户列表
		popUserList = new UserListView(this, UserManagerImp.getInstance().getUsers(), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popUserList.hideView();
				UserInfo info = (UserInfo) v.getTag();
				fillUserInfo(info);
			}
		}, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				UserInfo info = (UserInfo) v.getTag();
				UserManagerImp.getInstance().removeUser(info);

				if (info.equals(userNameTv.getTag())) {
					List<UserInfo> userInfos = UserManagerImp.getInstance().getUsers();
					if (userInfos != null && userInfos.size() != 0) {
						fillUserInfo(userInfos.get(0));
					} else {
						popUserList.hideView();
					}
				}
			}
		});
		popUserList.showView(userNameTv);
	}

	/**
	 * With the marker in place the name field's tag must be a YYUserInfo; otherwise loginYY(null)
	 * uses whatever the user typed.
	 */
	private void login() {
		if ("@yylogin@".equals(passwordEdit.getText().toString())) {
			Object tag = userNameTv.getTag();
			if (tag != null && tag instanceof YYUserInfo) {
				loginYY((YYUserInfo) tag);
			} else {
				toast("账户信息有误");
			}
		} else {
			loginYY(null);
		}
	}

	/**
	 * Logs in with the stored guest id and password; the reply is handled by loginResult on the UI
	 * thread.
	 */
	private void loginGuest(GuestInfo userInfo) {
		loginInfoBundle = null;
		showProgress("正在登录...", false);
		final String gameId = GameInfoManager.getInstance().getAppInfo().getAppId();
		SdkServerProxyImp.getInstance().guestLogin(userInfo.userId, userInfo.pwd, gameId, new ISdkServerCallback<SdkResponse>() {
			@Override
			public void onResult(final int errCode, final String errMsg, final SdkResponse data) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						loginResult(errCode, errMsg, data);
					}
				});
			}
		});
	}

	/**
	 * On success, "account" is udbid as text; for example udbid 12345 gives "12345". The yyuid,
	 * yyid and uname keys are added only for a YYUserInfo, so a guest login leaves them absent and
	 * loginSuccess reads 0 or null. An errCode of -1 gets a toast but is neither reported nor
	 * logged.
	 */
	private void loginResult(int errCode, String errMsg, SdkResponse data) {
		hideProgress();
		if (errCode == ISdkServerCallback.ERR_SUCCESS) {
			loginInfoBundle = new Bundle();
			loginInfoBundle.putString("sid", data.sid);
			loginInfoBundle.putString("time", data.time);
			loginInfoBundle.putLong("udbuid", data.udbid);
			loginInfoBundle.putString("account", data.udbid + "");

			if (data.userInfo instanceof YYUserInfo) {
				YYUserInfo userInfo = (YYUserInfo) data.userInfo;
				loginInfoBundle.putLong("yyuid", userInfo.yyuid);
				loginInfoBundle.putLong("yyid", userInfo.yyid);
				loginInfoBundle.putString("uname", userInfo.passport);
			}
			loginSuccess(loginInfoBundle);
			Log.i(TAG, "登录成功");
			// Finishing triggers onDestroy, where isLogin is already true, so no cancel event is
			// sent.
			finish();
		} else {
			if (!StringUtil.isNullOrEmpty(errMsg))
				toast("登录失败:" + errMsg + "  errCode:" + errCode);
			else
				toast("登录异常:请确认网络是否正常,且游戏正确配置");
			if (errCode != -1) {
				Report.onEvent(this, "login_result/faild/" + String.valueOf(errCode), null);
				Log.i(TAG, "登录失败，原因为" + errMsg + "errCode:" + errCode);
			}
			// Inflates the form when the failed attempt came from an auto-login that had skipped
			// it.
			initViews();
		}
	}

	// 保存登录信息， 发送刷新通知
	private void loginSuccess(Bundle bundle) {
		LoginInfo loginInfo = new LoginInfo();
		loginInfo.setSid(bundle.getString("sid"));
		loginInfo.setTime(bundle.getString("time"));
		loginInfo.setYYUid(bundle.getLong("yyuid"));
		loginInfo.setYYid(bundle.getLong("yyid"));
		loginInfo.setUdbid(bundle.getLong("udbuid"));
		loginInfo.setUsername(bundle.getString("uname"));
		loginInfo.setAccount(bundle.getString("account"));
		GameInfoManager.getInstance().getAppInfo().setLogin(true);
		YYGame.getInstance().showFloatMenu(this);
		util.saveBoolean("AUTO_LOGIN_FLAG", true);
		Report.loginInitReport(bundle);
		RefreshEventManager.notifyRefreshEvent(RefreshEventManager.RefreshType.YY_LOGIN_SUCCESS, loginInfo);
	}

	private void loginYY(final YYUserInfo userInfo) {
		loginInfoBundle = null;
		showProgress("正在登录...", false);
		final String account = userNameTv.getText().toString();
		final String password = passwordEdit.getText().toString();
		// The marker path needs both the marker and a stored user. The shown name must equal that
		// user's passport, because the login then uses only the stored yyuid, not the typed name.
		if ("@yylogin@".equals(password) && userInfo != null) {
			if (!account.equals(userInfo.passport)) {
				hideProgress();
				toast("帐号信息错误");
				return;
			}
			LoginHelper.loginWithYYUidOnly(this, userInfo.yyuid, udbListener);
		} else {
			// Both checks hide the progress dialog before returning, since no callback will come
			// to hide it.
			if (StringUtil.isNullOrEmpty(account)) {
				hideProgress();
				toast("账号不能为空");
				return;
			}
			if (StringUtil.isNullOrEmpty(password)) {
				hideProgress();
				toast("密码不能为空");
				return;
			}

			LoginHelper.login(this, account, password, true, udbListener);
		}
	}

	/**
	 * Runs before any view exists; a failure reaches initViews through loginResult.
	 */
	private void loginYYTicket(LoginHelper.YYTicketInfo yyTicket) {
		loginInfoBundle = null;
		showProgress("正在登录...", false);
		LoginHelper.loginWithTicket(this, yyTicket.yyuid, yyTicket.yyticket, true, udbListener);
	}

	/**
	 * Request code 0 is the value onActivityResult checks before reading the reply.
	 */
	private void openYYLoginWindow(YYUserInfo yyuser) {
		loginInfoBundle = null;
		Intent intent = new Intent(this, YYGLoginYY.class);
		if (yyuser != null)
			intent.putExtra(INTENT_USER, yyuser);
		startActivityForResult(intent, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The reply extras use the same keys as udbListener's bundle, so both go through
		// loginResult the same way.
		if (requestCode == 0 && resultCode == RESULT_OK) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Bundle info = data.getExtras();
					SdkResponse response = (SdkResponse) info.getSerializable("sdkresponse");
					loginResult(info.getInt("errCode"), info.getString("errMsg"), response);
				}
			});
		}
	}

	@Override
	protected void onDestroy() {

		Intent intent = new Intent();
		intent.setAction("com.duowan.mobile.gamesdk.action.login.response");
		if (loginInfoBundle != null)
			intent.putExtra("LoginResponse", loginInfoBundle);

		// Leaving without a successful login, by back press or a finished failure path, sends
		// YY_LOGIN_CANCEL to refresh listeners.
		if (!GameInfoManager.getInstance().getAppInfo().isLogin()) {
			RefreshEventManager.notifyRefreshEvent(RefreshEventManager.RefreshType.YY_LOGIN_CANCEL, null);
		}

		super.onDestroy();
	}

	/**
	 * The positive button sends the user to registration; only the negative button actually starts
	 * a guest login.
	 */
	private void showVisitorDialog() {
		final BaseDialog.Builder builder = new BaseDialog.Builder(this);
		builder.setTitle("游客试玩");
		builder.setMessage("使用游客账号进入,除了能正常体验外,相关充值及其他服务均不能享受噢,建议你使用正式账号登录");
		builder.setPositiveButton("注册账号", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, final int which) {
				builder.dismiss();
				register();
			}
		});
		builder.setNegativeButton("不,我要试玩", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				quickStart();
				builder.dismiss();
			}
		});
		builder.show();
	}

	/**
	 * Shared by the password, yyuid-only, ticket and Weihui paths. It reads the error code from
	 * the bundle's errCode key rather than from its errCode parameter.
	 */
	YYLoginListener.UdbListener udbListener = new YYLoginListener.UdbListener() {
		@Override
		public void onResult(final int errCode, final Bundle info) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					SdkResponse response = (SdkResponse) info.getSerializable("sdkresponse");
					loginResult(info.getInt("errCode"), info.getString("errMsg"), response);
				}
			});
		}
	};
}
