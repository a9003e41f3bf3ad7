/*
 * Receives log lines, with a variant that also carries a Throwable.
 */
package com.yy.sdk.service;

public interface ILogListener {
    void onLog(int loglevel, java.lang.String tag, java.lang.String log);

    void onLogThrow(int loglevel, java.lang.String tag, java.lang.String log, Throwable t);
}
