/*
 * Interface through which log lines and thrown errors are delivered, with level and tag.
 */
package com.yy.sdk;

public interface ILogCallback {
	public void onLog(int level, String tag, String msg);
	public void onLogThrow(int level, String tag, String msg, Throwable tr);
}
