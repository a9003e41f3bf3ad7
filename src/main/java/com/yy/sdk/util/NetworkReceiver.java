/*
 * Keeps a static list of listeners. On each connectivity broadcast it reads availability once and
 * passes that same value to every listener in list order.
 */
package com.yy.sdk.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hears connectivity changes (YYMobileSDK registers it) and tells each NetworkStateListener
 * whether the network is available.
 */
public class NetworkReceiver extends BroadcastReceiver {
	public interface NetworkStateListener {
		void onNetworkStateChanged(boolean available);
	}

	/**
	 * The copy-on-write list lets a listener be added during a broadcast without disturbing the
	 * running loop. addIfAbsent keeps one entry per listener.
	 */
	private static final CopyOnWriteArrayList<NetworkStateListener> sListeners = new CopyOnWriteArrayList<NetworkStateListener>();

	public static void addNetworkStateListener(NetworkStateListener l) {
		sListeners.addIfAbsent(l);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		boolean available = NetworkStatUtils.isNetworkAvailable(context);
		for (NetworkStateListener l : sListeners) {
			l.onNetworkStateChanged(available);
		}
	}
}
