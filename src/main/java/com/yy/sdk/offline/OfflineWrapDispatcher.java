/*
 * Unwraps offline records whose text field holds an encoded protocol message. Each payload is
 * passed as a little-endian buffer to the handler registered for the record's inner uri, m_uOUri,
 * not the outer grouping uri.
 */
package com.yy.sdk.offline;

import android.util.SparseArray;

import com.yy.sdk.proto.UriDataHandler;
import com.yy.sdk.protocol.offline.OfflineMsgRec;
import com.yy.sdk.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

public class OfflineWrapDispatcher implements OfflineUriDataHandler {
    private final static String TAG = "lorlator-offline";
    
	private SparseArray<UriDataHandler> mUriHandlers = new SparseArray<UriDataHandler>();
    
    /**
     * A later registration for the same uri replaces the earlier one.
     */
    public void regUriHandler(int uri, UriDataHandler h) {
        mUriHandlers.put(uri, h);
    }

    @Override
    public void onOfflineData(int uri, List<OfflineMsgRec> datas) {
        for (OfflineMsgRec data : datas) {
            // An empty record is skipped; the records after it in this batch are still delivered.
            if (data.text == null || data.text.length <= 0) {
                Log.w(TAG, "offlineMsg empty OfflineMsgRec.text");
                continue;
            }
            Log.v(TAG, "offline uri = " + data.m_uOUri);
            // ByteBuffer.wrap shares the record's byte array instead of copying it.
            ByteBuffer internalData = ByteBuffer.wrap(data.text);
            internalData.order(ByteOrder.LITTLE_ENDIAN);
            
            UriDataHandler h = mUriHandlers.get(data.m_uOUri);
            if (h != null) {
                // The false flag tells the handler not to skip a header, since the payload is
                // passed as carried.
                h.onData(data.m_uOUri, internalData, false);
            } else {
                Log.v(TAG, "onOfflineData UriDataHandler not found for uri=" + data.m_uOUri);
            }
        }
    }

    /**
     * Completion needs no action here.
     */
    @Override
    public void onOfflineRes() {
    }
}
