/*
 * linkd answers each request on its URI plus 256. The constructor registers those reply URIs and
 * the incoming-call push, and onData decodes each packet and dispatches it by URI. The shared
 * state, mCurrent and mIncoming, is guarded by this object's monitor, while network sends and
 * listener notifications happen outside the lock. Replies to START, PING, REGET and STAT are
 * handled whatever the current call is; ringing, answer, stop and exchange packets are dropped
 * unless their ssrc matches the current call. Listener callbacks are queued on the main-thread
 * Handler in the order they are posted.
 */
package com.yy.sdk.call;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.os.SystemClock;

import com.yy.sdk.call.data.CallAcceptInfo;
import com.yy.sdk.call.data.CallAlertingInfo;
import com.yy.sdk.call.data.CallEndInfo;
import com.yy.sdk.call.data.CallExChangeInfo;
import com.yy.sdk.call.data.CallRejectInfo;
import com.yy.sdk.call.data.CallStartAVInfo;
import com.yy.sdk.call.data.CallStartUIInfo;
import com.yy.sdk.config.YYConfig;
import com.yy.sdk.proto.DataSource;
import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.UriDataHandler;
import com.yy.sdk.proto.call.PCallMsg;
import com.yy.sdk.util.ClientVerUtil;
import com.yy.sdk.util.Log;
import com.yy.sdk.util.Utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The service side of 1:1 calls: turns ICallManager requests into PCallMsg packets on linkd and
 * linkd's answers and pushes into ICallListener calls, made on the main thread. It holds one call
 * at a time; an incoming call while it has one is refused as busy and reported as missed.
 */
public class CallManager extends ICallManager.Stub implements UriDataHandler {
    private static final String TAG = "lorlator-call";
    /** The callee refuses */
    public static final int REASON_DENIED = 8704;
    /** The callee is in another call */
    public static final int REASON_BUSY = 6400;

    private final Context mContext;
    private final DataSource mLinkd;
    private final YYConfig mConfig;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Starts from the low 12 bits of the current time, so ssrcs differ across restarts; startCall
     * keeps only the low 12 bits of each increment.
     */
    private final AtomicInteger mSeq = new AtomicInteger((int) (System.currentTimeMillis() & 0xFFF));
    /**
     * volatile because it is written by setCallListener, possibly from a binder thread, and read
     * in post on the main thread.
     */
    private volatile ICallListener mListener;

    /** The call in progress, null when there is none */
    private Session mCurrent;
    /** Incoming calls by ssrc, for getIncomingCall */
    private final Map<Integer, CallStartUIInfo> mIncoming = new HashMap<Integer, CallStartUIInfo>();

    /**
     * Per-call record. ssrc identifies the call on the wire, and peerUid comes from the START
     * reply or the incoming push and is the target of STOP. beginTs and reqTs are elapsedRealtime
     * values passed on in onCallStartAV.
     */
    private static class Session {
        int ssrc;
        int peerUid;
        long beginTs;
        long reqTs;
    }

    public CallManager(Context context, DataSource linkd, YYConfig config) {
        mContext = context;
        mLinkd = linkd;
        mConfig = config;
        // Registers each request's reply URI, the request URI plus 256, so that linkd's answers
        // reach onData.
        for (int uri : PCallMsg.REQUEST_URIS) {
            mLinkd.regUriHandler(uri + 256, this);
        }
        mLinkd.regUriHandler(PCallMsg.URI_INCOMING, this);
    }

    /** Forgets the ended session's call. */
    public synchronized void reset() {
        // Only local state is dropped: the peer is not told and the listener is not called.
        mCurrent = null;
        mIncoming.clear();
    }

    private int myNetType() {
        return Utils.getMyNetworkType(mContext);
    }

    /**
     * Returns false without sending when linkd is down.
     */
    private boolean send(int uri, PCallMsg msg) {
        if (!mLinkd.isConnected()) {
            Log.w(TAG, "[CallManager] linkd not connected, drop uri " + uri);
            return false;
        }
        // Every outgoing packet is stamped with our own uid as sender, so callers never set
        // mFromUid.
        msg.mFromUid = mConfig.uid();
        return mLinkd.send(IProtoHelper.protoToByteBuffer(uri, msg));
    }

    /**
     * Also called from the synchronized getIncomingCall, which is allowed because the monitor is
     * reentrant.
     */
    private synchronized boolean isCurrent(int ssrc) {
        return mCurrent != null && mCurrent.ssrc == ssrc;
    }

    @Override
    public void setCallListener(ICallListener listener) {
        mListener = listener;
    }

