/*
 * Static login helpers. Listing past logins rebuilds a shared list from the account SDK's
 * self-login list. The login methods hand off to the UdbManager singleton, whose results arrive
 * through the given listener. getYYTicketInfo scans running activities for a ticket, username and
 * yyuid passed in through an intent.
 */
package com.yy.gamesdk.logic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.yy.android.udbopensdk.OpenUdbSdk;
import com.yy.android.udbopensdk.entity.AccountData;
import com.yy.gamesdk.utils.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class LoginHelper {

    /**
     * One static list reused by every call to getLoginedUserInfos.
     */
    private static ArrayList<LoginedUserInfo> mLoginedUserInfos;

    static {
        // Runs at class load, so the list exists before any static method is called; init does
        // nothing when it already exists.
        init();
    }
    public static void init() {
        if (mLoginedUserInfos == null) {
            mLoginedUserInfos = new ArrayList<LoginedUserInfo>();
        }
    }

    /*
     * 返回登录过的用户信息
     */
    public static ArrayList<LoginedUserInfo> getLoginedUserInfos() {
        List<AccountData> userList = OpenUdbSdk.INSTANCE.getSelfLoginList();
        // The same list object is cleared and refilled, so a list returned earlier changes
        // contents on the next call.
        mLoginedUserInfos.clear();
        for(int i = 0;i < userList.size();i++){
            LoginedUserInfo li = new LoginedUserInfo();
            // Only the account name is filled; sessionKey stays null.
            li.username = userList.get(i).accountName;
            mLoginedUserInfos.add(li);
        }
        return mLoginedUserInfos;
    }

    public static class LoginedUserInfo implements Serializable {
        public String username;
        public String sessionKey;
        private static final long serialVersionUID = -7250998119037915145L;
    }

    public static void login(final  Context context, final String username, final String password, final boolean bsavepwd, final YYLoginListener.UdbListener listener) {
        // Returns at once; success or failure is reported later through the listener.
        UdbManager.getInstance().login(context, username, password, listener);
    }

    public static void loginWithYYUidOnly(final  Context context, final long userId,final YYLoginListener.UdbListener listener){
        UdbManager.getInstance().loginWithYYUidOnly(context, userId, listener);
    }

    public static void loginWithTicket(final  Context context, final  long userId, final byte[] ticket,final boolean bsavepwd, final YYLoginListener.UdbListener listener) {
        UdbManager.getInstance().loginWithTicket(context, userId, ticket, listener);
    }

    /*
     * 游戏传上来的ticket信息
     */
    public static class YYTicketInfo {//游戏传上来的ticket信息
        public String username;
        public byte[] yyticket;
        public long yyuid;
    }

    public static YYTicketInfo getYYTicketInfo() {
        YYTicketInfo ticketInfo = null;
        // Activities are checked in array order, and the first whose intent has both the token
        // bytes and the username ends the scan.
        Activity[] activities = util.GetAllRunningActivities();
        for(int i = 0;i<activities.length;i++) {
            Intent gameCenterIntent = activities[i].getIntent();
            byte[] ticketFromGamecentIntent = gameCenterIntent.getByteArrayExtra("com.duowan.mobile.login_token");
            String usernameFromGamecentIntent = gameCenterIntent.getStringExtra("com.duowan.mobile.uname");
            String yyuidFromGamecentIntent = gameCenterIntent.getStringExtra("com.duowan.mobile.yyuid");
            if(ticketFromGamecentIntent != null && usernameFromGamecentIntent != null) {
                Log.i("ling","loginhelper passport="+usernameFromGamecentIntent+", yyuid="+yyuidFromGamecentIntent+", token="+ticketFromGamecentIntent);
                ticketInfo = new YYTicketInfo();
                ticketInfo.yyticket = ticketFromGamecentIntent;
                ticketInfo.username = usernameFromGamecentIntent;
                try {
                    // A missing or non-numeric yyuid throws NumberFormatException
                    // (Long.parseLong(null) included), leaving yyuid at 0.
                    ticketInfo.yyuid = Long.parseLong(yyuidFromGamecentIntent);
                } catch (NumberFormatException e) {

                }
                // A yyuid of 0 discards the match, and the break below means later activities are
                // not checked.
                if (ticketInfo.yyuid == 0) {
                    ticketInfo = null;
                }
                break;
            }
        }
        // Null when no activity carries both extras or the matching one lacks a valid yyuid.
        return ticketInfo;
    }

}
