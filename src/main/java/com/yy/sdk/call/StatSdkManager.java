package com.yy.sdk.call;

import android.content.Context;
import android.os.RemoteException;
import android.os.SystemClock;

import com.yy.sdk.outlet.ConfigLet;
import com.yy.sdk.outlet.YYGlobals;
import com.yy.sdk.stat.CallStat;
import com.yy.sdk.stat.IStatManager;
import com.yy.sdk.util.LogUI;
import com.yy.sdk.util.Utils;

/**
 * The current call's CallStat on the app side. It is filled by CallController while the call
 * runs and handed to the service's stat manager when the call starts and when it ends. There is
 * always a record, so callStat() never returns null.
 */
public class StatSdkManager {
    private static final String TAG = "lorlator-call";

    private final Context mContext;
    private CallStat mCallStat = new CallStat();
    /** elapsedRealtime base of the call's durations */
    public long mCallStartTime = 0;

    public StatSdkManager(Context context) {
        mContext = context;
    }

    public CallStat callStat() {
        return mCallStat;
    }

    /** A fresh record for the call now set up; CallController passes true for an incoming call. */
    public void initStat(boolean isIncoming) throws RemoteException {
        mCallStat = new CallStat();
        mCallStat.isCaller = !isIncoming;
        mCallStat.uid = ConfigLet.myUid();
        mCallStat.timestamp = System.currentTimeMillis();
        mCallStat.netType = (short) Utils.getMyNetworkType(mContext);
        mCallStartTime = SystemClock.elapsedRealtime();
    }

    public void logCallStart() throws RemoteException {
        IStatManager stat = YYGlobals.statManager();
        if (stat != null) {
            stat.logCallStart(mCallStat);
        }
    }

    public void sendStat() {
        try {
            IStatManager stat = YYGlobals.statManager();
            if (stat != null) {
                stat.sendCallStat(mCallStat);
            }
        } catch (RemoteException e) {
            LogUI.e(TAG, "sendStat failed", e);
        } catch (IllegalStateException e) {
            LogUI.e(TAG, "sendStat failed", e);
        }
    }
}
