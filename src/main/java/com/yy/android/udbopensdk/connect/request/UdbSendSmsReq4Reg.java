/*
 * Sends only the phone to the native register-SMS builder and maps a SendSmsCode4RegRes into a
 * SendSmsCode4RegAck holding the result code and the strCallBack text. It produces no account;
 * getAccountData always returns null.
 */
package com.yy.android.udbopensdk.connect.request;

import com.yy.android.udbopensdk.UdbConfig;
import com.yy.android.udbopensdk.UdbProtoNative;
import com.yy.android.udbopensdk.callback.IUdbResult;
import com.yy.android.udbopensdk.entity.AccountData;
import com.yy.android.udbopensdk.entity.SendSmsCode4RegAck;
import com.yy.android.udbopensdk.log.LogUtil;
import com.yy.android.udbopensdk.parser.UdbProtoParser.SendSmsCode4RegRes;
import com.yy.android.udbopensdk.parser.UdbProtoParser.UdbProto;
import com.yy.android.udbopensdk.utils.CommonUtils;

/**
 * First step of registering by phone number: asks for a register SMS code ("lg_regsms").
 */
public class UdbSendSmsReq4Reg extends UdbBaseReq {
    private static final String DST_MODULE = "lg_regsms";

    private String phone;

    public void setPhone(String phone) {
        this.phone = phone;
    }

    @Override
    public byte[] getReqByteData() {
        LogUtil.i(TAG, "dataString = %s ", getDataString());
        // A phone that was never set goes to the native builder as null.
        return UdbProtoNative.getSmsCode4RegReq(UdbConfig.INSTANCE.getAppId(), CommonUtils.getImei(), DST_MODULE, phone);
    }

    @Override
    public IUdbResult transResultData(UdbProto udbProto) {
        // Stays null for any other reply type or for a null input.
        SendSmsCode4RegAck ack = null;
        if (udbProto instanceof SendSmsCode4RegRes) {
            SendSmsCode4RegRes res = (SendSmsCode4RegRes) udbProto;
            ack = new SendSmsCode4RegAck();
            ack.resCode = res.result;
            ack.strCallBack = CommonUtils.byteToString(res.strCallBack);
        }
        return ack;
    }

    @Override
    public String getDataString() {
        // Only the phone is logged.
        return String.format(" phone = %s", phone);
    }

    @Override
    public AccountData getAccountData(IUdbResult iUdbResult) {
        return null;
    }
}
