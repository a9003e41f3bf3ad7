/*
 * Sends the phone, password, SMS code and callbackData to the native register builder and maps a
 * Register4PhoneRes into a Register4PhoneAck. getAccountData turns the request and the reply into
 * a local account whose name and mobilePhone are both the phone and whose password is the one just
 * sent.
 */
package com.yy.android.udbopensdk.connect.request;

import com.yy.android.udbopensdk.UdbConfig;
import com.yy.android.udbopensdk.UdbProtoNative;
import com.yy.android.udbopensdk.callback.IUdbResult;
import com.yy.android.udbopensdk.entity.AccountData;
import com.yy.android.udbopensdk.entity.Register4PhoneAck;
import com.yy.android.udbopensdk.log.LogUtil;
import com.yy.android.udbopensdk.parser.UdbProtoParser.Register4PhoneRes;
import com.yy.android.udbopensdk.parser.UdbProtoParser.UdbProto;
import com.yy.android.udbopensdk.utils.CommonUtils;

/**
 * Second step of registering by phone number: the number, the password and the SMS code ("lg_reg");
 * the account name is the phone number.
 */
public class UdbRegister4PhoneReq extends UdbBaseReq {
    private static final String DST_MODULE = "lg_reg";

    private String phone;
    private String strPwd;
    private String strSmsCode;
    private String callbackData;

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setStrPwd(String strPwd) {
        this.strPwd = strPwd;
    }

    public void setStrSmsCode(String strSmsCode) {
        this.strSmsCode = strSmsCode;
    }

    public void setCallbackData(String callbackData) {
        this.callbackData = callbackData;
    }

    @Override
    public byte[] getReqByteData() {
        LogUtil.i(TAG, "dataString = %s ", getDataString());
        // Unset fields go to the native builder as null; callbackData is passed through unchanged.
        return UdbProtoNative.getRegister4PhoneReq(UdbConfig.INSTANCE.getAppId(), CommonUtils.getImei(), DST_MODULE,
                phone, strPwd, strSmsCode, callbackData);
    }

    @Override
    public IUdbResult transResultData(UdbProto udbProto) {
        Register4PhoneAck ack = null;
        if (udbProto instanceof Register4PhoneRes) {
            Register4PhoneRes res = (Register4PhoneRes) udbProto;
            ack = new Register4PhoneAck();
            ack.resCode = res.result;
            ack.yyuid = res.yyuid;
            ack.strSeq = CommonUtils.byteToString(res.strSeq);
        }
        return ack;
    }

    @Override
    public String getDataString() {
        // Only the phone is logged; the password and SMS code are left out.
        return String.format(" phone = %s", phone);
    }

    @Override
    public AccountData getAccountData(IUdbResult iUdbResult) {
        AccountData data = new AccountData();
        data.accountName = phone;
        data.pwd = strPwd;
        data.mobilePhone = phone;
        if (iUdbResult instanceof Register4PhoneAck) {
            // The yyuid comes only from a Register4PhoneAck and stays 0 for any other result;
            // loginType is never set here, so it also stays 0.
            data.yyUid = ((Register4PhoneAck) iUdbResult).yyuid;
        }
        data.last_loginTime = String.valueOf(System.currentTimeMillis());
        return data;
    }
}
