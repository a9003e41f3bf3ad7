package com.yy.android.udbopensdk.entity;

/**
 * 一次性登录口令，如 ExchangeTicket 得到的 {@link JumpCode} 票据
 */
public class OtpCode {
    public byte[] otp;

    public OtpCode(byte[] otp) {
        this.otp = otp;
    }
}
