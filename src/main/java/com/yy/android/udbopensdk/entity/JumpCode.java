/*
 * Plain holder for the OTP bytes, target app id and message; the setters only store values, and
 * the byte array is kept as passed, not copied.
 */
package com.yy.android.udbopensdk.entity;

import com.yy.android.udbopensdk.callback.IUdbResult;

/**
 * 本地生成的中转票据
 */
public class JumpCode implements IUdbResult {
    public byte[] otps;
    public String tagappid;
    public String msg;

    public void setOtps(byte[] otps) {
        this.otps = otps;
    }

    public void setTagappid(String tagappid) {
        this.tagappid = tagappid;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
