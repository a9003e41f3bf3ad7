package com.yy.sdk.call.data;

/** mCallAcceptType 2 is audio and video, other values audio only. */
public class CallAcceptInfo {
    public int mSSrcId;
    public int mCallAcceptType;
    public int mNetworkType;
    public int mRemoteW;
    public int mRemoteH;
}
