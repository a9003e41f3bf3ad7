/*
 * Maps numeric operation result codes to enum constants, each carrying a readable message.
 */
package com.yy.gamesdk.utils;

/*------------------------------------------------------
操作码――操作码 说明
1 成功
-10001 参数缺失或其值为空
-20302 token过期或第三方系统内部故障
-20303 token错误
-10002 访问频繁
-10003 非法IP
-10006 写cookie失败
-10010 操作失败,稍后重试
-10015 获取accountinfo失败
*/
public enum E_UdbOtpCode {
	success(1,"成功"),
	error_10001(-10001,"参数缺失或其值为空"),
	error_20302(-20302,"token过期或第三方系统内部故障"),
	error_20303(-20303,"token错误"),
	error_10002(-10002,"访问频繁"),
	error_10003(-10003,"非法IP"),
	error_10006(-10006,"写cookie失败"),
	error_10010(-10010,"操作失败,稍后重试"),
	error_10015(-10015,"获取accountinfo失败"),
	error_9999(9999,"未知错误");
	
	private final int code;
	private final String message;
	/**
	 * Linear scan over values(): find(-20303) returns error_20303, while an unlisted code such as
	 * 0 returns null rather than error_9999.
	 */
	public static E_UdbOtpCode find(final int val) {
		for (final E_UdbOtpCode item : E_UdbOtpCode.values()) {
			if (item.getCode() == val) {
				return item;
			}
		}
        return null;
	}
	private E_UdbOtpCode(final int code, final String message) {
		this.code = code;
		this.message = message;
	}
	public  int getCode() {
		return this.code;
	}
	public  String getMessage() {
		return this.message;
	}
}
