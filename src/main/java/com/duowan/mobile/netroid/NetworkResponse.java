package com.duowan.mobile.netroid;

/**
 * A server answer: its status, its body and the charset its body is written in.
 */
public class NetworkResponse {
    public final int statusCode;

    public final byte[] data;

    public final String charset;

    public NetworkResponse(int statusCode, byte[] data, String charset) {
        this.statusCode = statusCode;
        this.data = data;
        this.charset = charset;
    }
}
