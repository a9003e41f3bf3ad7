/*
 * Asks the "lg_piccode" module for a code image for a given sequence, code type, account id and
 * extra data, and decodes the reply. The public fields are assigned directly before getReqByteData
 * encodes them through the native layer. The reply takes the same three steps: bytes to
 * TransMsgAck, its trans_msg to GetPicCodeRep, then a copy into GetPicCodeAck that also files a
 * report. Each step returns null when its input is missing.
 */
package com.yy.android.udbopensdk.connect.request;

import com.yy.android.udbopensdk.UdbConfig;
import com.yy.android.udbopensdk.UdbProtoNative;
import com.yy.android.udbopensdk.callback.IUdbResult;
import com.yy.android.udbopensdk.connect.DataReport;
import com.yy.android.udbopensdk.connect.DataReport.Environment;
import com.yy.android.udbopensdk.connect.ISocketParams;
import com.yy.android.udbopensdk.entity.AccountData;
import com.yy.android.udbopensdk.entity.GetPicCodeAck;
import com.yy.android.udbopensdk.log.LogUtil;
import com.yy.android.udbopensdk.parser.UdbProtoParser.GetPicCodeRep;
import com.yy.android.udbopensdk.parser.UdbProtoParser.TransMsgAck;
import com.yy.android.udbopensdk.parser.UdbProtoParser.UdbProto;
import com.yy.android.udbopensdk.utils.CommonUtils;

public class UdbGetPicReq implements ISocketParams {
    /**
     * With no constructor, unset strings stay null and numbers stay 0 when the request is encoded.
     */
    public String strSeq;
    public int uPicCodeType;
    public long uYyuid;
    public String strExtraData;

    private static final String DST_MODULE = "lg_piccode";
    private final String TAG = UdbGetPicReq.class.getSimpleName();

    @Override
    public byte[] getReqByteData() {
        String strIMEI = CommonUtils.getImei();
        String dataString = getDataString();
        LogUtil.i(TAG, "dataString = %s ", dataString);
        // The app id is read from UdbConfig at send time, and the module name comes third here,
        // after the app id and IMEI.
        return UdbProtoNative.getPicCodeReq(UdbConfig.INSTANCE.getAppId(), strIMEI, DST_MODULE, strSeq, uPicCodeType, uYyuid, strExtraData);
    }

    @Override
    public TransMsgAck parseResultAck(byte[] array) {
        TransMsgAck transMsgAck = null;
        LogUtil.i(TAG, " UdbGetPicReq parserResultAck  ");
        // A null or empty reply returns null without reaching the native parser.
        if (array != null && array.length > 0) {
            transMsgAck = (TransMsgAck) UdbProtoNative.nativeParse(array);
        } else {
            LogUtil.e(TAG, "parseResultAck: no data!");
        }
        return transMsgAck;
    }

    @Override
    public UdbProto parseResultData(TransMsgAck transMsgAck) {
        GetPicCodeRep result = null;
        if (transMsgAck != null && transMsgAck.trans_msg != null) {
            // The cast assumes the decoded payload is a GetPicCodeRep; any other type throws
            // ClassCastException.
            result = (GetPicCodeRep) UdbProtoNative.nativeProtocolParse(transMsgAck.trans_msg);
        } else {
            LogUtil.i(TAG, " udbLoginRes result == null ");
        }
        return result;
    }

    @Override
    public IUdbResult transResultData(UdbProto udbProto) {
        GetPicCodeAck getPicCodeAck = null;
        // A null proto or one of another type yields null and skips the report.
        if (udbProto != null && udbProto instanceof GetPicCodeRep) {
            GetPicCodeRep udbGetPicCodeRes = (GetPicCodeRep) udbProto;
            getPicCodeAck = new GetPicCodeAck();
            // The id and sequence fields stay null when the reply omits them.
            if (udbGetPicCodeRes.strInternalId != null) {
                getPicCodeAck.strInternalId = CommonUtils.byteToString(udbGetPicCodeRes.strInternalId);
            }
            if (udbGetPicCodeRes.strSeq != null) {
                getPicCodeAck.strSeq = CommonUtils.byteToString(udbGetPicCodeRes.strSeq);
            }
            // The clone gives the ack its own image array, so later changes to either side do not
            // affect the other. An error reply carries no image.
            if (udbGetPicCodeRes.strImg != null) {
                getPicCodeAck.imgByte = udbGetPicCodeRes.strImg.clone();
            }
            // The result code is copied whether or not an image was present, so callers check uRes
            // rather than relying on imgByte alone.
            getPicCodeAck.uRes = udbGetPicCodeRes.uRes;

            LogUtil.i(TAG, " transResultData  GetPicCodeAck , ack  = %s", getPicCodeAck.toString());
            Environment environment = new DataReport.Environment();
            environment.Append("local_ip", CommonUtils.getLocalIpAddress());
            environment.Append("mac_addr", CommonUtils.getImei());
            environment.Append("remote_ip", null);
            environment.Append("remote_port", null);
            // The report carries uRes, so failed requests are reported too.
            DataReport.Report("OnGetPicCode", "UdbGetPicReq.transResultData()", getPicCodeAck.uRes, TAG, "0", environment.ToString());
        } else {
            LogUtil.i(TAG, " transResultData  GetPicCodeAck result == null ");
        }
        return getPicCodeAck;
    }

    @Override
    public String getDataString() {
        // Used only for logging, with the app id read from UdbConfig.
        return String.format(" strSeq = %s , strAppId = %s, uPicCodeType = %s,uYyuid = %s,strExtraData = %s",
                strSeq, UdbConfig.INSTANCE.getAppId(), uPicCodeType, uYyuid, strExtraData);
    }

    @Override
    public AccountData getAccountData(IUdbResult iUdbResult) {
        // This request produces no account data, so callers always get null.
        return null;
    }
}
