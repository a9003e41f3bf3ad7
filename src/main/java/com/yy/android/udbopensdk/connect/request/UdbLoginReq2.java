/*
 * Builds a login request from the inherited credential fields plus picture code, dynamic token and
 * jump-app lists, and maps the native login reply into a LoginAck2 and then a local AccountData.
 * The setters only store values; getReqByteData reads them all at call time, so every setter must
 * run before it. getAccountData merges the request's own fields with the reply, where reply values
 * fill in or override request values when present.
 */
package com.yy.android.udbopensdk.connect.request;

import com.yy.android.udbopensdk.UdbConfig;
import com.yy.android.udbopensdk.UdbProtoNative;
import com.yy.android.udbopensdk.callback.IUdbResult;
import com.yy.android.udbopensdk.entity.AccountData;
import com.yy.android.udbopensdk.entity.DynamicToken;
import com.yy.android.udbopensdk.entity.LoginAck2;
import com.yy.android.udbopensdk.log.LogUtil;
import com.yy.android.udbopensdk.parser.UdbProtoParser.JumpToken;
import com.yy.android.udbopensdk.parser.UdbProtoParser.UdbLoginRes;
import com.yy.android.udbopensdk.parser.UdbProtoParser.UdbProto;
import com.yy.android.udbopensdk.utils.CommonUtils;

import java.util.ArrayList;

/**
 * Login request ("lg_login"); the credential types are in {@link UdbUserReq}.
 */
public class UdbLoginReq2 extends UdbUserReq {
    private static final String DST_MODULE = "lg_login";

    private String picId;
    private String picCode;
    private int dynamicTokenType;
    private String dynamicToken;
    private String[] jumpAppIds;
    private String[] jumpSessionIds;

    public void setPicId(String picId) {
        this.picId = picId;
    }

    public void setPicCode(String picCode) {
        this.picCode = picCode;
    }

    public void setDynamicTokenType(int dynamicTokenType) {
        this.dynamicTokenType = dynamicTokenType;
    }

    public void setDynamicToken(String dynamicToken) {
        this.dynamicToken = dynamicToken;
    }

    /**
     * Stores only the security-question answer as the dynamic token, replacing any string set
     * through the other overload.
     */
    public void setDynamicToken(DynamicToken.LoginSecq secq) {
        this.dynamicToken = secq.answer;
    }

    public void setJumpAppIds(String[] jumpAppIds) {
        this.jumpAppIds = jumpAppIds;
    }

    public void setJumpSessionIds(String[] jumpSessionIds) {
        this.jumpSessionIds = jumpSessionIds;
    }

    @Override
    public byte[] getReqByteData() {
        LogUtil.i(TAG, "dataString = %s ", getDataString());
        // Fields never set go to the native builder as null, or as zero for dynamicTokenType; the
        // app id and the CommonUtils.getImei() value are read fresh on each call.
        return UdbProtoNative.getLoginReq(UdbConfig.INSTANCE.getAppId(), CommonUtils.getImei(), DST_MODULE,
                user, yyuid, userTokenType, userToken, picId, picCode, dynamicTokenType, dynamicToken,
                jumpAppIds, jumpSessionIds, callbackData);
    }

    @Override
    public IUdbResult transResultData(UdbProto udbProto) {
        LoginAck2 ack = null;
        // Any other reply type, including a null from an earlier parsing step, gives a null
        // result.
        if (udbProto instanceof UdbLoginRes) {
            UdbLoginRes res = (UdbLoginRes) udbProto;
            ack = new LoginAck2();
            ack.resCode = res.result;
            ack.callbackData = CommonUtils.byteToString(res.callbackData);
            ack.yyuid = res.yyuid;
            ack.loginData = new LoginAck2.LoginDataAck();
            ack.loginData.passport = CommonUtils.byteToString(res.passport);
            ack.loginData.yyid = res.yyid;
            ack.loginData.accessToken = CommonUtils.byteToString(res.accessToken);
            // Always a list, empty when the reply carries no jump tokens, so callers can iterate
            // without a null check; only the text of each token is kept.
            ack.loginData.jumpTokens = new ArrayList<>();
            if (res._jump_tokens != null) {
                for (JumpToken jumpToken : res._jump_tokens) {
                    LoginAck2.LoginDataAck.JumpTokenAck tokenAck = new LoginAck2.LoginDataAck.JumpTokenAck();
                    tokenAck.token = CommonUtils.byteToString(jumpToken._token);
                    ack.loginData.jumpTokens.add(tokenAck);
                }
            }
            LogUtil.i(TAG, " transResultData %s", ack);
        }
        return ack;
    }

    @Override
    public String getDataString() {
        // Only identifiers and types are logged; userToken, dynamicToken and picCode stay out of
        // the log line.
        return String.format(" user = %s , yyuid = %s, userTokenType = %s, dynamicTokenType = %s, picId = %s",
                user, yyuid, userTokenType, dynamicTokenType, picId);
    }

    /**
     * The account of this login: its name is the request's user (the reply's passport when there is
     * none); the password is kept only for a password login.
     */
    @Override
    public AccountData getAccountData(IUdbResult iUdbResult) {
        AccountData data = new AccountData();
        data.accountName = user;
        data.yyUid = yyuid;
        // Type 1 keeps the token as the saved password and type 3 keeps it as accountInfo; for
        // other types neither is saved.
        if (userTokenType == 1) {
            data.pwd = CommonUtils.byteToString(userToken);
        } else if (userTokenType == 3) {
            data.accountInfo = CommonUtils.byteToString(userToken);
        }
        if (iUdbResult instanceof LoginAck2) {
            LoginAck2 ack = (LoginAck2) iUdbResult;
            // Example: logging in by yyuid with user null and passport "p1" in the reply saves the
            // account as "p1".
            if (data.accountName == null || data.accountName.isEmpty()) {
                data.accountName = ack.loginData.passport;
            }
            // A zero reply yyuid leaves the request's yyuid in place.
            if (ack.yyuid > 0) {
                data.yyUid = ack.yyuid;
            }
            data.yyid = ack.loginData.yyid;
            data.accessToken = ack.loginData.accessToken;
        }
        data.loginType = userTokenType;
        data.last_loginType = userTokenType;
        data.last_loginTime = String.valueOf(System.currentTimeMillis());
        return data;
    }
}
