/*
 * Holds the register-SMS result code and the strCallBack text; toString prints only the code.
 */
package com.yy.android.udbopensdk.entity;

import com.yy.android.udbopensdk.callback.IUdbResult;

/**
 * 注册短信回包，resCode 含义同 {@link LoginAck2#getResCodeInfo()}
 */
public class SendSmsCode4RegAck implements IUdbResult {
    public int resCode;
    public String strCallBack;

    @Override
    public String toString() {
        return "SendSmsCode4RegAck{resCode=" + resCode + "}";
    }
}
