/*
 * Builds a request that sends an account id, app id, access token, jump app ids and sessions and
 * client context to the "lg_cache" module, and decodes its reply. Fields are filled through the
 * constructor and setters before getReqByteData hands them to the native encoder. The reply goes
 * through three steps, each taking the previous one's output: parseResultAck turns raw bytes into
 * a TransMsgAck, parseResultData decodes its trans_msg into an ExchangeOtpcodeRes, and
 * transResultData copies that into an ExchangeOtpcodeAck and files a report. Each step returns
 * null when its input is missing, so a null passes straight through the later steps.
 */
package com.yy.android.udbopensdk.connect.request;

import com.yy.android.udbopensdk.UdbConfig;
import com.yy.android.udbopensdk.UdbProtoNative;
import com.yy.android.udbopensdk.callback.IUdbResult;
import com.yy.android.udbopensdk.connect.DataReport;
import com.yy.android.udbopensdk.connect.DataReport.Environment;
import com.yy.android.udbopensdk.connect.ISocketParams;
import com.yy.android.udbopensdk.entity.AccountData;
import com.yy.android.udbopensdk.entity.ExchangeOtpcodeAck;
import com.yy.android.udbopensdk.entity.LoginAck;
import com.yy.android.udbopensdk.log.LogUtil;
import com.yy.android.udbopensdk.parser.UdbProtoParser.ExchangeOtpcodeRes;
import com.yy.android.udbopensdk.parser.UdbProtoParser.JumpToken;
import com.yy.android.udbopensdk.parser.UdbProtoParser.TransMsgAck;
import com.yy.android.udbopensdk.parser.UdbProtoParser.UdbProto;
import com.yy.android.udbopensdk.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;

public class ExchangeOtpcodeReq implements ISocketParams {

    public long uYyuid; //udb账号ID
    public String appid;
    public String accessToken;
    /**
     * Set only through setJumpAppids and stays null until then; the array reference is passed to
     * the native encoder unchanged.
     */
    private String[] jumpAppids;
    private String[] jumpSession;
    public String context;  //客户端自定义数据

    /**
     * Used both as the log tag and as an argument of the data report.
     */
    private final String TAG = ExchangeOtpcodeReq.class.getSimpleName();
    /**
     * Destination module name, passed as the first argument of the native encoder.
     */
    private static final String DST_MODULE = "lg_cache";


    /**
     * The app id is read from UdbConfig once, here. A later change to the config is not seen by
     * this request unless setAppid is called.
     */
    public ExchangeOtpcodeReq(){
        appid = UdbConfig.INSTANCE.getAppId();
    }


    public long getuYyuid() {
        return uYyuid;
    }

    public void setuYyuid(long uYyuid) {
        this.uYyuid = uYyuid;
    }

    public String getAppid() {
        return appid;
    }

