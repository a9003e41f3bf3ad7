/*
 * Process-wide observer registry for SDK state events. Listeners register once, can be removed,
 * and notifyRefreshEvent calls each registered listener synchronously on the caller's thread in
 * registration order. All three operations lock the same list, so they never interleave.
 */
package com.yy.gamesdk.common;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class RefreshEventManager {

    private static final String                   TAG            = "RefreshEventManager";

    /**
     * Static and shared by every caller; the list object itself serves as the lock.
     */
    private static List<YYRefreshEventListener> mEventListeners = new ArrayList<YYRefreshEventListener>();

    public static void addRefreshListener(YYRefreshEventListener l) {
        synchronized (mEventListeners) {
            // contains uses equals, so a listener equal to one already present is not added a
            // second time.
            if (!mEventListeners.contains(l)) {
                Log.i(TAG, "addRefreshListener--"+l);
                mEventListeners.add(l);
            }
        }
    }

    public static void removeRefreshListener(YYRefreshEventListener l) {
        synchronized (mEventListeners) {
            if (mEventListeners.contains(l)) {
                Log.i(TAG, "removeRefreshListener--"+l);
                mEventListeners.remove(l);
            }
        }
    }

    public static void notifyRefreshEvent(RefreshType refreshType,Object object) {
        synchronized (mEventListeners) {
            // Listeners run while the lock is held, so a slow listener delays add and remove calls
            // from other threads until it returns.
            for (YYRefreshEventListener listener : mEventListeners) {
                listener.onYYRefreshed(refreshType,object);
            }
        }
    }

    public static interface YYRefreshEventListener {
        void onYYRefreshed(RefreshType refreshType,Object object);
    }

    public static enum RefreshType {
        YY_INIT_SUCCESS,
        YY_INIT_FAILED,
        YY_LOGIN_SUCCESS,
        YY_LOGIN_CANCEL,
        YY_LOGOUT_SUCCESS,
        YY_NO_INIT,
        YY_PAY_SUCCESS,
        YY_PAY_CANCEL,
        YY_EXIT_GAME,
    }
}
