package com.yy.sdk.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.yy.sdk.util.NetworkStatUtils;

/**
 * Hears connectivity changes for the service: when the network comes back, a session waiting to
 * reconnect tries at once.
 */
public class YYReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (NetworkStatUtils.isNetworkAvailable(context)) {
            LorlaTorService.onNetworkAvailable();
        }
    }
}
