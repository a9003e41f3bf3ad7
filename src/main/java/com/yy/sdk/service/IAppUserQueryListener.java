package com.yy.sdk.service;

/**
 * Binder interface answering a uid or name query: the uids and names line up index by index.
 * onQueryFailed's first argument is 0 for a query by name, 1 for one by uid.
 * The service runs in the app's own process, so the Stub hands out the local object only.
 */
public interface IAppUserQueryListener extends android.os.IInterface {
    public static abstract class Stub extends android.os.Binder implements IAppUserQueryListener {
        private static final java.lang.String DESCRIPTOR = "com.yy.sdk.service.IAppUserQueryListener";

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IAppUserQueryListener asInterface(android.os.IBinder obj) {
            return obj == null ? null : (IAppUserQueryListener) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }
    }

    public void onQuerySucceed(int[] uids, java.lang.String[] names) throws android.os.RemoteException;

    public void onQueryFailed(int byUid, int[] uids, java.lang.String[] names) throws android.os.RemoteException;
}
