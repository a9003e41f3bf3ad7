package com.yy.yymeet.external;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

/**
 * Process-wide singleton whose fields hold a single binding at a time.
 */
public class RequestTokenHelper {
    
    private ServiceConnection mServiceConnection;
    private Context mContext;
    private RequestBinder mRequestBinder;
    private static RequestTokenHelper sInstance;
    private Handler mMainHandler;
    private Runnable mTimeOutRunnable;
    private RequestTokenHelper(){
    }
    public static synchronized RequestTokenHelper getInstance(){
        if(sInstance==null){
            sInstance=new RequestTokenHelper();
        }
        return sInstance;
    }
    
    private void init(final Context context,final RequestCallBackStub rcs){
        // The application context is kept so the binding does not hold an Activity.
        mContext=context.getApplicationContext();
        if(mContext!=null){
            mServiceConnection=new ServiceConnection() {
                @Override
                public void onServiceDisconnected(ComponentName name) {
                    // The service died: the request sent to it is never answered, so the caller
                    // hears of it as a bind error, once (a released binding was already answered),
                    // and the pending timeout is cancelled.
                    mMainHandler.removeCallbacks(mTimeOutRunnable);
                    if(mServiceConnection==this){
                        try {
                            rcs.callback4Token(RequestCallBackStub.STATUS_ERROR_BIND, null);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                    realese();
                }
                
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    mMainHandler.removeCallbacks(mTimeOutRunnable);
                    // Sets mRequestBinder before requestToken so that the retry reaches the bound branch
                    // instead of binding again.
                    mRequestBinder=RequestBinder.Stub.asInterface(service);
                    requestToken(context, rcs);
                }
            };
            Intent it=new Intent();
            it.setClassName("com.yy.yymeet", "com.yy.yymeet.external.RequestService");
            mContext.bindService(it, mServiceConnection, Context.BIND_AUTO_CREATE);
            mMainHandler=new Handler(Looper.getMainLooper());
            // If the service does not connect within 4000 ms, the caller gets STATUS_ERROR_BIND
            // with a null token and the binding is released.
            mTimeOutRunnable=new InitTimeOutRunable(rcs);
            //初始化超时4S
            mMainHandler.postDelayed(mTimeOutRunnable, 4000);
        }
    }
    
    public class InitTimeOutRunable implements Runnable{

        private RequestCallBackStub mCallback;
        public InitTimeOutRunable(RequestCallBackStub callback){
            mCallback=callback;
        }
        
        @Override
        public void run() {
            if(mCallback!=null){
                try {
                    mCallback.callback4Token(RequestCallBackStub.STATUS_ERROR_BIND,null);
                } catch (android.os.RemoteException e) {
                    e.printStackTrace();
                }
            }
            realese();
        }
        
    }
    
    /**
     * Clears mContext, so a second call is a no-op and a later requestToken binds again.
     */
    private void realese(){
        if(mContext!=null){
            if(mRequestBinder!=null){
                mRequestBinder=null;
            }
            mContext.unbindService(mServiceConnection);
            mServiceConnection=null;
            mContext=null;
        }
    }
    
    /**
     * Calls with a null context or callback are ignored. A bound service is asked directly. With
     * no binding in progress, binding starts. While a bind is pending (mContext set, mRequestBinder null),
     * the call is dropped.
     */
    public void requestToken(final Context context,final RequestCallBackStub rcs){
        if(context!=null&&rcs!=null){
            if(mRequestBinder!=null){
                try {
                    // The wrapper forwards the result and then releases, so each binding serves
                    // one answer.
                    mRequestBinder.requestToken(new RequestCallBackStub() {
                        
                        @Override
                        public void callback4Token(int stateCode, String token)
                                throws RemoteException {
                            rcs.callback4Token(stateCode, token);
                            realese();
                        }
                    });
                } catch (RemoteException e) {
                    e.printStackTrace();
                    // The request never reached the service: the caller hears of it as a bind
                    // error and the binding is released, as on a bind timeout.
                    try {
                        rcs.callback4Token(RequestCallBackStub.STATUS_ERROR_BIND, null);
                    } catch (RemoteException e1) {
                        e1.printStackTrace();
                    }
                    realese();
                }
            }else if(mContext==null){
                init(context,rcs);
            }
        }
    }
}