    /**
     * Group calls return 0, the same value used for a failed send.
     */
    @Override
    public int startCall(boolean isGroup, String name, int callType, int initCallType) {
        if (isGroup) {
            Log.w(TAG, "[CallManager] group calls go through the group manager");
            return 0;
        }
        Session s = new Session();
        // The low 19 bits of the uid fill bits 12 to 30, the sequence fills the low 12, and the
        // final mask clears the sign bit. For example, uid 5 with sequence 0x123 gives (5 << 12) |
        // 0x123 = 0x5123 = 20771.
        s.ssrc = ((mConfig.uid() & 0x7FFFF) << 12 | (mSeq.incrementAndGet() & 0xFFF)) & 0x7FFFFFFF;
        // A zero ssrc would look like the failure result, so it becomes 1.
        if (s.ssrc == 0) {
            s.ssrc = 1;
        }
        s.beginTs = SystemClock.elapsedRealtime();
        PCallMsg msg = new PCallMsg();
        msg.mSsrc = s.ssrc;
        msg.mName = name;
        msg.mCallType = callType;
        msg.mInitCallType = initCallType;
        msg.mNetworkType = myNetType();
        msg.mUVersion = ClientVerUtil.composeClientVer(msg.mNetworkType);
        // mCurrent is set before sending, so a START reply that arrives at once already finds the
        // session.
        synchronized (this) {
            mCurrent = s;
        }
        s.reqTs = SystemClock.elapsedRealtime();
        // On a failed send the session is cleared and 0 is returned, with no listener call.
        if (!send(PCallMsg.URI_START, msg)) {
            synchronized (this) {
                mCurrent = null;
            }
            return 0;
        }
        return s.ssrc;
    }

    /**
     * Needs both a stored record and a matching current call; after a stop or reset it returns
     * false and leaves out untouched.
     */
    @Override
    public synchronized boolean getIncomingCall(CallStartUIInfo out, int callId) {
        CallStartUIInfo info = mIncoming.get(callId);
        if (info == null || !isCurrent(callId)) {
            return false;
        }
        out.copyFrom(info);
        return true;
    }

    @Override
    public void answerCall(boolean accept, int callId, int callType) {
        if (!isCurrent(callId)) {
            Log.w(TAG, "[CallManager] answerCall for a call that is gone: " + callId);
            return;
        }
        PCallMsg msg = new PCallMsg();
        msg.mSsrc = callId;
        // A refusal is sent with REASON_DENIED; the session stays current until a STOP arrives or
        // stopCall is called.
        msg.mReason = accept ? 0 : REASON_DENIED;
        msg.mCallType = callType;
        msg.mNetworkType = myNetType();
        send(PCallMsg.URI_ANSWER, msg);
    }

    @Override
    public boolean onUIStarted(int ssrcId) {
        // Only checks the ssrc; nothing is sent.
        return isCurrent(ssrcId);
    }

    /**
     * Returns false without sending for a call that is not current; otherwise it returns whether
     * linkd accepted the packet.
     */
    @Override
    public boolean onUIPing(int ssrcId) {
        if (!isCurrent(ssrcId)) {
            return false;
        }
        PCallMsg msg = new PCallMsg();
        msg.mSsrc = ssrcId;
        return send(PCallMsg.URI_PING, msg);
    }

    /**
     * Only logged; the code has no effect on state.
     */
    @Override
    public void ackCallMsg(int code) {
        Log.v(TAG, "[CallManager] app handled call message " + code);
    }

    /** Tells the peer, unless the call already ended on the peer's side. */
    @Override
    public void stopCall(int reason, int ssrcId) {
        Session s;
        // The session is cleared under the lock before sending, so a second stopCall finds
        // nothing, and a STOP for this ssrc that arrives later is dropped in onData.
        synchronized (this) {
            s = mCurrent;
            if (s == null || s.ssrc != ssrcId) {
                return;
            }
            mCurrent = null;
            mIncoming.remove(ssrcId);
        }
        PCallMsg msg = new PCallMsg();
        msg.mSsrc = ssrcId;
        // peerUid is still 0 for an outgoing call whose START reply has not arrived.
        msg.mToUid = s.peerUid;
        msg.mReason = reason;
        send(PCallMsg.URI_STOP, msg);
    }

    @Override
    public void exChangeInfo(int remoteUid, String key, String value, int ssrcId) {
        if (!isCurrent(ssrcId)) {
            return;
        }
        PCallMsg msg = new PCallMsg();
        msg.mSsrc = ssrcId;
        msg.mToUid = remoteUid;
        msg.mKey = key;
        msg.mValue = value;
        send(PCallMsg.URI_EXCHANGE, msg);
    }

