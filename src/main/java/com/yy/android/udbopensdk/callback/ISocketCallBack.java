/*
 * Socket request callback: it receives either a reply result with an optional state object, or a
 * failure message string.
 */
package com.yy.android.udbopensdk.callback;

/**
 * state 为请求转换出的账号信息（{@link com.yy.android.udbopensdk.connect.ISocketParams#getAccountData}），可为空
 */
public interface ISocketCallBack {

    void onResult(IUdbResult result, Object state);

    void onFail(String failMsg);
}
