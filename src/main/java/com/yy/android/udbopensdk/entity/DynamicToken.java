/*
 * Holds the picture-code id and answer as one pair, and the security-question answer that
 * UdbLoginReq2 sends as its dynamic token.
 */
package com.yy.android.udbopensdk.entity;

/**
 * 动态口令
 */
public class DynamicToken {
    public String picId;
    public String picCode;

    /**
     * 图形验证码
     */
    public void setLoginPicCode(String picId, String code) {
        this.picId = picId;
        this.picCode = code;
    }

    /**
     * 登录密保问题的答案
     */
    public static class LoginSecq {
        public String answer;
    }
}
