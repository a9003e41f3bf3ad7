/*
 * Shows a draggable floating logo in an overlay window, plus a popup row of five buttons that open
 * the account, gift, activity, guide and help screens. Touch events on the logo move the window by
 * changing the inherited margins. On release, a background thread steps the margin toward the
 * nearer side edge and posts each step to mHandler, which applies it through setGravity. A 3 s
 * timer, restarted at creation, on release and when the popup closes, posts HIDE_VIEW to dim the
 * logo, and any touch restores it. getView must run before the popup or logo are used, since
 * initEvent creates both.
 */
package com.yy.gamesdk.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.yy.gamesdk.AppInfo;
import com.yy.gamesdk.YYGame;
import com.yy.gamesdk.act.YYGDialogActivity;
import com.yy.gamesdk.act.YYGPageWebActivity;
import com.yy.gamesdk.act.YYPersonalCenterActivity;
import com.yy.gamesdk.data.GuestInfo;
import com.yy.gamesdk.data.UserInfo;
import com.yy.gamesdk.data.YYUserInfo;
import com.yy.gamesdk.logic.GameInfoManager;
import com.yy.gamesdk.logic.UserManagerImp;
import com.yy.gamesdk.utils.StringUtil;
import com.yy.gamesdk.utils.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@SuppressLint("NewApi")
public class FloatMenu extends FloatView {

	private int viewWidth = 0;
	private int viewHeight = 0;

	ImageView logo;
	Boolean transparent = false;
	public View containerView;
	/**
	 * Message codes for mHandler; a message sent with no code (what 0) falls to its default branch
	 * and only moves the logo horizontally.
	 */
	private static final int UPDATE_GRAVITY = 1;
	private static final int CHANGE_VIEW = 2;
	private static final int HIDE_VIEW = 100;// 图标变为半透明
	private static final int RESTROE_VIEW = 4;// 恢复不透明

	/**
	 * Shared by the five popup buttons; after any click the popup is closed, even when the id
	 * matched none of them.
	 */
	private View.OnClickListener mBtnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int id = v.getId();
			if (id == util.getViewID("account")) {
				openUserCenter();
			} else if (id == util.getViewID("libao")) {
				openGift();
			} else if (id == util.getViewID("huodong")) {
				openAct();
			} else if (id == util.getViewID("gonglv")) {
				openStra();
			} else if (id == util.getViewID("help")) {
				openHelp();
			}

