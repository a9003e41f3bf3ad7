/*
 * Status codes passed as stateCode to callback4Token: 0 for success, positive values for
 * validation failures, negative values for cancellation and bind errors. Subclasses still
 * implement callback4Token.
 */
package com.yy.yymeet.external;

public abstract class RequestCallBackStub extends  RequestCallBack.Stub {
    // 回调成功
    public static final int STATUS_SUCCED = 0;
    // 应用签名不匹配
    public static final int STATUS_ERRIOR_SIGNATURE = 1;
    // 使用软件包名不合法
    public static final int STATUS_ERRIOR_PACKAGE_NAME = 2;
    // 用户取消登陆
    public static final int STATUS_CANCEL = -1;
    // 发生绑定错误
    public static final int STATUS_ERROR_BIND = -2;
}
