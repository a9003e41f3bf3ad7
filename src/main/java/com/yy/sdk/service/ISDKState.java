package com.yy.sdk.service;

/**
 * Binder interface of the session's state flags: the SOCKS5 proxy the linkd connection goes
 * through, the call state (0 = idle) and the app's outside-busy flag.
 * The service runs in the app's own process, so the Stub hands out the local object only.
 */
public interface ISDKState extends android.os.IInterface {
    public static abstract class Stub extends android.os.Binder implements ISDKState {
        private static final java.lang.String DESCRIPTOR = "com.yy.sdk.service.ISDKState";

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static ISDKState asInterface(android.os.IBinder obj) {
            return obj == null ? null : (ISDKState) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }
    }

    public void setProxy(java.lang.String ip, int port, boolean auth, java.lang.String name, java.lang.String pwd) throws android.os.RemoteException;

    public boolean isSdkBusy() throws android.os.RemoteException;

    public boolean isOutsideBusy() throws android.os.RemoteException;

    public void setOutsideBusy(boolean busy) throws android.os.RemoteException;

    public void setSdkCallState(int state) throws android.os.RemoteException;

    public int getSdkCallState() throws android.os.RemoteException;
}
