/*
 * Holds the register reply's result code, the reply's yyuid and strSeq; toString leaves strSeq
 * out.
 */
package com.yy.android.udbopensdk.entity;

import com.yy.android.udbopensdk.callback.IUdbResult;

/**
 * 手机号注册回包，resCode 含义同 {@link LoginAck2#getResCodeInfo()}
 */
public class Register4PhoneAck implements IUdbResult {
    public int resCode;
    public long yyuid;
    public String strSeq;

    @Override
    public String toString() {
        return "Register4PhoneAck{resCode=" + resCode + ", yyuid=" + yyuid + "}";
    }
}
