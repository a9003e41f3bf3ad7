package com.yy.android.udbopensdk.connect;

public class ConnectReporter {

    /**
     * The result of the key exchange; UNKNOWN means no error.
     */
    public enum ConnectErr {
        UNKNOWN,
        EXCHANGE_KEY_FAIL
    }
}
