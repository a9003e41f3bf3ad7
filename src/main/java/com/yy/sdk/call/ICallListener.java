/*
 * Callbacks by which the service's call manager tells the app about each stage of a 1:1 call: an
 * incoming call or the callee ringing, accept or reject, media start, info exchange, the end and
 * the idle state. The app registers one implementation through ICallManager.setCallListener, and
 * onCallPingRes is the reply to ICallManager.onUIPing.
 */
package com.yy.sdk.call;

import com.yy.sdk.call.data.CallAcceptInfo;
import com.yy.sdk.call.data.CallAlertingInfo;
import com.yy.sdk.call.data.CallEndInfo;
import com.yy.sdk.call.data.CallExChangeInfo;
import com.yy.sdk.call.data.CallRejectInfo;
import com.yy.sdk.call.data.CallStartAVInfo;
import com.yy.sdk.call.data.CallStartUIInfo;
import com.yy.sdk.proto.call.PYYMediaServerInfo;

/**
 * Call signalling the service's call manager hands to the app (CallController). The service runs
 * in the app's own process, so listeners are handed over as local objects.
 */
public interface ICallListener extends android.os.IInterface {
    public void onCallAlerting(CallAlertingInfo info) throws android.os.RemoteException;

    public void onCallReject(CallRejectInfo info) throws android.os.RemoteException;

    public void onCallAccept(CallAcceptInfo info) throws android.os.RemoteException;

    public void onCallEnd(CallEndInfo info) throws android.os.RemoteException;

    /**
     * The call's media session ids and times arrive together with the media server info.
     */
    public void onCallStartAV(CallStartAVInfo av, PYYMediaServerInfo info) throws android.os.RemoteException;

    /**
     * ssrcId names the call the service reports as idle.
     */
    public void onCallIdle(int ssrcId, boolean uiTimeout) throws android.os.RemoteException;

    public void onCallExchange(CallExChangeInfo info) throws android.os.RemoteException;

    public void onCallRegetRes(int sid, PYYMediaServerInfo info) throws android.os.RemoteException;

    public void onCallIncoming(CallStartUIInfo info) throws android.os.RemoteException;

    public void onCallPingRes(int ssrcId) throws android.os.RemoteException;
}
