package com.yy.sdk.call;

import com.yy.sdk.call.data.CallStartUIInfo;

/**
 * Binder interface of the service's 1:1 call signalling (CallManager), used through CallLet.
 * Call types: 0 audio only, 2 audio and video. The service runs in the app's own process, so the
 * Stub hands out the local object only.
 */
public interface ICallManager extends android.os.IInterface {
    public static abstract class Stub extends android.os.Binder implements ICallManager {
        private static final java.lang.String DESCRIPTOR = "com.yy.sdk.call.ICallManager";

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static ICallManager asInterface(android.os.IBinder obj) {
            return obj == null ? null : (ICallManager) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }
    }

    public void setCallListener(ICallListener listener) throws android.os.RemoteException;

    /** Returns the new call's ssrc, 0 or less when it could not be sent. */
    public int startCall(boolean isGroup, java.lang.String name, int callType, int initCallType) throws android.os.RemoteException;

    public boolean getIncomingCall(CallStartUIInfo out, int callId) throws android.os.RemoteException;

    public void answerCall(boolean accept, int callId, int callType) throws android.os.RemoteException;

    /** The app has set the call's media up; false when the service no longer has the call. */
    public boolean onUIStarted(int ssrcId) throws android.os.RemoteException;

    /** Keep-alive; false when the service no longer has the call. The reply is onCallPingRes. */
    public boolean onUIPing(int ssrcId) throws android.os.RemoteException;

    public void ackCallMsg(int code) throws android.os.RemoteException;

    public void stopCall(int reason, int ssrcId) throws android.os.RemoteException;

    public void exChangeInfo(int remoteUid, java.lang.String key, java.lang.String value, int ssrcId) throws android.os.RemoteException;

    public void regetMsList(int sid, int ssrcId) throws android.os.RemoteException;
}
