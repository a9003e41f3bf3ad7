/*
 * Plain public fields with no checks; each one stays null until something sets it.
 */
package com.yy.sdk.common;

/**
 * 统计必需的基本信息：渠道、产品、来源和游戏编码
 */
public class EssentialInfo {

	public String channel;

	public String product;

	public String rso;

	public String gamecode;
}
