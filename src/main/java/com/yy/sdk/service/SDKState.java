/*
 * Keeps the session's proxy settings and busy flags in volatile fields. The ISDKState binder
 * methods write and read the busy flags, and plain getters let the linkd side read the proxy back.
 * Each field is written and read on its own.
 */
package com.yy.sdk.service;

/**
 * The session's state flags. The linkd connection reads the proxy from here.
 */
public class SDKState extends ISDKState.Stub {
    private volatile String mProxyIp = "";
    private volatile int mProxyPort;
    private volatile boolean mProxyAuth;
    private volatile String mProxyName = "";
    private volatile String mProxyPwd = "";
    private volatile boolean mOutsideBusy;
    private volatile int mCallState;

    @Override
    public void setProxy(String ip, int port, boolean auth, String name, String pwd) {
        // Null strings become empty, so hasProxy and the getters never hand out null.
        mProxyIp = ip == null ? "" : ip;
        mProxyPort = port;
        mProxyAuth = auth;
        mProxyName = name == null ? "" : name;
        mProxyPwd = pwd == null ? "" : pwd;
    }

    public boolean hasProxy() {
        // A proxy counts only with a non-empty address and a positive port. For example, any
        // address with port 0 gives false.
        return mProxyIp.length() > 0 && mProxyPort > 0;
    }

    public String proxyIp() {
        return mProxyIp;
    }

    public int proxyPort() {
        return mProxyPort;
    }

    public boolean proxyAuth() {
        return mProxyAuth;
    }

    public String proxyName() {
        return mProxyName;
    }

    public String proxyPwd() {
        return mProxyPwd;
    }

    @Override
    public boolean isSdkBusy() {
        // Any nonzero call state counts as busy; what each value means is left to the caller of
        // setSdkCallState.
        return mCallState != 0;
    }

    @Override
    public boolean isOutsideBusy() {
        return mOutsideBusy;
    }

    @Override
    public void setOutsideBusy(boolean busy) {
        mOutsideBusy = busy;
    }

    @Override
    public void setSdkCallState(int state) {
        mCallState = state;
    }

    @Override
    public int getSdkCallState() {
        return mCallState;
    }
}
