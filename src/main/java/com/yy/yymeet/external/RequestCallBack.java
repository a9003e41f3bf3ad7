/*
 * Binder IPC interface for the return path of a token request: callback4Token carries an integer
 * state code and a token string. Stub receives it, checks the interface token, reads the int and
 * then the string, and calls the subclass's callback4Token. Proxy writes the same values in the
 * same order and blocks on transact. asInterface returns the local object when the binder lives in
 * this process and otherwise a new Proxy.
 */
package com.yy.yymeet.external;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface RequestCallBack extends IInterface{

    public void callback4Token(int stateCode, String token) throws RemoteException;

    public abstract static class Stub extends Binder implements RequestCallBack {
        
        private static final String DESCRIPTOR = "com.yy.yymeet.external.RequestCallBack";

        /**
         * This code must match between Proxy.callback4Token and onTransact.
         */
        static final int TRANSACTION_callback4Token = (IBinder.FIRST_CALL_TRANSACTION + 0);

        public Stub() {
            // This registration is what lets asInterface return the object itself instead of a
            // proxy in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, so a callback sent as null arrives as null.
         */
        public static RequestCallBack asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = (android.os.IInterface) obj
                    .queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof RequestCallBack))) {
                return ((RequestCallBack) iin);
            }
            return new RequestCallBack.Stub.Proxy(obj);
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
                // Replies to the framework's descriptor query with this interface's name.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_callback4Token: {
                    data.enforceInterface(DESCRIPTOR);
                    // Arguments are read by position, int first and then string, matching the
                    // Proxy's write order.
                    int _stateCode = data.readInt();
                    String _token = data.readString();
                    this.callback4Token(_stateCode, _token);
                    reply.writeNoException();
                    return true;
                }
            }
            // Any code other than the two handled ones goes to Binder's default onTransact.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements RequestCallBack {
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
            public void callback4Token(int stateCode, String token)
                    throws RemoteException {
                // Each parcel is recycled in the finally block whether or not transact throws.
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The order here, state code then token, is the order onTransact reads them
                    // back.
                    _data.writeInt(stateCode);
                    _data.writeString(token);
                    // Flag 0 makes this a blocking two-way call.
                    mRemote.transact(Stub.TRANSACTION_callback4Token, _data,
                            _reply, 0);
                    // An exception raised in the receiver's callback4Token resurfaces here.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

        }
    }
}
