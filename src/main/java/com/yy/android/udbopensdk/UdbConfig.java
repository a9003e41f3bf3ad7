package com.yy.android.udbopensdk;

import com.yy.android.udbopensdk.connect.SocketThread;

/**
 * SDK settings: the app id, the reply time-out, and in debug mode the gateway address and port that
 * are connected to directly (read by SocketConnect).
 */
public enum UdbConfig {
    INSTANCE;

    private String appId = "";
    private boolean debug;
    private String debugAddress;
    private int debugPort;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /**
     * The longest wait for a reply in milliseconds, SocketThread's MAX_INTERVAL.
     */
    public void setRcvTimeOut(long timeOut) {
        SocketThread.MAX_INTERVAL = timeOut;
    }

    /**
     * Debug mode: every request goes straight to address:port instead of the release gateway.
     */
    public void setDebug(boolean debug, String address, int port) {
        this.debug = debug;
        this.debugAddress = address;
        this.debugPort = port;
    }

    public boolean isDebug() {
        return debug;
    }

    public String getDebugAddress() {
        return debugAddress;
    }

    public int getDebugPort() {
        return debugPort;
    }
}
