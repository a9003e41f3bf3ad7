package com.yy.android.udbopensdk.connect;

public class ConnectReporter {

    /**
     * 交换密钥的结果，UNKNOWN 表示没有错误
     */
    public enum ConnectErr {
        UNKNOWN,
        EXCHANGE_KEY_FAIL
    }
}
