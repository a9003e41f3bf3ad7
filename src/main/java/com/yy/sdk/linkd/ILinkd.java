package com.yy.sdk.linkd;

/**
 * Binder interface of the service's linkd connection: its state (2 = connected), sending with
 * resend until the response uri arrives, and handlers by uri.
 * The service runs in the app's own process, so the Stub hands out the local object only.
 */
public interface ILinkd extends android.os.IInterface {
    public static abstract class Stub extends android.os.Binder implements ILinkd {
        private static final java.lang.String DESCRIPTOR = "com.yy.sdk.linkd.ILinkd";

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static ILinkd asInterface(android.os.IBinder obj) {
            return obj == null ? null : (ILinkd) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }
    }

    public int connectState() throws android.os.RemoteException;

    public boolean isConnected() throws android.os.RemoteException;

    public void regUriHandler(int uri, IUriDataHandler handler) throws android.os.RemoteException;

    public void unregUriHandler(int uri, IUriDataHandler handler) throws android.os.RemoteException;

    public void ensureSend(byte[] packet, int resUri) throws android.os.RemoteException;
}
