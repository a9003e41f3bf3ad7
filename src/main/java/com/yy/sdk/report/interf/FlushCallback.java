package com.yy.sdk.report.interf;

/**
 * flush() 上报完缓存数据后回调
 */
public interface FlushCallback {

	void onFlushEnd();
}