			hideContainerWindow();
		}
	};

	/**
	 * Raw screen coordinates of the previous touch event, so each MOVE applies only the delta
	 * since the last one.
	 */
	private int mLastX;
	private int mLastY;

	private int mScreenWidth;
	private int mScreenHeight;

	private View.OnTouchListener mTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(final View view, MotionEvent event) {
			// 图标由半透明恢复不透明
			recoverDisplayLogo();
			int action = event.getAction();
			// While the popup is open the logo cannot be dragged; returning false still lets the
			// click listener toggle the popup.
			if (pop != null && pop.isShowing())
				return false;
			// Sizes come from the logo's parent, the whole floating view.
			final View v = (View) view.getParent();
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				mLastX = (int) event.getRawX();
				mLastY = (int) event.getRawY();
				viewWidth = v.getWidth();
				viewHeight = v.getHeight();
				// Screen size and density are read at each press, so the clamping below uses the
				// display size at the moment the drag starts.
				DisplayMetrics dm = util.getDisplayMetrics();
				mScreenWidth = dm.widthPixels;
				mScreenHeight = dm.heightPixels;

				mDensity = dm.density;
				Log.d("FloatView", "mScreenWidth:" + mScreenWidth + ", mScreenHeight:" + mScreenHeight
						+ ", mDensity:" + mDensity);
				break;
			case MotionEvent.ACTION_MOVE:
				int dx = (int) event.getRawX() - mLastX;
				int dy = (int) event.getRawY() - mLastY;

				// Margins are measured from the anchored edge, so with RIGHT gravity a rightward
				// drag (positive dx) shrinks mXMargin; the same holds for BOTTOM and dy.
				if ((mGravity & Gravity.LEFT) == Gravity.LEFT) {
					mXMargin += dx;
				} else {
					mXMargin -= dx;
				}

				if ((mGravity & Gravity.TOP) == Gravity.TOP) {
					mYMargin += dy;
				} else {
					mYMargin -= dy;
				}
				// Keeps the view on screen: e.g. width 1080, view 150 and mMaxXMargin 0 give an x
				// range of 0..930.
				mXMargin = Math.max(mXMargin, mMaxXMargin);
				mXMargin = Math.min(mXMargin, mScreenWidth - viewWidth - mMaxXMargin);
				mYMargin = Math.max(mYMargin, 0);
				mYMargin = Math.min(mYMargin, mScreenHeight - viewHeight);
				setGravity(mXMargin, mYMargin, mGravity);
				mLastX = (int) event.getRawX();
				mLastY = (int) event.getRawY();
				// A drag of more than 8 px in total makes the logo unclickable, so the release
				// does not also toggle the popup; the post restores clickability only after the
				// view has handled this UP event itself.
				if (Math.abs(dx) + Math.abs(dy) > 8) {
					view.setClickable(false);
				}
				break;
			case MotionEvent.ACTION_UP:
				startHideMenuTimer();
				view.post(new Runnable() {
					@Override
					public void run() {
						view.setClickable(true);
					}
				});
				// 贴屏幕左右边界
				if (mXMargin < mScreenWidth / 2) {
					moveAnim(mXMargin, mMaxXMargin);
				} else {
					moveAnim(mXMargin, mScreenWidth - viewWidth - mMaxXMargin);
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				break;
			default:
				break;
			}
			return false;
		}

	};

	/**
	 * Field initializers run after super returns, so mDensity, mMaxXMargin, mContext and mHandler
	 * are set before this body runs; the Handler binds to the constructing thread's looper, so the
	 * menu must be built on a thread that has one.
	 */
	public FloatMenu(int xMargin, int yMargin, int gravity) {
		super(xMargin, yMargin, gravity);
		registerExitReceiver();
		mTimer = new Timer(true);
		mTimerTask = new MyTimerTask();
		startHideMenuTimer();
		transparentHandler = new Handler();
	}

	private void openUserCenter() {
		Intent i = new Intent(mContext, YYPersonalCenterActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(i);
	}

	/**
	 * Guests get the conversion dialog. For other users, the help URL is built from encoded user,
	 * game, zone and role values, then URL-encoded as a whole and passed as the busiUrl parameter
	 * of an authentication jump URL, together with yyuid.
	 */
	private void openHelp() {
		UserInfo ui = UserManagerImp.getInstance().getLastUserInfo();
		AppInfo appInfo = GameInfoManager.getInstance().getAppInfo();

		if (ui == null || appInfo == null) {
			return;
		}

		if (ui instanceof GuestInfo) {
			showConvertDialog(mContext);
		} else {
			try {
				// A UserInfo that is neither GuestInfo nor YYUserInfo fails this cast; the outer
				// catch absorbs it and nothing opens.
				YYUserInfo yyUserInfo = (YYUserInfo) ui;
				try {
					String url, serverId;
					serverId = appInfo.getGameZone();
					// A null or empty zone is sent as the literal placeholder "UNKOWN".
					if (StringUtil.isNullOrEmpty(serverId)) {
						serverId = "UNKOWN";
					}
					url = String.format("http://gm.helpdesk.example/user/mobile/jumptoken.do?userId=%1$s&gameName=%2$s&type=0&source=0&questFrom=0&parentType=1&subType=22&gameId=%3$s&serverId=%4$s&roleName=%5$s",
							encodeParam(yyUserInfo.nickName),
							encodeParam(appInfo.getGameName()),
							appInfo.getAppId(), encodeParam(serverId),
							encodeParam(appInfo.getRoleName()));
					Log.i("FloatMenu", "serverId:" + serverId + "getRoleName:" + appInfo.getRoleName());
					String busiUrl = URLEncoder.encode(url, "UTF-8");
					url = "https://auth.example/lgn/jump/authentication.do?appid=YOUR_APP_ID&busiUrl="
							+ busiUrl
							+ "&busiAppid=YOUR_APP_ID&action=otp&yyuid="
							+ yyUserInfo.yyuid + "&reqDomainList=auth.example,auth.helpdesk.example";
					System.out.println("url:" + url);
					openWebActivity(url, "帮助");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Unlike openAct and openStra, this requires a logged-in AppInfo and sends guests to the
	 * conversion dialog; all three open the same page with a different menu value.
	 */
	public void openGift() {
		if (GameInfoManager.getInstance().getAppInfo().isLogin()) {
			UserInfo ui = UserManagerImp.getInstance().getLastUserInfo();
			if (ui == null) {
				return;
			}
			if (ui instanceof GuestInfo) {
				showConvertDialog(mContext);
			} else {
				String url = String.format("http://gift.example/gamesdk/init?name=%1$s&sdkgameId=%2$s&menu=%3$s",
								encodeParam(ui.nickName), GameInfoManager.getInstance().getAppInfo().getAppId(),
								"gift");
				openWebActivity(url, "礼包");
			}
		} else {
			Toast.makeText(mContext, "你尚未登录,请先登录", Toast.LENGTH_LONG).show();
		}

	}

	public void openAct() {
		UserInfo ui = UserManagerImp.getInstance().getLastUserInfo();
		if (ui == null) {
			return;
		}
		String url = String.format(
						"http://gift.example/gamesdk/init?name=%1$s&sdkgameId=%2$s&menu=%3$s",
						encodeParam(ui.nickName), GameInfoManager.getInstance().getAppInfo().getAppId(), "act");

		openWebActivity(url, "活动");
	}

	private void openStra() {
		UserInfo ui = UserManagerImp.getInstance().getLastUserInfo();
		if (ui == null) {
			return;
		}
		String url = String.format("http://gift.example/gamesdk/init?name=%1$s&sdkgameId=%2$s&menu=%3$s",
						encodeParam(ui.nickName), GameInfoManager.getInstance().getAppInfo().getAppId(), "stra");
		openWebActivity(url, "攻略");
	}

	/**
	 * Null stays null, which String.format then writes as the text "null"; UTF-8 is always
	 * supported, so the catch branch is not expected to run.
	 */
	private static String encodeParam(String value) {
		if (value == null) {
			return null;
		}
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}

	/**
	 * Starting an activity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK; mContext
	 * is obtained as the global application context.
	 */
	private void openWebActivity(String url, String title) {
		Intent intent = new Intent(mContext, YYGPageWebActivity.class);
		intent.putExtra("url", url);
		intent.putExtra("title", title);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
	}

	/**
	 * Called from getView while mView still points at the inner layout that holds btn_logo. It
	 * inflates the popup content, wires its buttons, creates the popup once and attaches the click
	 * and touch listeners to the logo.
	 */
	private void initEvent() {
		startHideMenuTimer();
		containerView = LayoutInflater.from(mContext).inflate(
						util.getLayoutID("yyg_sdk_floatmenu_container"), null);
		View account = containerView.findViewById(util.getViewID("account"));
		View libao = containerView.findViewById(util.getViewID("libao"));
		View huodong = containerView.findViewById(util.getViewID("huodong"));
		View gonglv = containerView.findViewById(util.getViewID("gonglv"));
		View help = containerView.findViewById(util.getViewID("help"));

		account.setOnClickListener(mBtnClickListener);
		libao.setOnClickListener(mBtnClickListener);
		help.setOnClickListener(mBtnClickListener);
		gonglv.setOnClickListener(mBtnClickListener);
		huodong.setOnClickListener(mBtnClickListener);
		logo = (ImageView) mView.findViewById(util.getViewID("btn_logo"));
		logo.setFocusable(true);
		logo.requestFocus();
		initContainerWindow();
		logo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opening the popup cancels the dim timer, so the logo stays opaque while the menu
				// is shown; closing it restarts the 3 s countdown.
				if (pop.isShowing()) {
					hideContainerWindow();
					startHideMenuTimer();
				} else {
					if (mTimerTask != null) {
						mTimerTask.cancel();
					}
					showContainerWindow();
				}
			}
		});
		logo.setOnTouchListener(mTouchListener);

		int index = 1;
		setVisibility(account, index++);
		setVisibility(libao, index++);
		setVisibility(gonglv, 4);
		setVisibility(huodong, 4);
		setVisibility(help, 4);

	}

	/**
	 * Order and placement follow the anchored side, so in both cases the account button sits next
	 * to the logo. Left-anchored shows the buttons left to right, starting at the logo's right
	 * edge minus a 3 dp overlap. Right-anchored reverses the order and shifts the popup left by
	 * its own width and up by its height, level with the logo.
	 */
	public void showContainerWindow() {
		LinearLayout container = (LinearLayout) containerView
						.findViewById(util.getViewID("btn_container"));
		TextView accout = (TextView) containerView.findViewById(util.getViewID("account"));
		TextView libao = (TextView) containerView.findViewById(util.getViewID("libao"));
		TextView huodong = (TextView) containerView.findViewById(util.getViewID("huodong"));
		TextView gonglv = (TextView) containerView.findViewById(util.getViewID("gonglv"));
		TextView help = (TextView) containerView.findViewById(util.getViewID("help"));
		if ((window_manager_params.gravity & Gravity.LEFT) == Gravity.LEFT) {
			modifyContainerChild(container, accout, libao, huodong, gonglv, help);
			pop.setAnimationStyle(util.getResourseIdByName("style",
							"duowan_floatmenu_left"));
			pop.showAtLocation(logo, Gravity.NO_GRAVITY, (int) (logo.getRight() - 3 * mDensity),
							logo.getTop());
		} else if ((window_manager_params.gravity & Gravity.RIGHT) == Gravity.RIGHT) {
			modifyContainerChild(container, help, gonglv, huodong, libao, accout);
			pop.setAnimationStyle(util.getResourseIdByName("style",
							"duowan_floatmenu_right"));
			pop.showAsDropDown(logo, (int) (-pop.getWidth() + 3 * mDensity), -pop.getHeight());
		}
	}

	/**
	 * Reorders by removing and re-adding the same five views; it is skipped when the container is
	 * empty.
	 */
	private void modifyContainerChild(LinearLayout container, TextView tv1, TextView tv2,
					TextView tv3, TextView tv4, TextView tv5) {
		if (container.getChildCount() > 0) {
			container.removeAllViews();
			container.addView(tv1);
			container.addView(tv2);
			container.addView(tv3);
			container.addView(tv4);
			container.addView(tv5);
			pop.setContentView(containerView);
		}
	}

	/**
	 * Built once and reused, 250 dp by 48 dp. Being neither focusable nor outside-touchable, it
	 * leaves key focus and outside touches with the game underneath.
	 */
	private void initContainerWindow() {
		if (pop == null) {
			pop = new PopupWindow(mContext);
			pop.setContentView(containerView);
			pop.setWidth((int) (250 * mDensity));
			float x = util.dp2px(mContext, 48);
			pop.setHeight((int) x);
			pop.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
				}
			});
			pop.setBackgroundDrawable(new BitmapDrawable());
			pop.setOutsideTouchable(false);
			pop.setFocusable(false);
		}
	}

	private void setVisibility(View view, int i) {
		view.setVisibility(View.VISIBLE);
	}

	// 逐步移动到目标位置，每一步通过 mHandler 更新位置
	private void countSite(int x0, int xt) {
		// Moves 5 px per step toward xt and ends exactly on xt. The delay starts near 19 ms and
		// shrinks as p is squared (0.99, 0.98, 0.96, ...) until it is held at 0.3, about 6 ms, so
		// the slide speeds up.
		int n = 5;
		float p = 0.99f;
		int us = n;
		int j = 0;
		int saveXt = xt;
		// Runs on the executor thread and touches no views itself. j records whether x0 was still
		// short of xt before the step, so the loop makes one extra pass at xt; e.g. 12 to 0 sends
		// 7, 2, 0, 0.
		do {
			if (saveXt < x0) {
				if (x0 > xt) {
					j = 1;
				} else {
					j = 0;
				}
				x0 = Math.max(x0 - us, xt);
			} else {
				if (x0 < xt) {
					j = 1;
				} else {
					j = 0;
				}

				x0 = Math.min(x0 + us, xt);
			}

			// what stays 0, so mHandler's default branch applies the margin.
			Message msg = new Message();
			msg.arg1 = x0;
			mHandler.sendMessage(msg);
			if (p > 0.3) {
				p = p * p;
			} else {
				p = 0.3f;
			}
			try {
				Thread.sleep((long) (20 * p));
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} while (1 == j);
	}

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			// The floating view may have been removed while a slide or timer message was queued;
			// such messages are dropped.
			synchronized (FloatMenu.this) {
				if (mView == null){
					return;
				}
			}
			// Looked up each time because mView is replaced whenever the menu is shown again.
			logo = (ImageView) mView.findViewById(util.getViewID("btn_logo"));

			switch (msg.what) {
			case UPDATE_GRAVITY:
				// Toggling both bits switches LEFT anchoring to RIGHT or back and keeps the
				// vertical bits. With arg1 equal to mMaxXMargin, the view stays at the same screen
				// spot (left margin W - v - M becomes right margin M) but is now measured from the
				// other edge.
				mGravity ^= Gravity.LEFT;
				mGravity ^= Gravity.RIGHT;
				System.out.println("mGravity:" + mGravity);
				setGravity(msg.arg1, mYMargin, mGravity);
				break;

			case CHANGE_VIEW:
				logo.setImageResource(util.getDrawbleID("yyg_sdk_float_logo"));
				logo.setAlpha(150);
				mView.invalidate();
				break;
			// 恢复不透明
			case RESTROE_VIEW:
				logo.setImageResource(util.getDrawbleID("yyg_sdk_float_logo"));
				logo.setAlpha(255);
				mView.invalidate();
				break;
			// Sent by the hide timer after 3 s idle: swaps in the transparent logo image at alpha
			// 100 of 255.
			case HIDE_VIEW:
				logo.setImageResource(util.getDrawbleID("yyg_sdk_float_logo_transparent"));
				logo.setAlpha(100);
				break;
			default:
				setGravity(msg.arg1, mYMargin, mGravity);
				break;
			}
		};
	};

	RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	Handler transparentHandler;

	/**
	 * 图标由半透明向不透明恢复
	 */
	protected void recoverDisplayLogo() {
		logo.setImageResource(util.getDrawbleID("yyg_sdk_float_logo"));
		logo.setAlpha(255);
		transparent = false;
		MessageReminderView.tReminder = false;
	}

	/**
	 * Runs on the Timer's thread, so it only posts HIDE_VIEW to mHandler instead of touching
	 * views.
	 */
	class MyTimerTask extends TimerTask {

		@Override
		public void run() {
			Message message = mHandler.obtainMessage(HIDE_VIEW);
			message.sendToTarget();
		}
	}

	/**
	 * Daemon timer, so it does not keep the process alive.
	 */
	private Timer mTimer;

	/**
	 * A cancelled TimerTask cannot be scheduled again, so each restart cancels the pending task
	 * and schedules a new one; only the latest countdown can fire.
	 */
	protected void startHideMenuTimer() {
			if (mTimer != null) {
				if (mTimerTask != null) {
					mTimerTask.cancel();
				}
				mTimerTask = new MyTimerTask();
				mTimer.schedule(mTimerTask, 3000);
			}
	}

	// 判断吸附在左边还是右边
	private void moveAnim(final int x0, final int xt) {

		// The slide runs on a fresh single-thread executor, which shutdown lets finish before
		// ending. Only a slide to a larger margin, toward the far edge, flips the gravity
		// afterwards; if the view already rests at the far edge, no slide runs but the flip is
		// still sent.
		if (x0 != xt) {
			ExecutorService ex = Executors.newSingleThreadExecutor();
			ex.execute(new Runnable() {
				@Override
				public void run() {
					countSite(x0, xt);
					if (xt > x0) {
						sendUpdateGarvityMessage();
					}
				}
			});
			ex.shutdown();
		} else {
			if (xt == mScreenWidth - viewWidth - mMaxXMargin) {
				sendUpdateGarvityMessage();
			}

		}

	}

	private void sendUpdateGarvityMessage() {
		Message msg = new Message();
		msg.arg1 = mMaxXMargin;
		msg.what = UPDATE_GRAVITY;
		mHandler.sendMessage(msg);
	}

	/**
	 * The static mView briefly holds the inner relativeLayout so initEvent can find btn_logo;
	 * FloatView.show then overwrites it with the returned root, which is what goes into the
	 * window.
	 */
	@Override
	public View getView() {
		
		View mView = LayoutInflater.from(mContext).inflate(
			util.getLayoutID("yyg_sdk_floatmenu_logo"), null);
		final View view = mView.findViewById(util.getViewID("relativeLayout"));
		FloatMenu.mView = view;
		initEvent();
		return mView;
	}

	/**
	 * Evaluated after FloatView's constructor, so mDensity is already set and the margin is in
	 * pixels.
	 */
	private int mMaxXMargin = (int) (YYGame.flowXMargin * mDensity);
	public Context mContext = util.getGlobalApplicationContext();

	public View getLogoView() {
		return mView != null ? mView.findViewById(util.getViewID("btn_logo")) : null;
	}

	private void showConvertDialog(Context context) {
		Intent intent = new Intent(mContext, YYGDialogActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
	}

}
