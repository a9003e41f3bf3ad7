package com.yy.sdk.stat;

/**
 * Binder interface of the service's statistics: a call's CallStat when it starts and when it
 * ends. The service runs in the app's own process, so the Stub hands out the local object only.
 */
public interface IStatManager extends android.os.IInterface {
    public static abstract class Stub extends android.os.Binder implements IStatManager {
        private static final java.lang.String DESCRIPTOR = "com.yy.sdk.stat.IStatManager";

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IStatManager asInterface(android.os.IBinder obj) {
            return obj == null ? null : (IStatManager) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }
    }

    public void logCallStart(CallStat stat) throws android.os.RemoteException;

    /** Sends the ended call's record to the stats server. */
    public void sendCallStat(CallStat stat) throws android.os.RemoteException;
}
