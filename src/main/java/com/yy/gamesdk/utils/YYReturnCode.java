/*
 * Integer result codes grouped by leading digit: 1 for login results, 2 for guest binding, 3 for
 * login status and 4 for payment.
 */
package com.yy.gamesdk.utils;

public class YYReturnCode {
	//成功
	public static final int LOGIN_SUCCESS = 10010;
	public static final int GUEST_BIND_SUCCESS = 20014;
	public static final int LOGIN_STATUS_NORMAL = 30010;
	public static final int LOGIN_STATUS_GUEST = 30011;
	
	//失败
	public static final int LOGIN_FAILD_UNKNOW = 10011;	
	public static final int LOGIN_FAILD_NETWORK = 10012;
	public static final int LOGIN_FAILD_PWD_ERROR = 10013;
	public static final int LOGIN_FAILD_NO_USER = 10014;	
	public static final int LOGIN_FAILD_UPDATE_FAILD = 10015;
	/**
	 * Within a group, success and failure codes sit next to each other: 20014 for bind success and
	 * 20015 for bind failure.
	 */
	public static final int GUEST_BIND_FAILD = 20015;
	public static final int LOGIN_STATUS_UN_LOGIN = 30012;
	
	//支付
	public static final int PAY_FAILD_UNKNOW_REASON = 40010;
	public static final int PAY_FAILD_REASON_UNLOGIN = 40011;	
	
	
}
