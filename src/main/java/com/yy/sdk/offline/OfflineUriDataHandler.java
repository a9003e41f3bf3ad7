/*
 * Callback contract for offline delivery: records grouped by uri, then a completion signal.
 */
package com.yy.sdk.offline;

import com.yy.sdk.protocol.offline.OfflineMsgRec;

import java.util.List;

public interface OfflineUriDataHandler {
    void onOfflineData(int uri, List<OfflineMsgRec> data);
    void onOfflineRes();
}
