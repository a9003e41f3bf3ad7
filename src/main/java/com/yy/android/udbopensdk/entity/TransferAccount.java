/*
 * String-only mirror of AccountData, with one field for each of its twelve fields; numeric values
 * such as yyUid and loginType are also kept as strings. The fields are public for writing, the
 * getters just return them, and nothing here encrypts or decrypts.
 */
package com.yy.android.udbopensdk.entity;

/**
 * 与其他应用交换的账号，各字段均为加密后的字符串
 */
public class TransferAccount {
    public String pwd;
    public String name;
    public String lastLoginTime;
    public String lastLoginType;
    public String logMsg;
    public String loginType;
    public String accountInfo;
    /**
     * Numbers are carried as text, so a reader must parse them back into long or int before
     * filling AccountData.
     */
    public String yyUid;
    public String yyId;
    public String udbUid;
    public String mobilePhone;
    public String accessToken;

    public String getPwd() {
        return pwd;
    }

    public String getName() {
        return name;
    }

    public String getLastLoginTime() {
        return lastLoginTime;
    }

    public String getLastLoginType() {
        return lastLoginType;
    }

    public String getLogMsg() {
        return logMsg;
    }

    public String getLoginType() {
        return loginType;
    }

    public String getAccountInfo() {
        return accountInfo;
    }

    public String getYyUid() {
        return yyUid;
    }

    public String getYyId() {
        return yyId;
    }

    public String getUdbUid() {
        return udbUid;
    }

    public String getMobilePhone() {
        return mobilePhone;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
