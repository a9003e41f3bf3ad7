package com.yy.yymeet.external;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the other app (com.yy.yymeet) whose service RequestTokenHelper binds: its
 * RequestBinder hands each caller a fresh login token through RequestCallBack.callback4Token.
 * Under Robolectric the start and the tests register its binder for the component
 * com.yy.yymeet/com.yy.yymeet.external.RequestService. standin.ThirdLoginStandIn trades its
 * tokens for the account this app is signed in with.
 */
public class RequestService extends Service {
    /** The tokens handed out, newest last. */
    public static final List<String> TOKENS = new CopyOnWriteArrayList<String>();
    /** The passport this app is signed in with (null: none); the start and the tests set it. */
    public static volatile String account;

    private final RequestBinder.Stub mBinder = new RequestBinder.Stub() {
        @Override
        public void requestToken(RequestCallBack rcb) throws RemoteException {
            String token = UUID.randomUUID().toString();
            TOKENS.add(token);
            rcb.callback4Token(RequestCallBackStub.STATUS_SUCCED, token);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
