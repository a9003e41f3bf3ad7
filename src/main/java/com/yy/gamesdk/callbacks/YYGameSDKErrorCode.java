package com.yy.gamesdk.callbacks;

public class YYGameSDKErrorCode {
    /**
     * 错误码 正常
     */
    public static final int YY_SUCCESS         = 0;
    /**
     * 错误码 未登录
     */
    public static final int YY_NO_LOGIN        = 10001;
    /**
     * 错误码 未初始化
     */
    public static final int YY_NO_INIT         = 10002;
    /**
     * 错误码 初始化失败
     */
    public static final int YY_INIT_FAIL       = 10003;
    /**
     * 错误码 登录取消
     */
    public static final int YY_LOGIN_CANCEL    = 10004;
    /**
     * 错误码 支付错误
     */
    public static final int YY_PAY_ERROR      = 10005;
    /**
     * 错误码 支付取消
     */
    public static final int YY_PAY_CANCEL      = 10006;

    /**
     * 错误码，sdk continue，用户在退出页面点击取消，游戏则继续正常表演
     */
    public static final int YY_SDK_CONTINUE    = 20000;
    /**
     * 错误码，sdk exit，用户在退出页面点击退出，或者用户在登录页面点击取消登录等按钮，游戏则直接退出
     */
    public static final int YY_SDK_EXIT        = 20001;
}
