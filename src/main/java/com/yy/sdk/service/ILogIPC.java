/*
 * Binder interface that carries log lines across processes through one one-way method,
 * onLog(level, tag, text). The Stub receives transactions and unpacks their arguments in
 * onTransact, while the Proxy packs arguments into a Parcel and sends them without waiting for a
 * reply. asInterface returns the local object when the binder lives in the same process and wraps
 * it in a Proxy otherwise.
 */
package com.yy.sdk.service;

public interface ILogIPC extends android.os.IInterface {
    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class Stub extends android.os.Binder implements ILogIPC {
        /**
         * The proxy writes this as the interface token and the stub checks it with
         * enforceInterface, so both sides must use the same string.
         */
        private static final java.lang.String DESCRIPTOR = "com.yy.sdk.service.ILogIPC";

        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            // Registers this object under DESCRIPTOR so queryLocalInterface in asInterface finds
            // it in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an ILogIPC interface, generating a proxy if needed.
         */
        public static ILogIPC asInterface(android.os.IBinder obj) {
            if ((obj==null)) {
                return null;
            }
            // A non-null result means the object is local, so calls go to it directly without
            // parceling.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin!=null)&&(iin instanceof ILogIPC))) {
                return ((ILogIPC)iin);
            }
            return new ILogIPC.Stub.Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    // Answers a descriptor query with the interface name.
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onLog: {
                    // Arguments are read in the order the proxy wrote them, an int and then two
                    // strings; changing one side requires the same change on the other.
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0;
                    _arg0 = data.readInt();
                    java.lang.String _arg1;
                    _arg1 = data.readString();
                    java.lang.String _arg2;
                    _arg2 = data.readString();
                    this.onLog(_arg0, _arg1, _arg2);
                    // No reply is written, matching the one-way call.
                    return true;
                }
            }
            // Unknown codes fall through to the default Binder handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements ILogIPC {
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            public java.lang.String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void onLog(int loglevel, java.lang.String tag, java.lang.String log) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(loglevel);
                    _data.writeString(tag);
                    _data.writeString(log);
                    // With FLAG_ONEWAY and a null reply, transact returns without waiting, and
                    // errors raised in the remote onLog are not reported back.
                    mRemote.transact(Stub.TRANSACTION_onLog, _data, null, android.os.IBinder.FLAG_ONEWAY);
                }
                finally {
                    // The Parcel goes back to the pool even if transact throws.
                    _data.recycle();
                }
            }
        }

        /**
         * First user transaction code; the stub and proxy both rely on it.
         */
        static final int TRANSACTION_onLog = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    }

    public void onLog(int loclevel,java.lang.String tag, java.lang.String log) throws android.os.RemoteException;
}
