/*
 * Holds a picture-code reply; toString reports the image as its byte length and leaves out the
 * bytes, printing 0 when imgByte is null.
 */
package com.yy.android.udbopensdk.entity;

import com.yy.android.udbopensdk.callback.IUdbResult;

/**
 * 图形验证码回包：strInternalId 在登录时作为 picId 带回
 */
public class GetPicCodeAck implements IUdbResult {
    public String strSeq;
    public String strInternalId;
    public byte[] imgByte;
    public int uRes;

    @Override
    public String toString() {
        return "GetPicCodeAck{strSeq=" + strSeq + ", strInternalId=" + strInternalId + ", uRes=" + uRes
                + ", imgByte=" + (imgByte == null ? 0 : imgByte.length) + "}";
    }
}
