package com.yy.android.udbopensdk.connect;

import com.yy.android.udbopensdk.callback.IUdbResult;
import com.yy.android.udbopensdk.entity.AccountData;
import com.yy.android.udbopensdk.parser.UdbProtoParser.TransMsgAck;
import com.yy.android.udbopensdk.parser.UdbProtoParser.UdbProto;

/**
 * 一个网关请求：请求体、回包的逐层解析，以及回包对应的账号信息
 */
public interface ISocketParams {

    byte[] getReqByteData();

    TransMsgAck parseResultAck(byte[] array);

    UdbProto parseResultData(TransMsgAck transMsgAck);

    IUdbResult transResultData(UdbProto udbProto);

    String getDataString();

    AccountData getAccountData(IUdbResult iUdbResult);
}
