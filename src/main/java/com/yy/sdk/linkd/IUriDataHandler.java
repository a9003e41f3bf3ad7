package com.yy.sdk.linkd;

/**
 * Binder interface by which the linkd connection hands a registered uri's packet to the app. With
 * hasHead the payload starts with the 10-byte packet header.
 * The service runs in the app's own process, so the Stub hands out the local object only.
 */
public interface IUriDataHandler extends android.os.IInterface {
    public static abstract class Stub extends android.os.Binder implements IUriDataHandler {
        private static final java.lang.String DESCRIPTOR = "com.yy.sdk.linkd.IUriDataHandler";

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IUriDataHandler asInterface(android.os.IBinder obj) {
            return obj == null ? null : (IUriDataHandler) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }
    }

    public void onData(int uri, byte[] payload, boolean hasHead) throws android.os.RemoteException;
}
