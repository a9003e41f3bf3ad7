package com.yy.sdk.report.interf;

/**
 * Called once flush() has reported the cached data.
 */
public interface FlushCallback {

	void onFlushEnd();
}
