/*
 * Keeps one process-wide binding to LorlaTorService in static fields and returns the remote
 * managers exposed by its IYYClient. bind saves the Context and calls bindService. The shared
 * ServiceConnection fills sYYClient on connection and notifies the optional listener, and unbind
 * releases the connection and clears the client, context and listener. Each accessor first calls
 * checkClient, which rebinds with the saved Context when no live client exists. It then throws
 * IllegalStateException if sYYClient is still null and returns null if the remote call fails.
 * Connection callbacks arrive later, so the accessor that triggers a rebind still sees the old
 * sYYClient value.
 */
package com.yy.sdk.outlet;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.yy.sdk.call.ICallManager;
import com.yy.sdk.config.IConfig;
import com.yy.sdk.linkd.ILinkd;
import com.yy.sdk.module.group.IGroupManager;
import com.yy.sdk.module.msg.IMsgManager;
import com.yy.sdk.service.IYYClient;
import com.yy.sdk.service.LorlaTorService;
import com.yy.sdk.stat.IStatManager;
import com.yy.sdk.util.LogUI;

/**
 * Static, process-wide access to the bound LorlaTorService. Accessors rebind on demand using the last
 * Context.
 */
public class YYGlobals {
    /**
     * Receives true when the connection arrives, or false when bindService refuses at once.
     */
    public interface IServiceBindListener {
        void onYYServiceBound(boolean isBound);
    }

    /**
     * unbindService must receive the same connection object that bindService got, which is why one
     * static instance is shared.
     */
    private static ServiceConnection sConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LogUI.i("lorlator-svc", "### service connected.");
            sYYClient = IYYClient.Stub.asInterface(service);
            if (sBoundListener != null) {
               // The listener fires on every connection, including rebinds started by checkClient.
               sBoundListener.onYYServiceBound(true);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            LogUI.i("lorlator-svc", "### service disconnected.");
            // Clearing the client makes isBound false so the next accessor rebinds; sContext is
            // kept for that.
            sYYClient = null;
        }
    };

    /**
     * Saved by bind and reused by checkClient. It is null after unbind, which stops automatic
     * rebinding.
     */
    private static Context sContext;
    private static IYYClient sYYClient;
    private static IServiceBindListener sBoundListener;

    public static void setBindListener(IServiceBindListener listener) {
        sBoundListener = listener;
    }
    
    public static synchronized void bind(Context appContext) {
        // Returns early only when a live client exists. A second call before onServiceConnected
        // runs still binds again, because sYYClient is set only there.
        if (isBound()) {
            LogUI.w("lorlator-svc", "yyglobals.bound but already bound.");
            return;
        }

        LogUI.i("lorlator-svc", "yyglobals.bound");
        sContext = appContext;
        Intent it = new Intent(sContext, LorlaTorService.class);
        LogUI.e("lorlator-svc", "### start bind service.");
        // The listener hears false only when bindService itself refuses; asynchronous failures are
        // not reported here.
        if (!sContext.bindService(it, sConnection, Context.BIND_AUTO_CREATE) && sBoundListener != null) {
            sBoundListener.onYYServiceBound(false);
        }
    }

    public static synchronized void unbind() {
        LogUI.i("lorlator-svc", "yyglobals.unbound");
        // Without a saved context, that is, never bound or already unbound, the call does nothing.
        if (sContext != null) {
	        	LogUI.e("lorlator-svc", "### start unbind service.");
	        sContext.unbindService(sConnection);
	        sContext = null;
	        sYYClient = null;
	        // The listener is cleared as well, so it must be set again before the next bind to
	        // receive callbacks.
	        sBoundListener = null;
        }
    }

    public static boolean isBound() {
        // A null client and a client whose binder has died both count as unbound.
        return sYYClient != null && sYYClient.asBinder().isBinderAlive();
    }

    // 未绑定时用上次的 Context 重新绑定
    private static void checkClient() {
        // Does nothing unless bind has been called before and unbind has not run since.
        if (!isBound() && sContext != null) {
        		bind(sContext);
        }
    }

    public static IYYClient client() {
        checkClient();
        return sYYClient;
    }

    public static ILinkd linkd() {
        checkClient();
        if (sYYClient == null) {
            throw new IllegalStateException("linkd YYService is not bound yet");
        }
        try {
            return sYYClient.linkd();
        } catch (RemoteException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static ICallManager callManager() {
        checkClient();
        if (sYYClient == null) {
	        	throw new IllegalStateException("callmanager YYService is not bound!");
        }
        try {
            return sYYClient.callManager();
        } catch (RemoteException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static IStatManager statManager() {
        checkClient();
        if (sYYClient == null) {
	        	throw new IllegalStateException("statmanager YYService is not bound!");
        }
        try {
            return sYYClient.statManager();
        } catch (RemoteException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static IMsgManager msgManager() {
        checkClient();
        if (sYYClient == null) {
            throw new IllegalStateException("msgmanager YYService is not bound!");
        }
        try {
            return sYYClient.msgManager();
        } catch (RemoteException e) {
            e.printStackTrace();
            return null;
        }
    }
    
    public static IGroupManager groupManager() {
        checkClient();
        if (sYYClient == null) {
            throw new IllegalStateException("msgmanager YYService is not bound!");
        }
        try {
            return sYYClient.groupManager();
        } catch (RemoteException e) {
            e.printStackTrace();
            return null;
        }
    }
    
    public static IConfig config() {
        checkClient();
        if (sYYClient == null) {
	        	throw new IllegalStateException("msgmanager YYService is not bound!");
        }
        try {
            return sYYClient.config();
        } catch (RemoteException e) {
            e.printStackTrace();
            return null;
        }
    }
}
