package com.yy.android.udbopensdk.connect.request;

import com.yy.android.udbopensdk.entity.OtpCode;

/**
 * 登录和登录短信请求共有的部分：用户、凭证类型与凭证（userTokenType：1 密码，2 票据，3 帐号验证串，
 * 4 OTP，5 accessToken）和 callbackData
 */
abstract class UdbUserReq extends UdbBaseReq {
    protected String user;
    protected long yyuid;
    protected int userTokenType;
    protected byte[] userToken;
    protected String callbackData;

    public void setUser(String user) {
        this.user = user;
    }

    public void setYYuid(long yyuid) {
        this.yyuid = yyuid;
    }

    public void setUserTokenType(int userTokenType) {
        this.userTokenType = userTokenType;
    }

    public void setUserToken(String userToken) {
        this.userToken = utf8(userToken);
    }

    public void setUserToken(OtpCode otp) {
        this.userToken = otp == null ? null : otp.otp;
    }

    public void setTicket(byte[] ticket) {
        this.userToken = ticket;
    }

    public void setCallbackData(String callbackData) {
        this.callbackData = callbackData;
    }
}
