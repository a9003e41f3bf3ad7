/*
 * Acts as the single entry point a game calls into. init shows a progress dialog, sets up base
 * services and fetches the game's detail JSON over Netroid. After an optional update check,
 * initExternalSdk finishes setup, sets mInit and sends YY_INIT_SUCCESS. pay, login and logout
 * check mInit first, and if it is false they show a toast and send YY_NO_INIT instead. Results
 * reach the game through RefreshEventManager events rather than return values. Login state lives
 * in the AppInfo held by GameInfoManager, while the float menu, login bar, init dialog and last
 * game server are kept on this object or its statics.
 */
package com.yy.gamesdk;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.duowan.mobile.netroid.Listener;
import com.duowan.mobile.netroid.NetroidError;
import com.duowan.mobile.netroid.request.JsonObjectRequest;
import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushManager;
import com.yy.android.udbopensdk.OpenUdbSdk;
import com.yy.gamesdk.act.YYGGuestConvert;
import com.yy.gamesdk.act.YYGLoginMain;
import com.yy.gamesdk.act.YYPersonalCenterActivity;
import com.yy.gamesdk.common.Const;
import com.yy.gamesdk.common.RefreshEventManager;
import com.yy.gamesdk.data.GuestInfo;
import com.yy.gamesdk.data.UserInfo;
import com.yy.gamesdk.logic.GameInfoManager;
import com.yy.gamesdk.logic.Report;
import com.yy.gamesdk.logic.UdbManager;
import com.yy.gamesdk.logic.UserManagerImp;
import com.yy.gamesdk.net.Netroid;
import com.yy.gamesdk.payment.Pay;
import com.yy.gamesdk.payment.PayManager;
import com.yy.gamesdk.update.UpdateErrorCode;
import com.yy.gamesdk.update.UpdateHelp;
import com.yy.gamesdk.update.UpdateListener;
import com.yy.gamesdk.utils.StringUtil;
import com.yy.gamesdk.utils.util;
import com.yy.gamesdk.view.BaseDialog;
import com.yy.gamesdk.view.FloatMenu;
import com.yy.gamesdk.view.LoginStatusBar;
import com.yy.sdk.report.interf.FlushCallback;

import java.net.URLEncoder;

import org.json.JSONObject;

public class YYGame {
    public static final String TAG = "YYGameExt";

    /**
     * Set only at the end of initExternalSdk and never cleared here.
     */
    private boolean mInit = false;

    /**
     * Key in util's SharedPreferences that counts how many times initExternalSdk has run.
     */
    private static final String RUN_TIME = "RunTime";

    private static YYGame sYYGameExtInstance = null;

    /**
     * Lazily creates the one instance; synchronized so that two threads calling at once cannot
     * each create one.
     */
    public static synchronized YYGame getInstance() {
        if (sYYGameExtInstance == null)
            sYYGameExtInstance = new YYGame();
        return sYYGameExtInstance;
    };
    /**
     * Progress dialog shown by init, dismissed once setup finishes or when the detail response is
     * null; it is public, so callers can reach it too.
     */
    public BaseDialog.Builder builder;

