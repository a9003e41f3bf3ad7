/*
 * Carries one saved account between the request classes, DbUtils and callers; fields are public
 * and written directly, and the getters only read them. The two checks decide whether the entry
 * has enough data to sign in again. toString prints names, ids and last-login data only, leaving
 * out pwd, accessToken and accountInfo.
 */
package com.yy.android.udbopensdk.entity;

import android.text.TextUtils;

/**
 * 本地保存的账号（DbUtils 的一行）
 */
public class AccountData {
    public String accountName;
    public String pwd;
    public int last_loginType;
    public String last_loginTime;
    public long yyUid;
    public long yyid;
    public long udbUid;
    public String logmsg;
    public int loginType;
    public String accountInfo;
    public String mobilePhone;
    public String accessToken;

    public String getAccount() {
        return accountName;
    }

    public String getPwd() {
        return pwd;
    }

    public int getLastLoginType() {
        return last_loginType;
    }

    public String getLastLoginTime() {
        return last_loginTime;
    }

    public long getYyUid() {
        return yyUid;
    }

    public long getYyId() {
        return yyid;
    }

    public long getUdbUid() {
        return udbUid;
    }

    public String getLogMsg() {
        return logmsg;
    }

    public int getLoginType() {
        return loginType;
    }

    public String getAccountInfo() {
        return accountInfo;
    }

    public String getMobilePhone() {
        return mobilePhone;
    }

    public String getAccessToken() {
        return accessToken;
    }

    /**
     * 有账号名
     */
    public boolean isLoginDataOK() {
        // TextUtils.isEmpty treats both null and "" as missing.
        return !TextUtils.isEmpty(accountName);
    }

    /**
     * 有账号名和密码
     */
    public boolean isPwdLoginDataOK() {
        // A null or empty pwd makes this false even when the name is present.
        return isLoginDataOK() && !TextUtils.isEmpty(pwd);
    }

    @Override
    public String toString() {
        return "AccountData{accountName=" + accountName + ", yyUid=" + yyUid + ", yyid=" + yyid
                + ", last_loginType=" + last_loginType + ", last_loginTime=" + last_loginTime + "}";
    }
}
