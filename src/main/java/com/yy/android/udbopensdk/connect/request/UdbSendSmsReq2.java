/*
 * Builds a login-SMS request from the inherited credential fields and maps a SendSmsRes into a
 * SendSmsAck2 that carries only the result code. No account comes from this request:
 * getAccountData returns null whatever the reply is.
 */
package com.yy.android.udbopensdk.connect.request;

import com.yy.android.udbopensdk.UdbConfig;
import com.yy.android.udbopensdk.UdbProtoNative;
import com.yy.android.udbopensdk.callback.IUdbResult;
import com.yy.android.udbopensdk.entity.AccountData;
import com.yy.android.udbopensdk.entity.SendSmsAck2;
import com.yy.android.udbopensdk.log.LogUtil;
import com.yy.android.udbopensdk.parser.UdbProtoParser.SendSmsRes;
import com.yy.android.udbopensdk.parser.UdbProtoParser.UdbProto;
import com.yy.android.udbopensdk.utils.CommonUtils;

/**
 * Asks for a login SMS code ("lg_sms"); the credential types are in {@link UdbUserReq}.
 */
public class UdbSendSmsReq2 extends UdbUserReq {
    private static final String DST_MODULE = "lg_sms";

    @Override
    public byte[] getReqByteData() {
        LogUtil.i(TAG, "dataString = %s ", getDataString());
        // Unlike the login request, this sends no picture code, dynamic token or jump lists.
        return UdbProtoNative.getSendSmsReq(UdbConfig.INSTANCE.getAppId(), CommonUtils.getImei(), DST_MODULE,
                user, yyuid, userTokenType, userToken, callbackData);
    }

    @Override
    public IUdbResult transResultData(UdbProto udbProto) {
        // Null unless the reply is a SendSmsRes, so a failed parse upstream also gives null.
        SendSmsAck2 ack = null;
        if (udbProto instanceof SendSmsRes) {
            ack = new SendSmsAck2();
            ack.resCode = ((SendSmsRes) udbProto).result;
        }
        return ack;
    }

    @Override
    public String getDataString() {
        return String.format(" user = %s , yyuid = %s, userTokenType = %s", user, yyuid, userTokenType);
    }

    @Override
    public AccountData getAccountData(IUdbResult iUdbResult) {
        return null;
    }
}
