package com.yy.android.udbopensdk;

import com.yy.android.udbopensdk.connect.SocketThread;

/**
 * SDK 配置：应用 ID、回包超时，以及调试模式下直连的网关地址和端口（SocketConnect 读取）。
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
     * 等待回包的最长时间（毫秒），即 SocketThread 的 MAX_INTERVAL
     */
    public void setRcvTimeOut(long timeOut) {
        SocketThread.MAX_INTERVAL = timeOut;
    }

    /**
     * 调试模式：所有请求直连 address:port，不走正式网关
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