    public void setAppid(String appid) {
        this.appid = appid;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String[] getJumpAppids() {
        return jumpAppids;
    }

    public void setJumpAppids(String[] jumpAppids) {
        this.jumpAppids = jumpAppids;
    }

    public String[] getJumpSession() {
        return jumpSession;
    }

    public void setJumpSession(String[] jumpSession) {
        this.jumpSession = jumpSession;
    }

    public String getContext() {
        return context;
    }

    public void setContext(String context) {
        this.context = context;
    }


    @Override
    public byte[] getReqByteData() {
        // The IMEI is read on every call, not cached in a field.
        String strIMEI = CommonUtils.getImei();
        String dataString = getDataString();
        // The logged text comes from getDataString, which reads the app id from UdbConfig rather
        // than from the appid field. The two can differ after setAppid.
        LogUtil.i(TAG, "dataString = %s ", dataString);
        // The argument order here (module, IMEI, context, then the account fields) differs from
        // the one used by the picture-code encoder.
        return UdbProtoNative.getExchangeOtpcode(DST_MODULE, strIMEI,context, uYyuid, appid, accessToken, jumpAppids ,jumpSession);
    }

    @Override
    public TransMsgAck parseResultAck(byte[] array) {
        TransMsgAck transMsgAck = null;
        LogUtil.i(TAG, " ExchangeOtpcodeReq parserResultAck  ");
        // A null or empty array returns null without calling the native parser.
        if (array != null && array.length > 0) {
            // The cast assumes nativeParse returns a TransMsgAck; any other type throws
            // ClassCastException.
            transMsgAck = (TransMsgAck) UdbProtoNative.nativeParse(array);
        } else {
            LogUtil.e(TAG, "parseResultAck: no data!");
        }
        return transMsgAck;
    }

    @Override
    public UdbProto parseResultData(TransMsgAck transMsgAck) {
        ExchangeOtpcodeRes result = null;
        // A missing ack or payload yields null, which transResultData then turns into a null
        // result.
        if (transMsgAck != null && transMsgAck.trans_msg != null) {
            result = (ExchangeOtpcodeRes) UdbProtoNative.nativeProtocolParse(transMsgAck.trans_msg);
        } else {
            LogUtil.i(TAG, " ExchangeOtpcodeReq result == null ");
        }
        return result;
    }

    @Override
    public IUdbResult transResultData(UdbProto udbProto) {
        ExchangeOtpcodeAck exchangeOtpcodeAck = null;
        // A null proto or one of another type returns null, and no report is sent.
        if (udbProto != null && udbProto instanceof ExchangeOtpcodeRes) {
            ExchangeOtpcodeRes exchangeOtpcodeRes = (ExchangeOtpcodeRes) udbProto;
            exchangeOtpcodeAck = new ExchangeOtpcodeAck();

            // Absent byte fields leave the matching ack strings null instead of failing.
            if (exchangeOtpcodeRes.accessToken!=null ){
                exchangeOtpcodeAck.accessToken = CommonUtils.byteToString(exchangeOtpcodeRes.accessToken);
            }
            if (exchangeOtpcodeRes.context!=null ){
                exchangeOtpcodeAck.context = CommonUtils.byteToString(exchangeOtpcodeRes.context);
            }
            exchangeOtpcodeAck.result = exchangeOtpcodeRes.result;
            // This is null when the reply carries no token list, and empty when the list has zero
            // entries.
            exchangeOtpcodeAck.jump_tokens = transToken(exchangeOtpcodeRes);

            LogUtil.i(TAG, " transResultData  ExchangeOtpcodeAck , ack  = %s", exchangeOtpcodeAck.toString());
            Environment environment = new DataReport.Environment();
            // The IMEI is stored under the "mac_addr" key. The remote address and port are
            // appended as null.
            environment.Append("local_ip", CommonUtils.getLocalIpAddress());
            environment.Append("mac_addr", CommonUtils.getImei());
            environment.Append("remote_ip", null);
            environment.Append("remote_port", null);
            // A report is filed for each reply that converts, carrying the server's result code.
            DataReport.Report("OnExchangeOtp", "ExchangeOtpCodeReq.transResultData()", exchangeOtpcodeAck.result, TAG, "0", environment.ToString());
        } else {
            LogUtil.i(TAG, " transResultData  ExchangeOtpcodeAck result == null ");
        }
        return exchangeOtpcodeAck;
    }

    /*
     * 跳转appid 和 accesstoken
     */
    private List<LoginAck.JumpTokenAck> transToken(ExchangeOtpcodeRes exchangeOtpcodeRes) {
        List<LoginAck.JumpTokenAck> jumpTokenAckList = null;
        if (exchangeOtpcodeRes._jump_tokens != null) {
            int size = exchangeOtpcodeRes._jump_tokens.size();
            LogUtil.i(TAG, " transLoginData_jump_tokens , list  size ==  " + size);
            jumpTokenAckList = new ArrayList<>();
            for (int i = 0; i < size; ++i) {
                JumpToken jumpToken = exchangeOtpcodeRes._jump_tokens.get(i);
                LoginAck.JumpTokenAck jumpTokenAck = new LoginAck.JumpTokenAck();
                jumpTokenAck.appId = CommonUtils.byteToString(jumpToken._appid);
                jumpTokenAck.reason = CommonUtils.byteToString(jumpToken._reason);
                jumpTokenAck.token = CommonUtils.byteToString(jumpToken._token);
                jumpTokenAck.result = jumpToken._result;
                jumpTokenAckList.add(jumpTokenAck);
            }
        } else {
            LogUtil.i(TAG, " transLoginData , list == null ");
        }
        return jumpTokenAckList;
    }


    @Override
    public String getDataString() {
        // Used only for logging. The access token and context are left out of the text.
        return String.format(" uYyuid = %s , strAppId = %s, ",uYyuid,UdbConfig.INSTANCE.getAppId());
    }

    @Override
    public AccountData getAccountData(IUdbResult iUdbResult) {
        // No account data comes from this request, so callers always get null.
        return null;
    }
}