    /**
     * Unlike the other requests, this one is sent without checking that ssrcId is the current
     * call.
     */
    @Override
    public void regetMsList(int sid, int ssrcId) {
        PCallMsg msg = new PCallMsg();
        msg.mSsrc = ssrcId;
        msg.mSid = sid;
        send(PCallMsg.URI_REGET, msg);
    }

    @Override
    public void onData(int uri, ByteBuffer data, boolean hasHead) {
        PCallMsg msg = new PCallMsg();
        try {
            // Packets are little-endian, and the byte order must be set before the header is
            // skipped and the fields are read.
            data.order(ByteOrder.LITTLE_ENDIAN);
            if (hasHead) {
                IProtoHelper.skipHeader(data);
            }
            msg.unmarshall(data);
        } catch (InvalidProtocolData e) {
            Log.e(TAG, "[CallManager] bad packet, uri " + uri, e);
            return;
        }
        Log.i(TAG, "[CallManager] uri " + uri + ": " + msg);
        // The branches before the isCurrent test run for any ssrc; each branch after it needs the
        // packet's ssrc to match the current call.
        if (uri == PCallMsg.URI_INCOMING) {
            handleIncoming(msg);
        } else if (uri == PCallMsg.URI_START + 256) {
            handleStartRes(msg);
        } else if (uri == PCallMsg.URI_PING + 256) {
            notifyPingRes(msg.mSsrc);
        } else if (uri == PCallMsg.URI_REGET + 256) {
            notifyRegetRes(msg);
        } else if (uri == PCallMsg.URI_STAT + 256) {
            Log.v(TAG, "[CallManager] call stat stored");
        } else if (!isCurrent(msg.mSsrc)) {
            Log.w(TAG, "[CallManager] drop uri " + uri + " for a call that is gone: " + msg.mSsrc);
        } else if (uri == PCallMsg.URI_RINGING + 256) {
            final CallAlertingInfo info = new CallAlertingInfo();
            info.mSSrcId = msg.mSsrc;
            info.mFromUid = msg.mFromUid;
            info.mPeerUVersion = msg.mUVersion;
            info.mPeerPlatform = ClientVerUtil.ENUM_MOBILE_ANDORID;
            post(new Notify() {
                public void run(ICallListener l) throws RemoteException {
                    l.onCallAlerting(info);
                }
            });
        } else if (uri == PCallMsg.URI_ANSWER + 256) {
            // Reason 0 means accepted; any other value, such as REASON_DENIED or REASON_BUSY, is
            // passed on as onCallReject. This branch leaves mCurrent as it is in both cases.
            if (msg.mReason == 0) {
                final CallAcceptInfo info = new CallAcceptInfo();
                info.mSSrcId = msg.mSsrc;
                info.mCallAcceptType = msg.mCallType;
                info.mNetworkType = msg.mNetworkType;
                post(new Notify() {
                    public void run(ICallListener l) throws RemoteException {
                        l.onCallAccept(info);
                    }
                });
            } else {
                notifyReject(msg.mSsrc, msg.mReason);
            }
        } else if (uri == PCallMsg.URI_STOP + 256) {
            // The peer ended the call, so local state is cleared before the listener hears of it.
            synchronized (this) {
                mCurrent = null;
                mIncoming.remove(msg.mSsrc);
            }
            final CallEndInfo info = new CallEndInfo();
            info.mSSrcId = msg.mSsrc;
            info.mReason = msg.mReason;
            post(new Notify() {
                public void run(ICallListener l) throws RemoteException {
                    l.onCallEnd(info);
                }
            });
        } else if (uri == PCallMsg.URI_EXCHANGE + 256) {
            final CallExChangeInfo info = new CallExChangeInfo();
            info.mSSrcId = msg.mSsrc;
            // mInfo receives the key, then the value.
            info.mInfo.add(msg.mKey);
            info.mInfo.add(msg.mValue);
            post(new Notify() {
                public void run(ICallListener l) throws RemoteException {
                    l.onCallExchange(info);
                }
            });
        }
    }

    /** linkd's answer to START: the call's media session, or why the call cannot be made. */
    private void handleStartRes(PCallMsg msg) {
        Session s;
        synchronized (this) {
            // A reply for a call that has since been stopped or replaced is ignored.
            s = mCurrent;
            if (s == null || s.ssrc != msg.mSsrc) {
                return;
            }
            // A non-zero reason clears the session and reports a reject; zero records the callee's
            // uid, which stopCall later sends to.
            if (msg.mReason != 0) {
                mCurrent = null;
            } else {
                s.peerUid = msg.mToUid;
            }
        }
        if (msg.mReason != 0) {
            notifyReject(msg.mSsrc, msg.mReason);
            return;
        }
        notifyStartAV(s, msg);
    }

