/*
 * Supplies the first two reply-parsing steps for its request subclasses: raw bytes go through the
 * native parser to a TransMsgAck, and that ack's trans_msg goes through the native protocol parser
 * to a UdbProto, which each subclass then maps in transResultData. Each step returns null instead
 * of throwing on missing input, so a null passes down the chain.
 */
package com.yy.android.udbopensdk.connect.request;

import com.yy.android.udbopensdk.UdbProtoNative;
import com.yy.android.udbopensdk.connect.ISocketParams;
import com.yy.android.udbopensdk.log.LogUtil;
import com.yy.android.udbopensdk.parser.UdbProtoParser.TransMsgAck;
import com.yy.android.udbopensdk.parser.UdbProtoParser.UdbProto;

/**
 * Reply parsing shared by the login, SMS and register requests, as in UdbGetPicReq: the outer
 * TransMsgAck first, then the module's reply inside it.
 */
abstract class UdbBaseReq implements ISocketParams {
    /**
     * Uses the runtime class, so each subclass logs under its own name.
     */
    protected final String TAG = getClass().getSimpleName();

    @Override
    public TransMsgAck parseResultAck(byte[] array) {
        TransMsgAck transMsgAck = null;
        if (array != null && array.length > 0) {
            transMsgAck = (TransMsgAck) UdbProtoNative.nativeParse(array);
        } else {
            LogUtil.e(TAG, "parseResultAck: no data!");
        }
        return transMsgAck;
    }

    @Override
    public UdbProto parseResultData(TransMsgAck transMsgAck) {
        UdbProto result = null;
        if (transMsgAck != null && transMsgAck.trans_msg != null) {
            result = (UdbProto) UdbProtoNative.nativeProtocolParse(transMsgAck.trans_msg);
        } else {
            LogUtil.i(TAG, " parseResultData result == null ");
        }
        return result;
    }

    protected static byte[] utf8(String s) {
        return s == null ? null : s.getBytes(java.nio.charset.StandardCharsets.UTF_8);
    }
}
