package com.yy.sdk.service;

/**
 * Binder interface by which the service tells the app about its session.
 * The service runs in the app's own process, so the Stub hands out the local object only.
 */
public interface ISdkClientListener extends android.os.IInterface {
    public static abstract class Stub extends android.os.Binder implements ISdkClientListener {
        private static final java.lang.String DESCRIPTOR = "com.yy.sdk.service.ISdkClientListener";

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static ISdkClientListener asInterface(android.os.IBinder obj) {
            return obj == null ? null : (ISdkClientListener) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }
    }

    public void onLinkdConnected() throws android.os.RemoteException;

    public void onLinkdDisconnected() throws android.os.RemoteException;

    public void onClientKicked() throws android.os.RemoteException;

    /**
     * reason: the server's or the connection's error code (YYMobileSDK.ClientError.fromYYError).
     */
    public void onClientFail(int reason) throws android.os.RemoteException;

    public void onClientTrasmitMessageRes(int msgId, int reason) throws android.os.RemoteException;

    public void onClientRecvTrasmitMessage(java.lang.String fromAccount, java.lang.String content) throws android.os.RemoteException;

    public void onUserQueryResult(java.lang.String userName, int state) throws android.os.RemoteException;

    public void on1v1MessageEvent(com.yy.sdk.module.msg.datatypes.YYMessage msg, long reason) throws android.os.RemoteException;
}
