/*
 * Details of an incoming call: the caller, both call types, video size, source ids, network type,
 * session and whether it was missed.
 */
package com.yy.sdk.call.data;

/** An incoming call; call types 0 audio only, 2 audio and video; mIsMissed 1 for a missed call. */
public class CallStartUIInfo {
    public int mUid;
    public int mCalltype;
    public int mInitCalltype;
    public int mWidth;
    public int mHeight;
    public int mSsrcid;
    public int mDsrcid;
    public int mNetworkType;
    public int mIsMissed;
    public int mSid;
    public String mRemoteUserName;

    public CallStartUIInfo() {
    }

    /**
     * Copies all eleven fields one by one; a field added to the class has to be added here too, or
     * copies keep its default value.
     */
    public void copyFrom(CallStartUIInfo o) {
        mUid = o.mUid;
        mCalltype = o.mCalltype;
        mInitCalltype = o.mInitCalltype;
        mWidth = o.mWidth;
        mHeight = o.mHeight;
        mSsrcid = o.mSsrcid;
        mDsrcid = o.mDsrcid;
        mNetworkType = o.mNetworkType;
        mIsMissed = o.mIsMissed;
        mSid = o.mSid;
        mRemoteUserName = o.mRemoteUserName;
    }
}
