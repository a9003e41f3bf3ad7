/*
 * Only a namespace for JumpTokenAck, used by ExchangeOtpcodeAck.
 */
package com.yy.android.udbopensdk.entity;

public class LoginAck {

    public static class JumpTokenAck {
        public String appId;
        public String reason;
        public String token;
        public int result;
    }
}