    /**
     * Returns as soon as the detail request is queued; completion is signalled later from the
     * Netroid callback as YY_INIT_SUCCESS or YY_INIT_FAILED.
     */
    public void init(final Activity activity, final AppInfo info) {
        builder = new BaseDialog.Builder(activity).setTitle("SDK初始化")
                .setMessage("SDK初始化中，请稍后");
        builder.show();
        // 1.初始化一些基础功能（日志系统，网络通讯组件，游戏信息等）
        initBaseSdk(activity, info);
        // 2.获取游戏详细信息
        String gameDetailUrl = GameInfoManager.getInstance()
                .getGameDetailUrl();
        // A successful response and a network error both lead to initExternalSdk; only a null JSON
        // body aborts init.
        Listener<JSONObject> lsn = new Listener<JSONObject>() {

            @Override
            public void onSuccess(JSONObject gameJsonInfo) {
                if (gameJsonInfo!=null) {
                    // 保存获取的游戏信息
                    GameInfoManager.getInstance()
                            .setGameJsonInfo(gameJsonInfo);
                } else {
                    // The dialog is dismissed here because initExternalSdk, which normally
                    // dismisses it, is skipped on this path.
                    if (builder != null) {
                        builder.dismiss();
                    }
                    RefreshEventManager
                            .notifyRefreshEvent(
                                    RefreshEventManager.RefreshType.YY_INIT_FAILED,
                                    null);
                    return;
                }
                if (gameJsonInfo != null)
                    GameInfoManager.getInstance()
                            .getAppInfo()
                            .setGameName(
                                    gameJsonInfo.optString("gameName"));

                // 检测SDK版本并更新，更新完成回调
                if (info.isNeedUpdate()) {
                    // The update result code is ignored, so setup continues whatever the update
                    // outcome.
                    new UpdateHelp(activity, info.getAppId(),
                            new UpdateListener() {

                                @Override
                                public void onUpdateComplete(
                                        UpdateErrorCode errCode,
                                        String result) {
                                    initExternalSdk(activity, info);
                                }
                            }).update();
                } else {
                    initExternalSdk(activity, info);
                }
            }

            @Override
            public void onError(NetroidError error) {
                // A failed detail request still completes init, but no detail JSON is passed to
                // GameInfoManager on this path.
                initExternalSdk(activity, info);
            }

        };
        JsonObjectRequest request = new JsonObjectRequest(gameDetailUrl,
                null, lsn);
        Netroid.addRequest(request);
    }

    // 初始化一些基础功能（日志系统，网路通讯组件,推送服务，游戏信息等）
    private void initBaseSdk(Activity activity, AppInfo info) {

        // Hands the AppInfo to GameInfoManager before init reads the detail URL from it.
        GameInfoManager.getInstance().init(info);

        // Netroid is set up here, before init queues the detail request through
        // Netroid.addRequest.
        Netroid.init();

        // Called only for its side effect of creating the UdbManager singleton.
        UdbManager.getInstance();

        Report.init(info.getAppId());

        // Uses the application context, so the registration is not tied to this activity.
        registerPush(activity.getApplicationContext());
    }

    /**
     * 启用推送服务
     * 
     * @param context
     */
    private void registerPush(Context context) {
        // Push registration is skipped when Const.isPush is false; both callbacks only log.
        if (Const.isPush) {
            XGPushManager.registerPush(context, new XGIOperateCallback() {
                @Override
                public void onSuccess(Object data, int flag) {
                    Log.w("TPush", "+++ register push sucess. token:" + data);
                }

                @Override
                public void onFail(Object data, int errCode, String msg) {
                    Log.w("TPush", "+++ register push fail. token:" + data
                            + ", errCode:" + errCode + ",msg:" + msg);
                }
            });
        }
    }

    // 初始化SDK外部接口功能（如：充值，统计等）
    private void initExternalSdk(final Activity activity, AppInfo info) {
        boolean isFirstInstall = false;
        SharedPreferences pref = util.getSharedPreferences();
        // Worked example: on a first run runtime reads 0, so 1 is written, then runtime becomes 1
        // and 1 is written again. The next run reads 1 and stores 2, so the install event fires
        // only while the stored count is 0.
        int runtime = pref.getInt(RUN_TIME, 0);

        if (runtime == 0) {
            isFirstInstall = true;
            pref.edit().putInt(RUN_TIME, runtime + 1).commit();
        }

        runtime++;
        pref.edit().putInt(RUN_TIME, runtime).commit();

        if (isFirstInstall) {
            Report.onEvent(
                    util.getGlobalApplicationContext(),
                    "install",
                    "安装后第一次运行事件");
        }

        Report.onEvent(util.getGlobalApplicationContext(), "startup",
                "启动事件");

        // Payment setup runs before mInit is set, so pay cannot get past its init check ahead of
        // it.
        PayManager.getInstance().init(activity);

        // Set before the success event, so listeners reacting to YY_INIT_SUCCESS can already call
        // pay, login and logout.
        mInit = true;

        RefreshEventManager.notifyRefreshEvent(
                RefreshEventManager.RefreshType.YY_INIT_SUCCESS, null);
        if (builder != null) {
            builder.dismiss();
        }
    }

    public void showWelcome(Context context) {
        getLoginBar().showAndSlowHide(context);
    }

    public void hideWelcome() {
        getLoginBar().hideLoginStatusBar();
    }

    public LoginStatusBar mLoginBar;

