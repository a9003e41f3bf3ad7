/*
 * Sends analytics for the game SDK through two agents: a general one and a passport one. init must
 * run first, because every public reporting method does nothing until mInited is set. init sets
 * both agents' channel, heartbeat, launch source and essential info, then registers broadcast
 * receivers for login responses and server changes. A login, from either the receiver or
 * loginInitReport, stores the user in GameInfoManager, sets the general agent's passport and
 * reports login_result/success. Role creation and level changes bypass the agents: they are
 * encrypted and posted straight to the stats endpoint. uninit unregisters both receivers and
 * flushes the general agent.
 */
package com.yy.gamesdk.logic;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import com.duowan.mobile.netroid.AuthFailureError;
import com.duowan.mobile.netroid.Listener;
import com.duowan.mobile.netroid.Request;
import com.duowan.mobile.netroid.request.StringRequest;
import com.yy.gamesdk.LoginInfo;
import com.yy.gamesdk.net.Netroid;
import com.yy.gamesdk.utils.Base64Util;
import com.yy.gamesdk.utils.Sdes;
import com.yy.gamesdk.utils.ShareFileTool;
import com.yy.gamesdk.utils.UrlBuilder;
import com.yy.gamesdk.utils.util;
import com.yy.sdk.YYAnalyseProxy;
import com.yy.sdk.common.EssentialInfo;
import com.yy.sdk.common.UuidManager;
import com.yy.sdk.report.entity.ExtraInfo;
import com.yy.sdk.report.entity.StrategyEnum;
import com.yy.sdk.report.interf.FlushCallback;
import com.yy.sdk.report.interf.IAnalyseAgent;

