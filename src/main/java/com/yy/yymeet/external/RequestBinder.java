/*
 * Binder IPC interface with one call, requestToken, which hands a RequestCallBack binder to the
 * service side. Stub is the receiving end: onTransact checks the interface token, rebuilds the
 * callback and calls the subclass's requestToken. Proxy is the sending end: it writes the same
 * token and the callback's binder, then transacts. asInterface chooses between them, returning the
 * local object in the same process and a Proxy across processes. The reply carries only the
 * exception status; any token comes back later through the callback.
 */
package com.yy.yymeet.external;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface RequestBinder extends IInterface {

    public void requestToken(RequestCallBack rcb) throws RemoteException;

    public abstract static class Stub extends Binder implements RequestBinder {
        
        private static final String DESCRIPTOR = "com.yy.yymeet.external.RequestBinder";

        /**
         * The Proxy sends this code and onTransact matches on it, so both ends must use the same
         * value.
         */
        static final int TRANSACTION_requestToken = (IBinder.FIRST_CALL_TRANSACTION + 0);

        public Stub() {
            // Registering under DESCRIPTOR lets queryLocalInterface find this object in its own
            // process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null. An in-process Stub is returned directly, so calls skip
         * marshalling; any other binder is wrapped in a new Proxy.
         */
        public static RequestBinder asInterface(
                android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = (android.os.IInterface) obj
                    .queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof RequestBinder))) {
                return ((RequestBinder) iin);
            }
            return new RequestBinder.Stub.Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data,
                android.os.Parcel reply, int flags)
                throws android.os.RemoteException {
            switch (code) {
                // Answers the framework's standard descriptor query with this interface's name.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }

                case TRANSACTION_requestToken: {
                    // Checks the token written by the Proxy's writeInterfaceToken; a mismatch
                    // throws a SecurityException before any argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    RequestCallBack _arg0;
                    // A null binder yields a null callback; otherwise the result is a local object
                    // or a proxy, by the same rule as asInterface.
                    _arg0 = com.yy.yymeet.external.RequestCallBack.Stub
                            .asInterface(data.readStrongBinder());
                    this.requestToken(_arg0);
                    reply.writeNoException();
                    return true;
                }
            }
            // Unknown codes fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements RequestBinder {
            
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void requestToken(RequestCallBack rcb)
                    throws RemoteException {
                // Both parcels come from the platform pool and go back in the finally block, even
                // when transact throws.
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null callback is sent as a null binder, which the receiving Stub turns
                    // back into null.
                    _data.writeStrongBinder((((rcb != null)) ? (rcb.asBinder())
                            : (null)));
                    // Flags 0 make the call synchronous: it blocks until the remote onTransact
                    // returns.
                    mRemote.transact(Stub.TRANSACTION_requestToken, _data,
                            _reply, 0);
                    // Rethrows on this side any exception the remote side wrote into the reply.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            
        }
    }
}
