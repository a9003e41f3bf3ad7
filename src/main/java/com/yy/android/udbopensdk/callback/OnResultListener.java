/*
 * Callback that receives either a reply result or a failure message string.
 */
package com.yy.android.udbopensdk.callback;

public interface OnResultListener {

    void onResult(IUdbResult result);

    void onFail(String failMsg);
}
