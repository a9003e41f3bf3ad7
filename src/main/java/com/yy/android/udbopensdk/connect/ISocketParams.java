package com.yy.android.udbopensdk.connect;

import com.yy.android.udbopensdk.callback.IUdbResult;
import com.yy.android.udbopensdk.entity.AccountData;
import com.yy.android.udbopensdk.parser.UdbProtoParser.TransMsgAck;
import com.yy.android.udbopensdk.parser.UdbProtoParser.UdbProto;

/**
 * One gateway request: its body, the layer-by-layer parsing of the reply, and the account the reply
 * stands for.
 */
public interface ISocketParams {

    byte[] getReqByteData();

    TransMsgAck parseResultAck(byte[] array);

    UdbProto parseResultData(TransMsgAck transMsgAck);

    IUdbResult transResultData(UdbProto udbProto);

    String getDataString();

    AccountData getAccountData(IUdbResult iUdbResult);
}
