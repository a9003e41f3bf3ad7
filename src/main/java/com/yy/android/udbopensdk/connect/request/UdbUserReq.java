package com.yy.android.udbopensdk.connect.request;

import com.yy.android.udbopensdk.entity.OtpCode;

/**
 * What the login and login-SMS requests share: the user, the credential type and credential
 * (userTokenType: 1 password, 2 ticket, 3 account-info string, 4 OTP, 5 accessToken) and
 * callbackData.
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
