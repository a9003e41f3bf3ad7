package com.yy.sdk.call.data;

/** The callee's device has the call and rings. */
public class CallAlertingInfo {
    public int mSSrcId;
    public int mPeerUVersion;
    public int mPeerPlatform;
    public int mFromUid;
}
