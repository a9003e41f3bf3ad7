/*
 * Carries only the login-SMS result code; UdbSendSmsReq2 sets it and toString prints it.
 */
package com.yy.android.udbopensdk.entity;

import com.yy.android.udbopensdk.callback.IUdbResult;

/**
 * 登录短信验证码回包，resCode 含义同 {@link LoginAck2#getResCodeInfo()}
 */
public class SendSmsAck2 implements IUdbResult {
    public int resCode;

    @Override
    public String toString() {
        return "SendSmsAck2{resCode=" + resCode + "}";
    }
}
