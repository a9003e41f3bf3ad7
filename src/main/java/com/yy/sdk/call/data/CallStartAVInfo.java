package com.yy.sdk.call.data;

/** The call's media session; the times are on the elapsedRealtime clock. */
public class CallStartAVInfo {
    public int mSSrcId;
    public int mSid;
    public int mPeerPlatform;
    public int mPeerUVersion;
    public long mBeginTs;
    public long mReqTs;
    public long mResTs;
}
