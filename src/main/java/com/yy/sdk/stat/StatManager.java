/*
 * Turns an ended call's CallStat into a PCallMsg stat message and sends it through the linkd
 * DataSource. A call's start is only logged.
 */
package com.yy.sdk.stat;

import android.os.Parcel;

import com.yy.sdk.proto.DataSource;
import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.call.PCallMsg;
import com.yy.sdk.util.Log;

/**
 * The service side of call statistics: an ended call's CallStat goes to linkd's stat store as
 * its parcel bytes (PCallMsg STAT).
 */
public class StatManager extends IStatManager.Stub {
    private static final String TAG = "lorlator-stat";

    private final DataSource mLinkd;

    public StatManager(DataSource linkd) {
        mLinkd = linkd;
    }

    @Override
    public void logCallStart(CallStat stat) {
        Log.i(TAG, "[StatManager] call start: sid=" + stat.sid + ", caller=" + stat.isCaller);
    }

    @Override
    public void sendCallStat(CallStat stat) {
        // The parcel serves only as the byte buffer for the stat. The finally block recycles it
        // whether the send succeeds, fails or throws.
        Parcel p = Parcel.obtain();
        try {
            stat.writeToParcel(p, 0);
            PCallMsg msg = new PCallMsg();
            msg.mSid = stat.sid;
            msg.mFromUid = stat.uid;
            msg.mReason = stat.stopCallReason;
            msg.mData = p.marshall();
            // isConnected is checked first, so send is skipped while disconnected. A false from
            // send logs the same warning, and the stat is dropped, not queued.
            if (!mLinkd.isConnected() || !mLinkd.send(IProtoHelper.protoToByteBuffer(PCallMsg.URI_STAT, msg))) {
                Log.w(TAG, "[StatManager] call stat not sent, linkd not connected");
            }
        } finally {
            p.recycle();
        }
    }
}
