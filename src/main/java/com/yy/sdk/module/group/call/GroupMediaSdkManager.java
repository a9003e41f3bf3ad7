package com.yy.sdk.module.group.call;

import android.content.Context;
import android.os.Handler;

import com.yy.sdk.call.MediaSdkManager;
import com.yy.sdk.call.data.CallType;

/**
 * The media of a group call (GroupController): a MediaSdkManager in group mode that also
 * remembers whether the call's audio parameters are set and whether a peer-not-alive status may
 * still be reported.
 */
public class GroupMediaSdkManager extends MediaSdkManager {
    private boolean mHasConfigParam = false;
    private boolean mCanNotifyPeerNotAlive = false;

    public GroupMediaSdkManager(Context context, Handler handler, OnMediaSDKStatusListener listener) {
        super(context, handler, listener);
        setGroup(true);
    }

    /**
     * GroupController passes true for a call it starts or joins and false for an invitation it
     * answers, the opposite of MediaSdkManager's isIncoming.
     */
    @Override
    public void prepareMSSDK(boolean isOutgoing, CallType calltype) {
        super.prepareMSSDK(!isOutgoing, calltype);
    }

    @Override
    public void unprepareMSSDK() {
        super.unprepareMSSDK();
        mHasConfigParam = false;
        mCanNotifyPeerNotAlive = false;
    }

    public boolean hasConfigParam() {
        return mHasConfigParam;
    }

    public void setHasConfigParam() {
        mHasConfigParam = true;
    }

    public boolean canNotifyPeerNotAlive() {
        return mCanNotifyPeerNotAlive;
    }

    public void setCanNotifyPeerNotAlive(boolean can) {
        mCanNotifyPeerNotAlive = can;
    }
}
