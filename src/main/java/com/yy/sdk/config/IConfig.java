package com.yy.sdk.config;

/**
 * Binder interface of the session's settings: who is logged in, the app id, the client's address
 * as the server saw it, the device id, and the request/message sequence.
 * The service runs in the app's own process, so the Stub hands out the local object only.
 */
public interface IConfig extends android.os.IInterface {
    public static abstract class Stub extends android.os.Binder implements IConfig {
        private static final java.lang.String DESCRIPTOR = "com.yy.sdk.config.IConfig";

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IConfig asInterface(android.os.IBinder obj) {
            return obj == null ? null : (IConfig) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }
    }

    public int uid() throws android.os.RemoteException;

    public java.lang.String name() throws android.os.RemoteException;

    public int appId() throws android.os.RemoteException;

    public int clientIp() throws android.os.RemoteException;

    public java.lang.String deviceId() throws android.os.RemoteException;

    public int nextSeq() throws android.os.RemoteException;
}