    /**
     * Created on first use; synchronized so showWelcome and hideWelcome share one bar.
     */
    public synchronized LoginStatusBar getLoginBar() {
        if (mLoginBar == null)
            mLoginBar = new LoginStatusBar();
        return mLoginBar;
    }

    public void addYYRefreshListener(RefreshEventManager.YYRefreshEventListener listener) {
        RefreshEventManager.addRefreshListener(listener);
    }

    public void removeYYRefreshListener(RefreshEventManager.YYRefreshEventListener listener) {
        RefreshEventManager.removeRefreshListener(listener);
    }

    /**
     * Registers on the application context for pay response broadcasts; unregistering must pass
     * the same receiver object.
     */
    private void addPayObserver(BroadcastReceiver r) {
        IntentFilter filter = new IntentFilter(
                "com.duowan.mobile.gamesdk.action.pay.response");
        util.getGlobalApplicationContext().registerReceiver(r, filter);
    }

    private void removePayObserver(BroadcastReceiver r) {
        util.getGlobalApplicationContext().unregisterReceiver(r);
    }

    private void addLoginObserver(BroadcastReceiver r) {
        IntentFilter filter = new IntentFilter(
                "com.duowan.mobile.gamesdk.action.login.response");
    }

    private void removeLoginObserver(BroadcastReceiver r) {
        util.getGlobalApplicationContext().unregisterReceiver(r);
    }

    /*
     * 退出游戏
     */
    public void exitGame(final Activity activity) {
        Log.i(TAG, "game request to exit sdk");
        openExitDialog(activity);
    }

