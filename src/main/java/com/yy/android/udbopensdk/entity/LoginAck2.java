/*
 * Login reply as built by UdbLoginReq2.transResultData, with the account details nested in
 * loginData; getResCodeInfo turns the result code into a Chinese text.
 */
package com.yy.android.udbopensdk.entity;

import com.yy.android.udbopensdk.callback.IUdbResult;

import java.util.List;

/**
 * 登录回包。resCode 见 {@link #getResCodeInfo()}；callbackData 为服务器时间，生成中转票据时使用
 */
public class LoginAck2 implements IUdbResult {
    public int resCode;
    public String callbackData;
    public long yyuid;
    public LoginDataAck loginData;

    public String getResCodeInfo() {
        // Codes 8 to 14 and any other unlisted value fall to the default; for example, 9 gives
        // "未知错误(9)".
        switch (resCode) {
            case 0:
                return "成功";
            case 1:
                return "需要图形验证码";
            case 2:
                return "需要动态口令";
            case 3:
                return "密码错误";
            case 4:
                return "账号不存在";
            case 5:
                return "登录凭证无效";
            case 6:
                return "验证码错误";
            case 7:
                return "手机号已注册";
            case 15:
                return "图形验证码错误";
            default:
                return "未知错误(" + resCode + ")";
        }
    }

    @Override
    public String toString() {
        // Guards loginData so an ack built outside transResultData still prints.
        return "LoginAck2{resCode=" + resCode + ", yyuid=" + yyuid + ", passport="
                + (loginData == null ? null : loginData.passport) + "}";
    }

    public static class LoginDataAck {
        public String passport;
        public long yyid;
        public String accessToken;
        public List<JumpTokenAck> jumpTokens;

        public static class JumpTokenAck {
            public String token;
        }
    }
}