import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class Report {
    private static final String TAG = "Report";
    public static final String DEFAULT_RUN_SOURCE_FROM = "FROM_PH_DESKLINK";
    private static final String DEFAULT_RUN_SOURCE_FROM_DESC = "桌面";
    /**
     * Guards every public entry point, so calls made before init are silently dropped rather than
     * failing on the null agents.
     */
    private static boolean mInited = false;

    private static BroadcastReceiver mLoginResponseNotify = null;
    private static BroadcastReceiver mServerChangedNotify = null;
    private static String gameChannel = null;
    
    public static final String LOGIN_RESULT = "login_result";
    public static final String GUEST_CREATE = "guest_create";
    public static final String GUSET_LOGIN_RESULT = "guest_login_result";//guest login result
    public static final String GUEST_CONVERT_RESULT = "guest_convert_result";//guest convert result
    
    /**
     * Suffixes appended to the event names above, for example LOGIN_RESULT + SUCCESS gives
     * "login_result/success".
     */
    public static final String SUCCESS = "/success";
    public static final String BEGIN = "/begin";
    public static final String CANCEL = "/cancel";
    public static final String ERROR = "/error";
    public static final String FAILD = "/faild";
    
    /**
     * Both agents are created in init and stay null until then; code paths that skip the mInited
     * check, like loginInitReport, need init to have run.
     */
    private static IAnalyseAgent sGasReport;//general appsdk report
    private static IAnalyseAgent sPasReport;//passport report

    //heartbeat interval
    private static final int HEART_BEAT_INTERVAL = 300;

    /**
     * Both agents get the same EssentialInfo, strategy and source description, so the order
     * matters only in that setEssentialInfo comes after every info field is filled and the
     * receivers are registered last.
     */
    public static void init(String appId) {
        sGasReport = YYAnalyseProxy.getGasInstance(0, util.getGlobalApplicationContext());
        sPasReport = YYAnalyseProxy.getPasInstance(1, util.getGlobalApplicationContext());
        //channel is always YY
        sGasReport.setChannelDesc("YY");
        sPasReport.setChannelDesc("YY");
        EssentialInfo info = new EssentialInfo();
        info.channel = "YY";
        
        info.product = RoleReportDef.PRODUCT_NAME;
        
        //设置心跳时间间隔
        sGasReport.setHeatbeatInterval(HEART_BEAT_INTERVAL);
        sPasReport.setHeatbeatInterval(HEART_BEAT_INTERVAL);
        
        //根据run_source区分启动来源,默认rsodesc=桌面,带run_source启动时rsodesc=手游大厅
        String rso = RoleReportDef.RUN_SOURCE_FROM;
        String rsodesc = DEFAULT_RUN_SOURCE_FROM_DESC;
        Activity activities[] = util.GetAllRunningActivities();
        int i;
        for (i = 0; i < activities.length; i++) {
            String strTest;
            Intent intentTest = activities[i].getIntent();
            strTest = intentTest.getStringExtra("com.duowan.mobile.run_source");
            if (strTest != null && strTest.length() > 0) {
                rso = "FROM_PH_DESKLINK";
                rsodesc = "手游大厅";
                break;
            }
        }
        //------------------------------------------------
        //每个渠道的渠道号
        //------------------------------------------------
        gameChannel = ShareFileTool.getChannel(util.getGlobalApplicationContext());
        // With a channel the channel is prefixed to both values, for example channel "abc" with
        // description "X" gives rso "abc/FROM_PH_DESKLINK" and rsodesc "X/桌面"; with no channel or
        // an empty one they stay unprefixed.
        if (gameChannel != null && gameChannel.length()>0)
        {
            rso = gameChannel+"/"+rso;
            String chnDesc = ShareFileTool.getChannelDesc(util.getGlobalApplicationContext());
            rsodesc = chnDesc + "/"+rsodesc;
        }
        
        //每个渠道的渠道号,设置到游戏信息里面给其他模块使用
        GameInfoManager.getInstance().setRunSource(rso);
        
        Log.i(TAG, "rso="+rso+",rsodes="+rsodesc);
        info.rso = rso;
        sGasReport.setExternalSourceDesc(rsodesc);
        sPasReport.setExternalSourceDesc(rsodesc);
        
        info.gamecode = appId;
        // Both agents use the immediate strategy, which is why uninit only needs to flush what is
        // still pending.
        sGasReport.setDefaultStrategy(StrategyEnum.STRATEGY_OF_IMMEDITALY);
        sPasReport.setDefaultStrategy(StrategyEnum.STRATEGY_OF_IMMEDITALY);
        sGasReport.setEssentialInfo(info);
        sPasReport.setEssentialInfo(info);

        mInited = true;

        captureLoginReponse();
        captureServerChangedNotify();
    }

    /**
     * Registers a receiver that turns a login-response broadcast into stored user info and a login
     * success event, the same steps as loginInitReport.
     */
    private static void captureLoginReponse(){
        //create the intentfilter for notify when login in success
        IntentFilter loginResponseNotify = new IntentFilter("com.duowan.mobile.gamesdk.action.login.response");

        //create a receiver for receive broadcast of login sussess and process the broadcast
        mLoginResponseNotify = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context,Intent intent)
            {
                String loginAction="com.duowan.mobile.gamesdk.action.login.response";
                // The filter already limits delivery to this action; the check is repeated inside
                // the receiver. A broadcast without the "LoginResponse" bundle is ignored and
                // nothing is reported.
                if(loginAction.equals(intent.getAction()))
                {
                    Log.i(TAG, "captureLoginReponse receiver called!");
                    Bundle bundle = intent.getBundleExtra("LoginResponse");
                    if(bundle!=null)
                    {
                        String sid=bundle.getString("sid");
                        String time=bundle.getString("time");
                        long yyUid=bundle.getLong("yyuid");
                        String account=bundle.getString("account");
                        long udbuid=bundle.getLong("udbuid");
                        String uname=bundle.getString("uname");

                        LoginInfo info=new LoginInfo();
                        info.setSid(sid);
                        info.setTime(time);
                        info.setYYUid(yyUid);
                        info.setUdbid(udbuid);
                        info.setUsername(uname);
                        info.setAccount(account);
                        GameInfoManager.getInstance().setUserInfo(info);

                        //set passport of server when login success
                        sGasReport.setPassport(uname);

                        Report.onEvent(util.getGlobalApplicationContext(), LOGIN_RESULT + SUCCESS, null);
                    }
                }
            }
        };

        //register receiver informance to broadcast
        util.registerAppReceiver(mLoginResponseNotify, loginResponseNotify);
    }
    
    /**
     * Reports a login directly from a bundle instead of waiting for the broadcast; a null bundle
     * does nothing. There is no mInited check here, so calling it before init reaches a null
     * sGasReport.
     */
    public static void loginInitReport(Bundle bundle) {
        if (bundle != null) {
            String sid=bundle.getString("sid");
            String time=bundle.getString("time");
            long yyUid=bundle.getLong("yyuid");
            String account=bundle.getString("account");
            long udbuid=bundle.getLong("udbuid");
            String uname=bundle.getString("uname");
            
            LoginInfo info=new LoginInfo();
            info.setSid(sid);
            info.setTime(time);
            info.setYYUid(yyUid);
            info.setUdbid(udbuid);
            info.setUsername(uname);
            info.setAccount(account);
            GameInfoManager.getInstance().setUserInfo(info);
            
            //set passport of server when login success
            sGasReport.setPassport(uname);
            Report.onEvent(util.getGlobalApplicationContext(), LOGIN_RESULT + SUCCESS, null);
        }
    }

    /**
     * On a server-change broadcast the zone is read from GameInfoManager, not from the intent, so
     * the app info must already hold the new zone when the broadcast is sent.
     */
    private static void captureServerChangedNotify() {
        IntentFilter intentFilter = new IntentFilter(
        "com.duowan.mobile.gamesdk.action.server.changed");

        mServerChangedNotify = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context,Intent intent)
            {
                String serverChangedAction="com.duowan.mobile.gamesdk.action.server.changed";

                if(serverChangedAction.equals(intent.getAction()))
                {
                    Log.i(TAG, "captureServerChangedNotify receiver called!");
                    String zone = GameInfoManager.getInstance().getAppInfo().getGameZone();
                    Log.i(TAG, "Server has changed to" + zone);
                    sGasReport.setGameServiceZone(zone);
                }
            }
        };
        util.registerAppReceiver(mServerChangedNotify, intentFilter);
    }

    /**
     * Nulling the field after unregistering makes a repeated call a no-op instead of unregistering
     * twice.
     */
    private static void unCaptureLoginReponse(){
        if(mLoginResponseNotify!=null){
            util.getGlobalApplicationContext().unregisterReceiver(mLoginResponseNotify);
            mLoginResponseNotify=null;
        }
    }

    private static void unCaptureServerChangedNotify(){
        if(mServerChangedNotify!=null){
            util.getGlobalApplicationContext().unregisterReceiver(mServerChangedNotify);
            mServerChangedNotify=null;
        }
    }

    /**
     * Without init no receivers exist and nothing was sent, so the callback is ended at once;
     * otherwise only the general agent is flushed and the callback waits on it.
     */
    public static void uninit(FlushCallback callback) {
        if(mInited) {
            unCaptureServerChangedNotify();
            unCaptureLoginReponse();
            sGasReport.flush(callback);
        } else if (callback != null) {
            // nothing was reported, so nothing is left to flush
            callback.onFlushEnd();
        }
    }
    
    /**
     * Sends each event to both agents. The passport copy is prefixed with the platform and SDK
     * version, for example "login_result/success" becomes "Android/<sdk
     * version>/login_result/success".
     */
    public static void onEvent(Context context, String action, String label,ExtraInfo... extraInfos) {
        if(mInited) {
            sGasReport.onEvent(context, action, label, extraInfos);
            //prefix platform and SDK version to event string
            sPasReport.onEvent(context, "Android" + "/" + util.getSDKVersion() + "/" + action, label, extraInfos);
        }
    }    


    public static void setWebView(WebView wv) {
        if(mInited) {
            sGasReport.setWebView(util.getGlobalApplicationContext(), wv);
        }
    }
    
    /**
     * Builds the role-creation parameter map and sends it. A null ref becomes FROM_OTHER and a
     * null userName becomes "other"; role_level is fixed at "0".
     */
    public static void onRoleCreatedReport(String gameID, String serverID, String userName, String roleName, String ref,String yyuid,String udbuid,String sourceStr) {
        if(mInited) {
            String referer = ref == null ? RoleReportDef.FROM_OTHER : ref;
            String passport = userName == null ? "other" : userName;
            // The role name is escaped so quotes or backslashes in it cannot break the hand-built
            // JSON string.
            String jsonData = "{\"game_event\":\"new_role\", \"role_level\":\""+"0"+"\",\"role_name\":\""+jsonEscape(roleName)+"\"}";
            Map<String, String> params = new HashMap<String, String>();
            params.put(RoleReportDef.ACTION, RoleReportDef.ACTION_ROLE_CREATED);
            params.put(RoleReportDef.ATIME, util.getCurrentTimeSec());
            params.put(RoleReportDef.MID, UuidManager.fetchUUid(util.getGlobalApplicationContext()));
            params.put(RoleReportDef.PRODUCT, RoleReportDef.PRODUCT_NAME);
            params.put(RoleReportDef.PASSPORT, passport);
            params.put(RoleReportDef.GAMEID, gameID);
            params.put(RoleReportDef.SERVERID, serverID);
            params.put(RoleReportDef.REF, referer);
            params.put(RoleReportDef.YYUID, yyuid);
            params.put(RoleReportDef.UDBID, udbuid);
            params.put(RoleReportDef.JSON_DATA, jsonData);
            params.put(RoleReportDef.RUN_SOURCE, sourceStr);
            doRoleReport(params);
        }
    }

    /**
     * Uses the same action code as role creation; only game_event and role_level differ. For
     * example, level 12 for role Bob gives {"game_event":"level_change","role_name":"Bob",
     * "role_level":"12"}.
     */
    public static void onRoleLevelChangedReport(String gameID, String serverID, String userName, String roleName, int level, String ref,String yyuid,String udbuid,String sourceStr) {
        if(mInited) {
            String referer = ref == null ? RoleReportDef.FROM_OTHER : ref;
            String passport = userName == null ? "other" : userName;
            String jsonData = "{\"game_event\":\"level_change\",\"role_name\":\""+jsonEscape(roleName)+"\", \"role_level\":\""+String.valueOf(level)+"\"}";
            Map<String, String> params = new HashMap<String, String>();
            params.put(RoleReportDef.ACTION, RoleReportDef.ACTION_ROLE_CREATED);
            params.put(RoleReportDef.ATIME, util.getCurrentTimeSec());
            params.put(RoleReportDef.MID, UuidManager.fetchUUid(util.getGlobalApplicationContext()));
            params.put(RoleReportDef.PRODUCT, RoleReportDef.PRODUCT_NAME);
            params.put(RoleReportDef.PASSPORT, passport);
            params.put(RoleReportDef.GAMEID, gameID);
            params.put(RoleReportDef.SERVERID, serverID);
            params.put(RoleReportDef.REF, referer);
            params.put(RoleReportDef.YYUID, yyuid);
            params.put(RoleReportDef.UDBID, udbuid);
            params.put(RoleReportDef.JSON_DATA, jsonData);
            params.put(RoleReportDef.RUN_SOURCE, sourceStr);
            doRoleReport(params);
        }
    }

    //escapes a value for use inside a JSON string literal; null stays "null"
    private static String jsonEscape(String value) {
        String quoted = JSONObject.quote(String.valueOf(value));
        return quoted.substring(1, quoted.length() - 1);
    }

    /**
     * Turns the parameter map into one string, encrypts it with triple-DES in ECB mode using
     * DESC_KEY, Base64-encodes the result and posts it as the single "param" field next to
     * ya_appid. If encryption or encoding throws, the report is dropped and no request is sent.
     */
    private static void doRoleReport(Map<String, String> params) {
        String encodeUrl = UrlBuilder.makeUrl(params);
        try {
            byte[] des3EncodeECB = Sdes.des3EncodeECB(RoleReportDef.DESC_KEY.getBytes(), encodeUrl.getBytes());
            String d = Base64Util.encode(des3EncodeECB);
            // The log shows the equivalent GET URL with the Base64 text URL-encoded; the POST
            // sends the raw Base64 in params2 and leaves form encoding to the request.
            Log.i(TAG, "role report: " + RoleReportDef.REPORT_URL+"?"+RoleReportDef.YA_APPID+"="+RoleReportDef.DESC_APPID+"&"+RoleReportDef.PARAMETER+"="+URLEncoder.encode(d, "UTF-8"));
            encodeUrl = d;
        } catch (Exception e) {
            e.printStackTrace();
            return ;
        }
        Map<String, String> params2 = new HashMap<String, String>();
        params2.put(RoleReportDef.YA_APPID, RoleReportDef.DESC_APPID);
        params2.put(RoleReportDef.PARAMETER, encodeUrl);
        
        NetroidPostRequest request = new NetroidPostRequest(RoleReportDef.REPORT_URL, params2, new Listener<String>() {
            @Override
            public void onSuccess(String response) {
                // An empty or null body is logged as success; any other body is logged verbatim.
                // No error listener is attached, so failures only surface through Netroid itself.
                Log.i(TAG, "role report result: " + ((response == null || response.equals("")) ? "Success" : response));
            }
        });

        Netroid.addRequest(request);
    }

    /**
     * POST variant of StringRequest whose getParams hands back the given map as the form
     * parameters of the request body.
     */
    private static class NetroidPostRequest extends StringRequest {

        private Map<String, String> mParams;

        public NetroidPostRequest(String url, Map<String, String> params, Listener<String> listener) {
            super(Request.POST, url, listener);
            mParams = params;
        }

        @Override
        protected Map<String, String> getParams() throws AuthFailureError {
            return mParams;
        }
    }
    
    /**
     * Forwards the activity lifecycle to the general agent only; the passport agent receives no
     * pause or resume.
     */
    public static void onPause(Context context) {
        if(mInited) {
            sGasReport.onPause(context);
        }
    }

    public static void onResume(Context context) {
        if(mInited) {
            sGasReport.onResume(context);
        }
    }
}
