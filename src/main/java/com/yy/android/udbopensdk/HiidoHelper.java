/*
 * A single enum instance remembers the host app's package name and puts it at the start of each
 * log line about a picture-code refresh outcome.
 */
package com.yy.android.udbopensdk;

import android.content.Context;

import com.yy.android.udbopensdk.callback.IUdbResult;
import com.yy.android.udbopensdk.log.LogUtil;

/**
 * Statistics of picture-code requests, written to the log.
 */
public enum HiidoHelper {
    INSTANCE;

    private static final String TAG = "HiidoHelper";
    private String packageName;

    public void init(Context context) {
        // Before init, or with a null context, the package name is logged as null.
        packageName = context == null ? null : context.getPackageName();
    }

    public void refreshIdentifySuccess(IUdbResult result, long elapsedMs) {
        LogUtil.i(TAG, "[%s] refreshIdentify success, %s ms, %s", packageName, elapsedMs, result);
    }

    /**
     * The result argument is not logged on failure; only the elapsed time, kind and message are.
     */
    public void refreshIdentifyFailure(IUdbResult result, long elapsedMs, String kind, String msg) {
        LogUtil.e(TAG, "[%s] refreshIdentify failure, %s ms, %s: %s", packageName, elapsedMs, kind, msg);
    }
}
