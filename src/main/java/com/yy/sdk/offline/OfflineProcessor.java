/*
 * Fetches offline messages from the server, groups them by type and hands each group to the
 * handler registered for that type. fetchOffline schedules a request after one second and a
 * timeout after twenty seconds on the same Handler. The reply arrives in onData under uri 1716,
 * which parses it and passes it to handleOfflineMsg. That method cancels the timeout, acknowledges
 * the reply, groups the records, skipping the user's own, and dispatches them. The reply path and
 * the timeout path both end in handleResponse, which tells the handler registered under key 0 that
 * the fetch is over.
 */
package com.yy.sdk.offline;

import android.content.Context;
import android.os.Handler;
import android.util.SparseArray;

import com.yy.sdk.config.YYConfig;
import com.yy.sdk.proto.DataSource;
import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.UriDataHandler;
import com.yy.sdk.protocol.offline.OfflineMsgRec;
import com.yy.sdk.protocol.offline.OfflineMsgRecList;
import com.yy.sdk.protocol.offline.PCS_OfflineMsgNormalACK;
import com.yy.sdk.protocol.offline.PCS_OfflineMsgRequestNormal;
import com.yy.sdk.protocol.offline.PSC_OfflineMsgRequestNormalRes;
import com.yy.sdk.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class OfflineProcessor implements UriDataHandler {
    private final static String TAG = "lorlator-offline";
    private final static int FETCH_OFFLINE_DELAY = 1 * 1000;
    private final static int FETCH_OFFLINE_TIMEOUT = 20 * 1000;
    
    private DataSource mDataSource;
    private YYConfig mConfig;
    @SuppressWarnings("unused")
    private Context mContext;
    
    private Handler mHandler = new Handler();
	private SparseArray<OfflineUriDataHandler> mOfflineUriHandlers = new SparseArray<OfflineUriDataHandler>();
    
    public OfflineProcessor(DataSource dataSource, YYConfig config, Context context) {
        mDataSource = dataSource;
        mConfig = config;
        mContext = context;
        
        // Registers for the reply uri so the fetch result reaches onData.
        mDataSource.regUriHandler(1716, this);
    }
    
    /**
     * A second registration for the same uri replaces the first. Key 0 is read by handleResponse
     * as the completion listener.
     */
    public void regOfflineUriHandler(int uri, OfflineUriDataHandler h) {
        mOfflineUriHandlers.put(uri, h);
    }
    
    public void fetchOffline() {
        // Removing both pending callbacks first means repeated calls restart the delay and the
        // timeout instead of queuing extra requests.
        mHandler.removeCallbacks(mOfflineFetchRunner);
        mHandler.removeCallbacks(mOfflineFetchTimeout);
        mHandler.postDelayed(mOfflineFetchRunner, FETCH_OFFLINE_DELAY);
        mHandler.postDelayed(mOfflineFetchTimeout, FETCH_OFFLINE_TIMEOUT);
    }
    
    private Runnable mOfflineFetchRunner = new Runnable() {
        @Override
        public void run() {
        	PCS_OfflineMsgRequestNormal req = new PCS_OfflineMsgRequestNormal();
        	// Sends the fetch request under uri 1460; the matching reply comes back through onData
        	// as uri 1716.
        	mDataSource.send(IProtoHelper.protoToByteBuffer(1460, req));
            
        	Log.v(TAG, "request offline msg");
        }
    };
    
    /**
     * Runs only if no parsed reply cancels it within twenty seconds, and it signals completion
     * without delivering any records.
     */
    private Runnable mOfflineFetchTimeout = new Runnable() {
        @Override
        public void run() {
            Log.v(TAG, "request offline timeout");
            handleResponse();
        }
    };
    
    @Override
    public void onData(int uri, ByteBuffer data, boolean hasHead) {
        // The byte order is set before the header skip and the unmarshall, so every multi-byte
        // field is read little-endian.
        data.order(ByteOrder.LITTLE_ENDIAN);
        if (hasHead) {
            IProtoHelper.skipHeader(data);
        }
        
        if (uri != 1716) return;
        PSC_OfflineMsgRequestNormalRes res = new PSC_OfflineMsgRequestNormalRes();
        // A malformed reply is dropped with no ack. The timeout stays pending, so completion is
        // still reported later by the timeout.
        try {
            res.unmarshall(data);
        } catch (InvalidProtocolData e) {
            e.printStackTrace();
            res = null;
        }
        if (res != null) {
            handleOfflineMsg(res);
        }
    }
    
    private void handleOfflineMsg(PSC_OfflineMsgRequestNormalRes res) {
        Log.v(TAG, "handleOfflineMsg res msg size:" + (res.m_MsgListMap == null ? 0 : res.m_MsgListMap.size()));
        // Cancelling here keeps the timeout from sending a second completion for this fetch.
        mHandler.removeCallbacks(mOfflineFetchTimeout);
        
        PCS_OfflineMsgNormalACK ack = new PCS_OfflineMsgNormalACK();
        // The ack is sent before dispatch, even when the reply holds no records.
        mDataSource.send(IProtoHelper.protoToByteBuffer(1972, ack));
        
        HashMap<Integer, ArrayList<OfflineMsgRec>> offlineMsgMap = new HashMap<Integer, ArrayList<OfflineMsgRec>>();
        if (res.m_MsgListMap != null) {
        for (OfflineMsgRecList msgList : res.m_MsgListMap.values()) {
        	for (OfflineMsgRec msg : msgList.m_MsgList) {
            	// Records whose uid matches the current user are skipped.
            	if (msg.uid == mConfig.uid())
            		continue;
        		
        		// 文本类型即分发用的 uri，日志中按无符号值打印
        		int uri = msg.m_uTextType;
        		Log.e(TAG, "handleOfflineMsg uri:" + (msg.m_uTextType & 0x00000000FFFFFFFFL));
        		
        		// Grouping example: records with text types 5, 5 and 7 become {5: [a, b], 7: [c]}.
        		// Each handler then gets one call per fetch, with its records in reply order. The
        		// order between types follows HashMap iteration and is unspecified.
        		if (!offlineMsgMap.containsKey(uri)) {
                    ArrayList<OfflineMsgRec> msgSet = new ArrayList<OfflineMsgRec>();
                    msgSet.add(msg);
                    offlineMsgMap.put(uri, msgSet);
                } else {
                    ArrayList<OfflineMsgRec> msgSet = offlineMsgMap.get(uri);
                    msgSet.add(msg);
                }
            }
        }
        }
        
        for (Map.Entry<Integer, ArrayList<OfflineMsgRec>> entry : offlineMsgMap.entrySet()) {
            int uri = entry.getKey();
            ArrayList<OfflineMsgRec> messages = entry.getValue();
            Log.d(TAG, "[offline]msg uri=" + uri + ", count=" + messages.size());
            
            // Groups whose type has no registered handler are logged and discarded.
            OfflineUriDataHandler h = mOfflineUriHandlers.get(uri);
            if (h != null) {
                h.onOfflineData(uri, messages);
            } else {
                Log.v(TAG, "onOfflineData UriDataHandler not found for uri=" + uri);
            }
        }
        // Completion is signalled only after every group has been dispatched.
        handleResponse();
    }
    
    private void handleResponse() {
        // If nothing is registered under key 0, completion goes unreported.
        OfflineUriDataHandler h = mOfflineUriHandlers.get(0);
        if (h != null) {
            h.onOfflineRes();
        }
    }
}