    /**
     * new Handler() binds to the calling thread's Looper, so this must run on a thread that has
     * one, normally the UI thread; the handler carries the flush callback back to that thread.
     */
    private void openExitDialog(final Activity activity) {
        final Handler handler = new Handler();
        final BaseDialog.Builder dialog = new BaseDialog.Builder(activity);
        dialog.setTitle("退出游戏");
        dialog.setIcon(util.getDrawbleID("yyg_logo64"));
        View view = LayoutInflater.from(activity).inflate(
                util.getLayoutID("yyg_exit_gift_dialog"), null);
        // Opens the gift page through the float menu when one exists. With no menu, only a user
        // who is not logged in gets a toast; a logged-in user sees nothing happen.
        view.findViewById(util.getViewID("chect_gift")).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (mMenu != null) {
                            mMenu.openGift();
                            dialog.dismiss();
                        } else {
                            if (GameInfoManager.getInstance().getAppInfo()
                                    .isLogin() == false) {
                                Toast.makeText(activity, "你尚未登录,请先登录", Toast.LENGTH_LONG)
                                        .show();
                            }
                        }
                    }
                });
        // Same rule as the gift button, applied to the activity page.
        view.findViewById(util.getViewID("chect_act")).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (mMenu != null) {
                            mMenu.openAct();
                            dialog.dismiss();
                        } else {
                            if (GameInfoManager.getInstance().getAppInfo()
                                    .isLogin() == false) {
                                Toast.makeText(activity, "你尚未登录,请先登录", Toast.LENGTH_LONG)
                                        .show();
                            }
                        }
                    }
                });
        // 退出数据上报
        dialog.setContentView(view);
        // Exiting waits for Report to flush pending data; only then is the menu hidden and
        // YY_EXIT_GAME sent, so the game should quit on that event rather than on the click.
        dialog.setPositiveButton("退出游戏",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        Report.uninit(new FlushCallback() {
                            @Override
                            public void onFlushEnd() {
                                // onFlushEnd may run off the UI thread, so the view work is posted
                                // to the handler created in openExitDialog.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        hideFloatMenu(activity);
                                        RefreshEventManager
                                                .notifyRefreshEvent(
                                                        RefreshEventManager.RefreshType.YY_EXIT_GAME,
                                                        null);
                                    }
                                });

                            }
                        });

                    }
                });
        dialog.show();
    }

    /**
     * Three outcomes: without init it sends YY_NO_INIT, without login it opens the login screen,
     * and otherwise the user pays unless the last user is a guest.
     */
    public void pay(Activity activity, PayInfo info) {
        if (mInit == false) {
            Toast.makeText(activity, "SDK未初始化,请先初始化SDK", Toast.LENGTH_LONG)
                    .show();
            RefreshEventManager.notifyRefreshEvent(
                    RefreshEventManager.RefreshType.YY_NO_INIT, null);
        } else {
            // check login, if login, pay. otherwise, show a login dialog.
            if (GameInfoManager.getInstance().getAppInfo().isLogin() == false) {
                Toast.makeText(activity, "您尚未登录,请先登录", Toast.LENGTH_LONG)
                        .show();
                openLoginDlg();
            } else {
                UserInfo userInfo = UserManagerImp.getInstance()
                        .getLastUserInfo();
                // If no last user is recorded, the call does nothing and sends no event.
                if (userInfo != null) {
                    // Guest accounts are sent to the conversion screen with the convert dialog
                    // flag instead of paying.
                    if (userInfo instanceof GuestInfo) {
                        Intent intent = new Intent(activity,
                                YYGGuestConvert.class);
                        intent.putExtra("showConvertDialog", true);
                        activity.startActivity(intent);
                    } else {
                        Pay pay = new Pay();
                        // Debug mode is read from GameInfoManager at the moment of each payment.
                        pay.SetDebug(GameInfoManager.getInstance().isDebug());
                        pay.pay(info);
                    }
                }
            }
        }
    }

    public void openPersonalSetting(Activity activity) {
        Intent in = new Intent(activity, YYPersonalCenterActivity.class);
        // Started from the application context, which Android allows only with
        // FLAG_ACTIVITY_NEW_TASK.
        in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        util.getGlobalApplicationContext().startActivity(in);
    }

    /**
     * Shared by showFloatMenu, hideFloatMenu and the exit dialog buttons; it is null until first
     * shown or fetched.
     */
    protected FloatMenu mMenu = null;

    public void showFloatMenu(Activity ac) {
        // The menu appears only when the AppInfo both allows it and reports a logged-in user.
        if (GameInfoManager.getInstance().getAppInfo().isShowFloatMenu()
                && GameInfoManager.getInstance().getAppInfo().isLogin()) {
            mMenu = getFloatMenu();
            mMenu.show(ac);
        }
    }

    /**
     * On first creation, resets the static gravity and margins to bottom-left with zero offset,
     * overwriting any values set before; later calls return the same menu and leave the statics
     * alone.
     */
    public synchronized FloatMenu getFloatMenu() {
        if (mMenu == null) {
            flowMenuGravity = Gravity.BOTTOM
                    | Gravity.LEFT;
            flowXMargin = 0;
            flowYMargin = 0;
            mMenu = new FloatMenu(flowXMargin, flowYMargin, flowMenuGravity);
        }

        return mMenu;
    }

    /**
     * Does nothing if no menu was ever created; otherwise getFloatMenu just returns the existing
     * one.
     */
    public void hideFloatMenu(Activity ac) {
        if (mMenu != null) {
            mMenu = getFloatMenu();
            mMenu.hideMenu();
        }
    }

    /**
     * Read only when getFloatMenu creates the menu, and set by it to bottom-left with zero margins
     * first.
     */
    static int flowMenuGravity;
    public static int flowXMargin;

    public static int flowYMargin;

    /**
     * Static and starts empty; it remembers the last server name so repeats are ignored and
     * OnRoleLevelChanged can look up its zone.
     */
    private static String lastServer = "";

    /**
     * Example: calling with "s1" twice notifies GameInfoManager once; null or empty names are
     * ignored and leave lastServer unchanged.
     */
    public void enterGameServer(String gamesever, String roleId, String roleName) {
        if (gamesever == null || gamesever.length() == 0
                || lastServer.equals(gamesever))
            return;
        lastServer = gamesever;
        Log.i(TAG, "enterGameServer: gamesever(" + gamesever + "), roleId("
                + roleId + "), roleName(" + roleName + ")");
        GameInfoManager.getInstance().notifyGameZone(gamesever);
    }

    public void login(final Activity activity) {

        if (mInit == false) {
            Toast.makeText(activity, "SDK未初始化,请先初始化SDK", Toast.LENGTH_LONG)
                    .show();
            RefreshEventManager.notifyRefreshEvent(
                    RefreshEventManager.RefreshType.YY_NO_INIT, null);
        } else {
            addLoginObserver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // A missing LoginResponse bundle marks the user logged out; otherwise the
                    // float menu is shown and auto-login is turned on.
                    Bundle data = intent
                            .getBundleExtra("LoginResponse");
                    if (data != null) {
                        LoginInfo loginInfo = new LoginInfo();
                        loginInfo.setSid(data.getString("sid"));
                        loginInfo.setTime(data.getString("time"));
                        loginInfo.setYYUid(data.getLong("yyuid"));
                        loginInfo.setUdbid(data.getLong("udbuid"));
                        loginInfo.setUsername(data.getString("uname"));
                        loginInfo.setAccount(data.getString("account"));

                        // showFloatMenu runs before setLogin(true), so it sees the login flag as
                        // it was before this response.
                        showFloatMenu(activity);
                        GameInfoManager.getInstance().getAppInfo()
                                .setLogin(true);
                        util.saveBoolean("AUTO_LOGIN_FLAG", true);
                    } else {
                        GameInfoManager.getInstance().getAppInfo()
                                .setLogin(false);
                    }
                }
            });

            // Opens the login activity from the application context; the outcome arrives
            // asynchronously.
            openLoginDlg();
        }
    }

    public void logout(final Activity activity) {
        // All the work runs on the UI thread, including the not-initialised toast, so logout can
        // be called from any thread.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                if (mInit == false) {
                    Toast.makeText(activity, "SDK未初始化,请先初始化SDK",
                            Toast.LENGTH_LONG).show();
                    RefreshEventManager.notifyRefreshEvent(
                            RefreshEventManager.RefreshType.YY_NO_INIT, null);
                } else {
                    // The login flag is cleared before the menu is hidden and the stored account
                    // removed.
                    GameInfoManager.getInstance().getAppInfo()
                            .setLogin(false);
                    hideFloatMenu(activity);
                    UserInfo userInfo = UserManagerImp.getInstance()
                            .getLastUserInfo();

                    if (userInfo != null) {

                        try {
                            // Removes the stored UDB account by nickname; any exception is only
                            // printed, so logout still completes and sends YY_LOGOUT_SUCCESS.
                            OpenUdbSdk.INSTANCE.clearDbAccount(userInfo.nickName);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                    // Cleared here and set true by the login receiver.
                    util.saveBoolean("AUTO_LOGIN_FLAG", false);
                    RefreshEventManager.notifyRefreshEvent(
                            RefreshEventManager.RefreshType.YY_LOGOUT_SUCCESS,
                            null);
                }
            }
        });
    }

    private void openLoginDlg() {
        Intent in = new Intent(util.getGlobalApplicationContext(),
                YYGLoginMain.class);
        in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        util.getGlobalApplicationContext().startActivity(in);
    }

    /**
     * Records the role name on AppInfo, then reports the creation with the current zone, user and
     * run source, sending the yyuid as a decimal string.
     */
    public void OnCreateNewRole(String roleName) {
        Log.i(TAG, "OnCreateNewRole:" + roleName);
        AppInfo ai = GameInfoManager.getInstance().getAppInfo();
        LoginInfo li = GameInfoManager.getInstance().getUserInfo();
        ai.setRoleName(roleName);
        String yyuid = "" + li.getYYUid();
        Report.onRoleCreatedReport(ai.getAppId(), ai.getGameZone(),
                li.getUsername(), roleName, "", yyuid,
                li.getAccount(), GameInfoManager.getInstance().getRunSource());

    }

    public void OnRoleLevelChanged(String roleName, int level) {
        Log.i(TAG, "OnRoleLevelChanged:" + roleName + "," + level);
        AppInfo ai = GameInfoManager.getInstance().getAppInfo();
        LoginInfo li = GameInfoManager.getInstance().getUserInfo();
        ai.setRoleName(roleName);
        String yyuid = "" + li.getYYUid();
        String gameZone = ai.getGameZone();

        // When no zone is set yet, falls back to the name stored under the URL-encoded last
        // server, defaulting to an empty string; an encoding failure is printed and the zone stays
        // unset.
        if (StringUtil.isNullOrEmpty(gameZone)) {
            try {
                String serverStr  = util.getGameServerSharedPreferences()
                        .getString(URLEncoder.encode(lastServer, "UTF-8"), "");
                ai.setGameZone(serverStr);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        Report.onRoleLevelChangedReport(ai.getAppId(), ai.getGameZone(),
                li.getUsername(), roleName, level, "", yyuid,
                li.getAccount(), GameInfoManager.getInstance().getRunSource());
    }

}
