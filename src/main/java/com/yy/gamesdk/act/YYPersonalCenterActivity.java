/*
 * Shows the logged-in user's personal center and dispatches its buttons. onCreate only sets the
 * layout. Views are bound and filled from UserManagerImp each time the activity resumes or gets a
 * new intent, so the displayed user is always reloaded. Guest users (GuestInfo) see a convert
 * button and are sent to the conversion dialog when they try to change the password or open gifts.
 * A successful conversion result updates the nickname and hides the button.
 */
package com.yy.gamesdk.act;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.yy.gamesdk.PayInfo;
import com.yy.gamesdk.YYGame;
import com.yy.gamesdk.data.GuestInfo;
import com.yy.gamesdk.data.UserInfo;
import com.yy.gamesdk.data.YYUserInfo;
import com.yy.gamesdk.logic.Report;
import com.yy.gamesdk.logic.UdbManager;
import com.yy.gamesdk.logic.UserManagerImp;
import com.yy.gamesdk.view.BaseDialog;

public class YYPersonalCenterActivity extends ResActivity implements View.OnClickListener {

	private Button guestConvertBtn;
	private TextView nicknameText;
	
	private UserInfo currentUser;		//当前用户的信息
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		setContentView(this.getLayoutID("yyg_sdk_activity_usercenter"));
	}
	
	
	/**
	 * Called from onResume and onNewIntent, so the user info and click listeners are refreshed
	 * each time the activity comes to the front.
	 */
	private void onCreateView(){
		findView();
		initView();
	}

	private void findView() {
		
		((TextView)this.getViewByName("header_title")).setText("个人中心");
		
		this.findViewById(getViewID("header_back")).setOnClickListener(this);
		nicknameText = (TextView) this.findViewById(getViewID("username_tv"));
		guestConvertBtn = (Button) this.findViewById(getViewID("guest_convert"));		// 快速登录转正按钮
		guestConvertBtn.setOnClickListener(this);
		
		this.findViewById(getViewID("editpwd_tv")).setOnClickListener(this);	// 编辑密码
		this.findViewById(getViewID("charge_tv")).setOnClickListener(this);		// 充值中心
		
		this.findViewById(getViewID("msg_layout")).setOnClickListener(this);		// 我的消息
		this.findViewById(getViewID("gift_layout")).setOnClickListener(this);	// 我的礼包
		
		this.findViewById(getViewID("logout_tv")).setOnClickListener(this);		//退出登录
		
	}
	
	
	private void initView(){
		this.currentUser = UserManagerImp.getInstance().getLastUserInfo();
		// A missing user shows a toast and finishes. finish() does not end this method, which is
		// why the rest sits in the else branch.
		if(currentUser == null){
			Toast.makeText(this, "登录状态有误,请重新登录", Toast.LENGTH_LONG).show();
			this.finish();
		}else{
			if(currentUser != null){
				nicknameText.setText(currentUser.nickName);
				if(currentUser instanceof GuestInfo){
					guestConvertBtn.setVisibility(View.VISIBLE);
				}else{
					guestConvertBtn.setVisibility(View.GONE);
				}
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// The request code is not checked. Any OK result carrying data is read as a finished guest
		// conversion, whose PASSPORT extra becomes the shown name.
		if(resultCode == Activity.RESULT_OK){
			if(data != null){
				String passport = data.getStringExtra("PASSPORT");
				nicknameText.setText(passport);
				guestConvertBtn.setVisibility(View.GONE);
			}
		}
	}
	

	@Override
	public void onClick(final View v) {
		final int id = v.getId();
		// guestConvertBtn is tested first by view id. The other buttons are matched by resolving
		// their resource names on each click.
		if(id == guestConvertBtn.getId()){
			guestConvert();
		}else if(getViewID("editpwd_tv") == id){
			if(currentUser != null && currentUser instanceof GuestInfo){
				showConvertDialog();
			}else{
				// Non-guest users are cast to YYUserInfo for the yyuid sent with the jump token.
				final YYUserInfo yyUserInfo = (YYUserInfo)currentUser;
		        try{
		        	UdbManager.getInstance().getJumpToken( 
		        			new UdbManager.GetTokenListener() {
					
					@Override
					public void onResult(String token) {
						// A null token means nothing opens. Otherwise the token is passed as the
						// ticket in the password page URL, shown in YYGPageWebActivity under the
						// security-center title.
						if(null!=token){
							String url =  "https://login.example/lgn/jump/authentication.do?"
									+ "appid=YOUR_APP_ID"
									+ "&ticket="+token
									+ "&busiUrl=" + "https://account.example/password.do"
									+ "&busiAppid=" + "YOUR_APP_ID"
									+ "&action=otp" 										//操作码
									+ "&yyuid=" + yyUserInfo.yyuid;			//用户帐号yyuid 
							
							Intent intent = new Intent(YYPersonalCenterActivity.this, YYGPageWebActivity.class);
							intent.putExtra("url", url);
							intent.putExtra("title", "安全中心");
							YYPersonalCenterActivity.this.startActivity(intent);
						} 
					}
				});
					
					
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
		}else if(getViewID("charge_tv") == id){
			// An empty PayInfo is passed, so pay() gets no preset item or amount from this screen.
			PayInfo payInfo = new PayInfo();
			YYGame.getInstance().pay(this, payInfo);
		}else if(getViewID("msg_layout") == id){
			startActivity(new Intent(this, YYGMessageActivity.class));
		}else if(getViewID("gift_layout") == id){
			if(currentUser != null && currentUser instanceof GuestInfo){
				showConvertDialog();
			}else{
				YYGame.getInstance().getFloatMenu().openGift();
			}
		}else if(getViewID("logout_tv") == id){
			// Logs out first, then closes this screen so it does not show a stale user.
			YYGame.getInstance().logout(this);
			this.finish();
		}else if(getViewID("header_back")== id){
			this.finish();
		}
		 
	}
	
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		this.setIntent(intent);
		
		this.onCreateView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		this.onCreateView();
	}

	private void forgetPwd() {
		Intent in = new Intent(this, YYForgetPasswordActivity.class);
		startActivity(in);
		Report.onEvent(YYPersonalCenterActivity.this, "click/forgetPwd", null);
	}

	private void showConvertDialog(){
		BaseDialog.Builder builder = new BaseDialog.Builder(this);
		builder.setTitle("游客转正");
		builder.setMessage("你当前登录状态为游客,需要完善资料才能使用该功能噢");
		
		// The positive button starts conversion and dismisses the dialog. The negative button only
		// dismisses it.
		builder.setPositiveButton("马上完善", new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				guestConvert();
				builder.dismiss();
			}
		});
		
		builder.setNegativeButton("不,继续试玩", new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				builder.dismiss();
			}
		});
		builder.show();
	}
	
	private void guestConvert(){
		// Started for a result so onActivityResult can update the nickname once conversion
		// succeeds.
		Intent intent = new Intent(this, YYGGuestConvert.class);
		this.startActivityForResult(intent, 0);
	}
	
}
