package com.yy.sdk.module.msg;

/**
 * Binder interface of the service's message manager: sending, dropping a group's message cache,
 * and the 1v1 ordering switch.
 * The service runs in the app's own process, so the Stub hands out the local object only.
 */
public interface IMsgManager extends android.os.IInterface {
    public static abstract class Stub extends android.os.Binder implements IMsgManager {
        private static final java.lang.String DESCRIPTOR = "com.yy.sdk.module.msg.IMsgManager";

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IMsgManager asInterface(android.os.IBinder obj) {
            return obj == null ? null : (IMsgManager) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }
    }

    public long sendWithSeq(com.yy.sdk.module.msg.datatypes.YYMessage msg) throws android.os.RemoteException;

    public void removeMsgCache(long gid) throws android.os.RemoteException;

    public void ensure1v1MessageOrder(boolean value) throws android.os.RemoteException;
}