    private void handleIncoming(PCallMsg msg) {
        final CallStartUIInfo ui = new CallStartUIInfo();
        ui.mUid = msg.mFromUid;
        ui.mRemoteUserName = msg.mName;
        ui.mCalltype = msg.mCallType;
        ui.mInitCalltype = msg.mInitCallType;
        ui.mSsrcid = msg.mSsrc;
        ui.mDsrcid = msg.mFromUid;
        ui.mNetworkType = msg.mNetworkType;
        ui.mSid = msg.mSid;
        ui.mIsMissed = msg.mMissed;
        Session s = null;
        boolean busy = false;
        // A push already marked missed only notifies the listener: nothing is sent and no session
        // is created.
        if (ui.mIsMissed == 0) {
            synchronized (this) {
                // With a call already in progress, the new call is answered REASON_BUSY and still
                // reported through onCallIncoming with mIsMissed forced to 1. No session and no
                // onCallStartAV follow.
                if (mCurrent != null) {
                    busy = true;
                    ui.mIsMissed = 1;
                } else {
                    s = new Session();
                    s.ssrc = msg.mSsrc;
                    s.peerUid = msg.mFromUid;
                    s.beginTs = s.reqTs = SystemClock.elapsedRealtime();
                    mCurrent = s;
                    // Kept for getIncomingCall, which the app can call once onCallIncoming has
                    // told it the ssrc.
                    mIncoming.put(msg.mSsrc, ui);
                }
            }
        }
        PCallMsg reply = new PCallMsg();
        reply.mSsrc = msg.mSsrc;
        reply.mToUid = msg.mFromUid;
        if (busy) {
            reply.mReason = REASON_BUSY;
            send(PCallMsg.URI_ANSWER, reply);
        } else if (s != null) {
            // The RINGING reply carries our client version, built from the current network type.
            reply.mUVersion = ClientVerUtil.composeClientVer(myNetType());
            send(PCallMsg.URI_RINGING, reply);
        }
        // onCallIncoming is posted before onCallStartAV, and the Handler delivers them in that
        // order.
        post(new Notify() {
            public void run(ICallListener l) throws RemoteException {
                l.onCallIncoming(ui);
            }
        });
        if (s != null) {
            notifyStartAV(s, msg);
        }
    }

    /**
     * Passes on the session's begin and request times and the reply time now, all elapsedRealtime
     * milliseconds, with the packet's media-server info. The peer platform is always set to the
     * Android value rather than read from the packet.
     */
    private void notifyStartAV(Session s, PCallMsg msg) {
        final CallStartAVInfo av = new CallStartAVInfo();
        av.mSSrcId = s.ssrc;
        av.mSid = msg.mSid;
        av.mPeerPlatform = ClientVerUtil.ENUM_MOBILE_ANDORID;
        av.mPeerUVersion = msg.mUVersion;
        av.mBeginTs = s.beginTs;
        av.mReqTs = s.reqTs;
        av.mResTs = SystemClock.elapsedRealtime();
        final com.yy.sdk.proto.call.PYYMediaServerInfo info = msg.mMsInfo;
        post(new Notify() {
            public void run(ICallListener l) throws RemoteException {
                l.onCallStartAV(av, info);
            }
        });
    }

    private void notifyReject(int ssrc, int reason) {
        final CallRejectInfo info = new CallRejectInfo();
        info.mSSrcId = ssrc;
        info.mReason = reason;
        post(new Notify() {
            public void run(ICallListener l) throws RemoteException {
                l.onCallReject(info);
            }
        });
    }

    private void notifyPingRes(final int ssrc) {
        post(new Notify() {
            public void run(ICallListener l) throws RemoteException {
                l.onCallPingRes(ssrc);
            }
        });
    }

    private void notifyRegetRes(final PCallMsg msg) {
        post(new Notify() {
            public void run(ICallListener l) throws RemoteException {
                l.onCallRegetRes(msg.mSid, msg.mMsInfo);
            }
        });
    }

    /**
     * A listener call that may throw RemoteException, so that post can run it and log a failure in
     * one place.
     */
    private interface Notify {
        void run(ICallListener l) throws RemoteException;
    }

    /**
     * The listener is read when the Runnable runs, not when it is posted, so a listener set in
     * between still gets the event; with no listener set, the event is logged and lost.
     */
    private void post(final Notify n) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                ICallListener l = mListener;
                if (l == null) {
                    Log.w(TAG, "[CallManager] no call listener");
                    return;
                }
                try {
                    n.run(l);
                } catch (RemoteException e) {
                    Log.e(TAG, "[CallManager] listener failed", e);
                }
            }
        });
    }
}
