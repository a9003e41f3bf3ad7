/*
 * Result callback for sdk-server calls: errCode is ERR_SUCCESS (1), ERR_FAILED (0) or
 * ERR_GUEST_ALREADY_REGUEST (-16).
 */
package com.yy.gamesdk.logic;

/**
 * 用户管理、登录接口sdk-server回调
 */
public interface ISdkServerCallback<T> {

    public static final int ERR_SUCCESS = 1;
    public static final int ERR_FAILED = 0;
    public static final int ERR_GUEST_ALREADY_REGUEST = -16;

    public void onResult(int errCode, String desc, T data);
}
