/*
 * Runs one one-to-one audio or video call at a time. It starts outgoing calls through CallLet,
 * takes signalling callbacks (alerting, accept, reject, end, start-AV, exchange, idle, incoming)
 * from the listener installed by setEventListener, and drives the media engine through
 * MediaSdkManager. It passes each result to the CallListeners held on the current InternalCall.
 * mInternalCall is the shared state: most handlers drop a message whose id differs from its call
 * id or that arrives once it is TERMINATED. A call is created by call, handleIncomingCall or
 * getIncomingCall, which prepare and bind media. onMSSDKBound then starts stats, a one-second
 * alive ping, a Wi-Fi lock and any deferred start-AV info. stopCall tears all of this down and
 * sends the call statistics.
 */
package com.yy.sdk.call;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.os.SystemClock;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.yy.sdk.SDKCache;
import com.yy.sdk.YYMobileSDK;
import com.yy.sdk.call.data.CallAcceptInfo;
import com.yy.sdk.call.data.CallAlertingInfo;
import com.yy.sdk.call.data.CallDetails.CallEndCause;
import com.yy.sdk.call.data.CallDirection;
import com.yy.sdk.call.data.CallEndInfo;
import com.yy.sdk.call.data.CallExChangeInfo;
import com.yy.sdk.call.data.CallRejectInfo;
import com.yy.sdk.call.data.CallStartAVInfo;
import com.yy.sdk.call.data.CallStartUIInfo;
import com.yy.sdk.call.data.CallState;
import com.yy.sdk.call.data.CallType;
import com.yy.sdk.linkd.ILinkd;
import com.yy.sdk.linkd.LinkdManager;
import com.yy.sdk.outlet.Call;
import com.yy.sdk.outlet.CallLet;
import com.yy.sdk.outlet.CallListener;
import com.yy.sdk.outlet.HangupReason;
import com.yy.sdk.outlet.YYGlobals;
import com.yy.sdk.proto.call.PYYMediaServerInfo;
import com.yy.sdk.stat.CallStat;
import com.yy.sdk.util.ClientVerUtil;
import com.yy.sdk.util.LogUI;
import com.yy.sdk.util.NetworkReceiver;
import com.yy.sdk.util.NetworkStatUtils;
import com.yy.sdk.util.Utils;
import com.lorlator.mobile.mediasdk.YYMedia;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Acts as the InternalCall operations target (answer, hangup, video and info requests) and as
 * listener for media status, network state and speaker changes. The one instance comes from
 * instance().
 */
public class CallController implements InternalCall.InternalCallListener, MediaSdkManager.OnMediaSDKStatusListener, NetworkReceiver.NetworkStateListener, YYMedia.OnSpeakerChangeListener, YYMedia.LocalSpeakChangeListener {
    /**
     * Delay in milliseconds between runs of mCallAliveTask; the first run is also posted with this
     * delay.
     */
    private static final int CALL_ALIVE_INTERVAL = 1000;
    /**
     * Private event codes; they are only passed to notifyCallListener, whose switch turns each one
     * into a single CallListener method. Code 11 goes to the three-argument overload instead.
     */
    private static final int CALL_EVENT_ACCEPT = 3;
    private static final int CALL_EVENT_ALERTING = 1;
    private static final int CALL_EVENT_END = 6;
    private static final int CALL_EVENT_ESTABLISHED = 4;
    private static final int CALL_EVENT_EXCHANGEINFO = 11;
    private static final int CALL_EVENT_FIRST_VIDEO_FRAME = 10;
    private static final int CALL_EVENT_MEDIASDK_BOUND = 12;
    private static final int CALL_EVENT_RECONNECTING = 5;
    private static final int CALL_EVENT_REJECT = 2;
    private static final int CALL_EVENT_REMOTE_END = 7;
    private static final int CALL_EVENT_REQUEST_CLOSEVIDEO = 9;
    private static final int CALL_EVENT_REQUEST_OPENVIDEO = 8;
    private static final int CALL_EVENT_VIDEO_DISCONNECTED = 17;
    private static final int CALL_EVENT_VIDEO_LOW_QUALITY = 13;
    private static final int CALL_EVENT_VIDEO_NORMAL_QUALITY = 14;
    private static final int CALL_EVENT_VIDEO_RECONNECTED = 16;
    private static final int CALL_EVENT_VIDEO_RECONNECTING = 15;
    /**
     * The alive task ends the call once the counter goes past this value. Every signalling
     * callback for the current id resets the counter to 0, so with one tick per second the call
     * ends on the ninth tick with no message: 9 > 8, about 9 s.
     */
    private static final int CALL_PING_LIMIT = 8;
    /**
     * Reserved keys for CallLet.exChangeInfo. handleExchange on the receiving side handles these
     * three itself and passes any other key to listeners as generic exchange info.
     */
    private static final String EXCHANGE_NETWORK_TYPE = "exchangeNetworkType";
    private static final String REQUEST_VIDEO_START = "startVideoCall";
    private static final String REQUEST_VIDEO_STOP = "stopVideoCall";
    private static final String TAG = "lorlator-call";
    private static CallController sInstance = null;
    /**
     * Ticks of the alive task since the last message from CallLet for this call. It is atomic
     * because resetCallPingCount runs from signalling callbacks while the task increments it on
     * the main looper.
     */
    private AtomicInteger mCallPingCount = new AtomicInteger();
    /**
     * Runs on mUIHandler and reposts itself every CALL_ALIVE_INTERVAL while the call keeps a
     * positive id and pings succeed. When the id is not positive it neither pings nor reposts, so
     * the loop stops by itself; stopCallAlive also removes a pending run.
     */
    private Runnable mCallAliveTask = new Runnable() {
        @Override
        public void run() {
            LogUI.v(CallController.TAG, "ping CallAlive");
            if (CallController.this.mInternalCall != null && CallController.this.mInternalCall.getCallId() > 0) {
                int count = CallController.this.mCallPingCount.incrementAndGet();
                // Counter past the limit. The state is set to TERMINATED before stopCall so that
                // later callbacks for this id are dropped by the TERMINATED checks. The stat
                // reason 4864 maps to FAILURE and "No response from remote" in the mapping
                // methods, and 9728 is the reason passed on to CallLet.stopCall.
                if (count > CALL_PING_LIMIT) {
                    LogUI.v(CallController.TAG, "mCallPingCount exceed CALL_PING_LIMIT: " + CallController.this.mInternalCall.getCallId());
                    CallController.this.mInternalCall.mCallDetails.mCallEndCause = CallEndCause.FAILURE;
                    CallController.this.mInternalCall.setState(CallState.TERMINATED);
                    CallController.this.mStatSdkManager.callStat().stopCallReason = 4864;
                    CallController.this.stopCall(CallController.this.mInternalCall.getCallId(), 9728);
                    CallController.this.notifyCallListener(CALL_EVENT_END);
                } else if (count > 2) {
                    CallController.this.setEventListener();
                    // A failed ping ends the call at once, with local stat reason 256 and remote
                    // reason 9984, and does not repost the task.
                    if (!CallLet.onUIPing(CallController.this.mInternalCall.getCallId())) {
                        CallController.this.mInternalCall.mCallDetails.mCallEndCause = CallEndCause.FAILURE;
                        CallController.this.mInternalCall.setState(CallState.TERMINATED);
                        CallController.this.mStatSdkManager.callStat().stopCallReason = 256;
                        CallController.this.stopCall(CallController.this.mInternalCall.getCallId(), 9984);
                        CallController.this.notifyCallListener(CALL_EVENT_END);
                        return;
                    }
                    CallController.this.mUIHandler.postDelayed(CallController.this.mCallAliveTask, CALL_ALIVE_INTERVAL);
                } else if (CallLet.onUIPing(CallController.this.mInternalCall.getCallId())) {
                    CallController.this.mUIHandler.postDelayed(CallController.this.mCallAliveTask, CALL_ALIVE_INTERVAL);
                } else {
                    CallController.this.mInternalCall.mCallDetails.mCallEndCause = CallEndCause.FAILURE;
                    CallController.this.mInternalCall.setState(CallState.TERMINATED);
                    CallController.this.mStatSdkManager.callStat().stopCallReason = 256;
                    CallController.this.stopCall(CallController.this.mInternalCall.getCallId(), 9984);
                    CallController.this.notifyCallListener(CALL_EVENT_END);
                }
            }
        }
    };
    private Context mContext;
    private InternalCall mInternalCall;
    private MediaSdkManager mMediaSdkManager;
    /**
     * A system phone call that rings or goes off-hook ends any live app call. Local reason 768
     * maps to BUSY and "End for local has a system call", and remote reason 6144 is sent to the
     * peer. UNKNOWN and TERMINATED count as no live call, so then only the log line runs.
     */
    private PhoneStateListener mPhoneCallStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
                case TelephonyManager.CALL_STATE_RINGING:
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    if (!(CallController.this.mInternalCall.getState() == CallState.UNKNOWN || CallController.this.mInternalCall.getState() == CallState.TERMINATED)) {
                        int localReason = 768;
                        int remoteReason = 6144;
                        CallController.this.mStatSdkManager.callStat().stopCallReason = localReason;
                        CallController.this.stopCallandNotifyOut(localReason, remoteReason);
                    }
                    LogUI.w(CallController.TAG, "#drop yycall session as a phone call comes.");
                    break;
            }
            super.onCallStateChanged(state, incomingNumber);
        }
    };
    private int mPeerPlatform = 0;
    private int mPeerUVersion = 0;
    private StatSdkManager mStatSdkManager;
    private TelephonyManager mTelephonyManager;
    /**
     * Main-looper handler shared with MediaSdkManager; the alive task always runs on it.
     */
    private Handler mUIHandler = new Handler(Looper.getMainLooper());
    private WifiManager.WifiLock mWifiLock;

    /**
     * Lazy, synchronized singleton. Only the Context from the first call is kept, and later
     * arguments are ignored.
     */
    public static synchronized CallController instance(Context context) {
        if (sInstance == null) {
            sInstance = new CallController(context);
        }
        return sInstance;
    }

    private CallController(Context context) {
        this.mContext = context;
        this.mMediaSdkManager = new MediaSdkManager(this.mContext, this.mUIHandler, this);
        this.mStatSdkManager = new StatSdkManager(this.mContext);
        // mInternalCall is never null after construction: it starts as a TERMINATED call with id
        // -1. Handlers drop messages for a TERMINATED call, and stopCall ignores negative ids, so
        // nothing acts on it until a real call replaces it.
        this.mInternalCall = new InternalCall(-1, -1, "", CallType.AUDIO_ONLY, CallType.AUDIO_ONLY, CallDirection.OUTGOING, this, this.mMediaSdkManager, this.mMediaSdkManager);
        this.mInternalCall.setState(CallState.TERMINATED);
        this.mTelephonyManager = (TelephonyManager) this.mContext.getSystemService(Context.TELEPHONY_SERVICE);
        // The phone-state listener is registered here, for the lifetime of the singleton.
        this.mTelephonyManager.listen(this.mPhoneCallStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    /**
     * Installs the CallLet callback object. Each callback resets the ping counter for its id, runs
     * the matching handler, then acks with a fixed per-message code, so the ack follows the
     * handling. onCallRegetRes does not reset the counter, and onCallIncoming sends no ack. If
     * registration throws, the method returns before adding the network listener.
     */
    public void setEventListener() {
        try {
            CallLet.setCallListener(new ICallListener() {
                @Override
                public IBinder asBinder() {
                    return null;
                }

                @Override
                public void onCallAlerting(CallAlertingInfo info) throws RemoteException {
                    CallController.this.resetCallPingCount(info.mSSrcId);
                    CallController.this.handleAlerting(info);
                    CallLet.ackCallMsg(2);
                }

                @Override
                public void onCallReject(CallRejectInfo info) throws RemoteException {
                    CallController.this.resetCallPingCount(info.mSSrcId);
                    CallController.this.handleReject(info);
                    CallLet.ackCallMsg(4);
                }

                @Override
                public void onCallAccept(CallAcceptInfo info) throws RemoteException {
                    CallController.this.resetCallPingCount(info.mSSrcId);
                    CallController.this.handleAccept(info);
                    CallLet.ackCallMsg(3);
                }

                @Override
                public void onCallEnd(CallEndInfo info) throws RemoteException {
                    CallController.this.resetCallPingCount(info.mSSrcId);
                    CallController.this.handleEnd(info);
                    CallLet.ackCallMsg(6);
                }

                @Override
                public void onCallStartAV(CallStartAVInfo av, PYYMediaServerInfo info) throws RemoteException {
                    CallController.this.resetCallPingCount(av.mSSrcId);
                    CallController.this.handleStartAV(av, info);
                    CallLet.ackCallMsg(5);
                }

                @Override
                public void onCallIdle(int ssrcid, boolean uiTimeout) throws RemoteException {
                    CallController.this.resetCallPingCount(ssrcid);
                    CallController.this.handleCallIdle(ssrcid, uiTimeout);
                    CallLet.ackCallMsg(7);
                }

                @Override
                public void onCallExchange(CallExChangeInfo info) throws RemoteException {
                    CallController.this.resetCallPingCount(info.mSSrcId);
                    CallController.this.handleExchange(info);
                    CallLet.ackCallMsg(8);
                }

                @Override
                public void onCallRegetRes(int sid, PYYMediaServerInfo info) throws RemoteException {
                    CallController.this.handleRegetMSRes(sid, info);
                    CallLet.ackCallMsg(9);
                }

                @Override
                public void onCallIncoming(CallStartUIInfo info) throws RemoteException {
                    CallController.this.resetCallPingCount(info.mSsrcid);
                    CallController.this.handleIncomingCall(info);
                }

                @Override
                public void onCallPingRes(int ssrcId) throws RemoteException {
                    CallController.this.resetCallPingCount(ssrcId);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        NetworkReceiver.addNetworkStateListener(this);
    }

    /**
     * Calls the listener method chosen by event on every CallListener of the current call, in
     * order, while holding the list's lock. Listener code therefore runs synchronously on the
     * caller's thread, and an event with no case is dropped after the log line.
     */
    private void notifyCallListener(int event) {
        if (this.mInternalCall.mCallListeners == null) {
            LogUI.e(TAG, "notifyCallListener return for CallListener null, event:" + event);
            return;
        }
        synchronized (this.mInternalCall.mCallListeners) {
            LogUI.v(TAG, "notifyCallListener event:" + event);
            for (CallListener one : this.mInternalCall.mCallListeners) {
                switch (event) {
                    case CALL_EVENT_ALERTING:
                        one.onCallAlerting(this.mInternalCall);
                        break;
                    case CALL_EVENT_REJECT:
                        LogUI.v(TAG, "notifyCallListener rejectinfo:" + this.mInternalCall.getDetails().toString());
                        one.onCallReject(this.mInternalCall);
                        break;
                    case CALL_EVENT_ACCEPT:
                        one.onCallAccept(this.mInternalCall);
                        break;
                    case CALL_EVENT_ESTABLISHED:
                        one.onCallEstablished(this.mInternalCall);
                        break;
                    case CALL_EVENT_RECONNECTING:
                        one.onCallReconnecting(this.mInternalCall);
                        break;
                    case CALL_EVENT_END:
                        LogUI.v(TAG, "notifyCallListener endinfo:" + this.mInternalCall.getDetails().toString());
                        one.onCallEnd(this.mInternalCall);
                        break;
                    case CALL_EVENT_REMOTE_END:
                        one.onCallRemoteEnd(this.mInternalCall);
                        break;
                    case CALL_EVENT_REQUEST_OPENVIDEO:
                        one.onVideoRemoteReqOpen(this.mInternalCall);
                        break;
                    case CALL_EVENT_REQUEST_CLOSEVIDEO:
                        one.onVideoRemoteReqClose(this.mInternalCall);
                        break;
                    case CALL_EVENT_FIRST_VIDEO_FRAME:
                        one.onVideoFirstFrameArrived(this.mInternalCall);
                        break;
                    case CALL_EVENT_MEDIASDK_BOUND:
                        one.onMSSDKBound();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Same locking and iteration as the one-argument form, but only CALL_EVENT_EXCHANGEINFO is
     * dispatched, carrying the peer's key and value.
     */
    private void notifyCallListener(int event, String key, String value) {
        if (this.mInternalCall.mCallListeners == null) {
            LogUI.e(TAG, "notifyCallListener return for CallListener null, event:" + event);
            return;
        }
        synchronized (this.mInternalCall.mCallListeners) {
            LogUI.v(TAG, "notifyCallListener event:" + event);
            for (CallListener one : this.mInternalCall.mCallListeners) {
                switch (event) {
                    case CALL_EVENT_EXCHANGEINFO:
                        one.onCallExchangeInfo(key, value);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Applies only to the current, non-TERMINATED call. It records the peer's version and platform
     * and switches media features by the peer protocol version. It then moves the call to
     * ALERTING, turns on peer alive checks, records the alert delay and notifies listeners.
     */
    private void handleAlerting(CallAlertingInfo info) {
        LogUI.v(TAG, "handleAlerting");
        if (this.mInternalCall.getCallId() != info.mSSrcId) {
            LogUI.e(TAG, "handleAlerting return in SSrcId = " + info.mSSrcId + ", internalCall ssrcId = " + this.mInternalCall.getCallId());
        } else if (this.mInternalCall.getState() == CallState.TERMINATED) {
            LogUI.e(TAG, "handleAlerting return for state is Terminated");
        } else {
            this.mPeerUVersion = info.mPeerUVersion;
            this.mPeerPlatform = info.mPeerPlatform;
            LogUI.v(TAG, "mPeerUVersion = " + this.mPeerUVersion + ", mPeerPlatform = " + this.mPeerPlatform);
            int peerProto = ClientVerUtil.getProtoVer(this.mPeerUVersion);
            LogUI.i("mark", "## CallController,handleAlerting, peer version=" + peerProto);
            // The feature ladder for an outgoing call. For example, peerProto 3 turns on audio P2P
            // and audio RS but turns multi-frame off; a video call also gets modified video P2P
            // off, since that needs 4. Version 5 or more enables everything.
            if (peerProto >= 2) {
                this.mMediaSdkManager.enableAudioP2p();
            }
            if (peerProto >= 3) {
                this.mMediaSdkManager.enableAudioRS(true);
            } else {
                this.mMediaSdkManager.enableAudioRS(false);
            }
            if (peerProto >= 5) {
                this.mMediaSdkManager.enableMultiFrame(true);
            } else {
                this.mMediaSdkManager.enableMultiFrame(false);
            }
            if (this.mInternalCall.getCallType() == CallType.AUDIO_VIDEO) {
                if (peerProto >= 4) {
                    this.mMediaSdkManager.enableVideoP2pModified(true);
                } else {
                    this.mMediaSdkManager.enableVideoP2pModified(false);
                }
            }
            this.mInternalCall.setRemoteUid(info.mFromUid);
            this.mInternalCall.setState(CallState.ALERTING);
            this.mMediaSdkManager.enablePeerAliveCheck();
            // Milliseconds since the stat start time, cast to int.
            this.mStatSdkManager.callStat().callRecvAlertTime = (int) (SystemClock.elapsedRealtime() - this.mStatSdkManager.mCallStartTime);
            notifyCallListener(CALL_EVENT_ALERTING);
        }
    }

    /**
     * Ends the current call on a peer reject. The reject reason becomes the end cause, fail code
     * and description, and the state is TERMINATED before stopCall, so the end is recorded only
     * once. The remote reason 5632 goes to CallLet, and listeners get onCallReject after teardown.
     */
    private void handleReject(CallRejectInfo rejectInfo) {
        LogUI.v(TAG, "handleReject reason:" + rejectInfo.mReason);
        if (this.mInternalCall.getCallId() != rejectInfo.mSSrcId) {
            LogUI.e(TAG, "handleReject return in SSrcId = " + rejectInfo.mSSrcId + ", internalCall ssrcId = " + this.mInternalCall.getCallId());
        } else if (this.mInternalCall.getState() == CallState.TERMINATED) {
            LogUI.e(TAG, "handleReject return for state is Terminated");
        } else {
            CallEndCause endCause = getCallEndCause(rejectInfo.mReason);
            this.mInternalCall.mCallDetails.mCallEndCause = endCause;
            this.mInternalCall.mCallDetails.mCallFail.mFailCode = rejectInfo.mReason;
            this.mInternalCall.mCallDetails.mCallFail.mFailDesc = getCallFailDesc(rejectInfo.mReason);
            this.mInternalCall.setState(CallState.TERMINATED);
            this.mStatSdkManager.callStat().stopCallReason = rejectInfo.mReason;
            this.mStatSdkManager.callStat().callStartCallResTime = (int) (SystemClock.elapsedRealtime() - this.mStatSdkManager.mCallStartTime);
            stopCall(rejectInfo.mSSrcId, 5632);
            notifyCallListener(CALL_EVENT_REJECT);
        }
    }

    /**
     * The accept only takes effect when the media engine exists and, for a call started as
     * AUDIO_VIDEO, the video engine too. Otherwise it only logs and the state stays as it was.
     */
    private void handleAccept(CallAcceptInfo info) {
        LogUI.v(TAG, "handleAccept");
        if (this.mInternalCall.getCallId() != info.mSSrcId) {
            LogUI.e(TAG, "handleAccept return in SSrcId = " + info.mSSrcId + ", internalCall ssrcId = " + this.mInternalCall.getCallId());
        } else if (this.mInternalCall.getState() == CallState.TERMINATED) {
            LogUI.e(TAG, "handleAccept return for state is Terminated");
        } else if (this.mMediaSdkManager.getYYMedia() == null) {
            LogUI.e(TAG, "handleAccept return for yymeida = null");
        } else if (this.mMediaSdkManager.getYYVideo() != null || this.mInternalCall.getCallType() != CallType.AUDIO_VIDEO) {
            CallType acceptType;
            // The peer can downgrade the call. With mCallAcceptType 2 the call stays AUDIO_VIDEO;
            // with any other value, for example 0, an AUDIO_VIDEO call becomes AUDIO_ONLY before
            // the audio and video parameters are configured.
            if (info.mCallAcceptType == 2) {
                acceptType = CallType.AUDIO_VIDEO;
            } else {
                acceptType = CallType.AUDIO_ONLY;
            }
            if (acceptType != this.mInternalCall.getCallType()) {
                this.mInternalCall.setCallType(acceptType);
            }
            this.mMediaSdkManager.setPeerInfo(info.mNetworkType, info.mRemoteW, info.mRemoteH);
            this.mMediaSdkManager.configAudioParams();
            // Keeps the engine's outgoing audio mute in line with the recorder mute state before
            // media resumes.
            if (this.mMediaSdkManager.isRecorderMuted()) {
                this.mMediaSdkManager.getYYMedia().muteMe(true);
            } else {
                this.mMediaSdkManager.getYYMedia().muteMe(false);
            }
            this.mMediaSdkManager.getYYMedia().resumeMedia();
            this.mMediaSdkManager.configVideoParams();
            this.mMediaSdkManager.setPeerNetworkType(info.mNetworkType);
            this.mMediaSdkManager.enablePeerAliveCheck();
            this.mStatSdkManager.callStat().callStartCallResTime = (int) (SystemClock.elapsedRealtime() - this.mStatSdkManager.mCallStartTime);
            this.mStatSdkManager.callStat().peerNetType = (short) info.mNetworkType;
            // The call goes to CONNECTING and listeners hear about the accept. If the media link
            // to the peer is already up, it goes straight to ESTABLISHED. Otherwise
            // onMSSDKStatusChange promotes it when MS_PEER_CONNECTED arrives.
            this.mInternalCall.setState(CallState.CONNECTING);
            notifyCallListener(CALL_EVENT_ACCEPT);
            if (this.mMediaSdkManager.getMSState() == MediaSdkManager.MS_PEER_CONNECTED) {
                this.mInternalCall.setState(CallState.ESTABLISHED);
                notifyCallListener(CALL_EVENT_ESTABLISHED);
            }
        } else {
            LogUI.e(TAG, "handleAccept return for yyvideo == null");
        }
    }

    /**
     * Handles an end sent by the peer, with the same bookkeeping as handleReject.
     */
    private void handleEnd(CallEndInfo endInfo) {
        LogUI.v(TAG, "handleEnd");
        if (this.mInternalCall.getCallId() != endInfo.mSSrcId) {
            LogUI.e(TAG, "handleEnd return in SSrcId = " + endInfo.mSSrcId + ", internalCall ssrcId = " + this.mInternalCall.getCallId());
        } else if (this.mInternalCall.getState() == CallState.TERMINATED) {
            LogUI.e(TAG, "handleEnd return for CallState = TERMINATED");
        } else {
            CallEndCause endCause = getCallEndCause(endInfo.mReason);
            this.mInternalCall.mCallDetails.mCallEndCause = endCause;
            this.mInternalCall.mCallDetails.mCallFail.mFailCode = endInfo.mReason;
            this.mInternalCall.mCallDetails.mCallFail.mFailDesc = getCallFailDesc(endInfo.mReason);
            this.mInternalCall.setState(CallState.TERMINATED);
            this.mStatSdkManager.callStat().stopCallReason = endInfo.mReason;
            stopCall(endInfo.mSSrcId, 5632);
            // The reason picks the event. For example, 4096 is below 5376 and gives CALL_EVENT_END
            // (onCallEnd), while 5632 gives CALL_EVENT_REMOTE_END (onCallRemoteEnd).
            if (endInfo.mReason < 5376) {
                notifyCallListener(CALL_EVENT_END);
            } else {
                notifyCallListener(CALL_EVENT_REMOTE_END);
            }
        }
    }

    /**
     * Media server info can arrive before the media SDK is bound. In that case it is stored on the
     * InternalCall, and onMSSDKBound replays it through doHandleStartAV once binding succeeds.
     */
    private void handleStartAV(CallStartAVInfo avInfo, PYYMediaServerInfo info) {
        LogUI.v(TAG, "handleStartAV");
        if (this.mInternalCall == null) {
            LogUI.e(TAG, "handleStartAV return for mInternalCall == null");
        } else if (this.mInternalCall.getCallId() != avInfo.mSSrcId) {
            LogUI.e(TAG, "handleStartAV return for SSrcId = " + avInfo.mSSrcId + ", internalCall ssrcId = " + this.mInternalCall.getCallId());
        } else if (this.mInternalCall.getState() == CallState.TERMINATED) {
            LogUI.e(TAG, "handleStartAV return for state is Terminated");
        } else if (this.mMediaSdkManager.hasMediaSDKBounded()) {
            doHandleStartAV(avInfo, info);
        } else {
            this.mInternalCall.setMediaSdkInfo(avInfo, info);
        }
    }

    /**
     * Starts media on the server list. An outgoing call logs its call start here, now that the sid
     * is known; an incoming one logged it in initIncoming. If startMSSDK fails, the call ends with
     * local reason 1024 (FAILURE, "Media connection was broken") and remote reason 11264.
     */
    private void doHandleStartAV(CallStartAVInfo avInfo, PYYMediaServerInfo info) {
        this.mInternalCall.setSid(avInfo.mSid);
        if (this.mInternalCall.getDirection() == CallDirection.OUTGOING && this.mStatSdkManager.callStat() != null) {
            try {
                this.mStatSdkManager.callStat().sid = this.mInternalCall.getSid();
                this.mStatSdkManager.logCallStart();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        if (this.mMediaSdkManager.startMSSDK(avInfo.mSid, info, this.mInternalCall.getCallType())) {
            this.mPeerPlatform = avInfo.mPeerPlatform;
            this.mPeerUVersion = avInfo.mPeerUVersion;
            LogUI.v(TAG, "mPeerUVersion = " + this.mPeerUVersion + ", mPeerPlatform = " + this.mPeerPlatform);
            int peerProto = ClientVerUtil.getProtoVer(this.mPeerUVersion);
            // The feature ladder is applied here only for an incoming call.
            if (!this.mMediaSdkManager.isOutgoing()) {
                LogUI.i("mark", "## CallController, handleStartAV, peer version=" + peerProto);
                if (peerProto >= 2) {
                    this.mMediaSdkManager.enableAudioP2p();
                }
                if (peerProto >= 3) {
                    this.mMediaSdkManager.enableAudioRS(true);
                } else {
                    this.mMediaSdkManager.enableAudioRS(false);
                }
                if (peerProto >= 5) {
                    this.mMediaSdkManager.enableMultiFrame(true);
                } else {
                    this.mMediaSdkManager.enableMultiFrame(false);
                }
                if (this.mInternalCall.getCallType() == CallType.AUDIO_VIDEO) {
                    if (peerProto >= 4) {
                        this.mMediaSdkManager.enableVideoP2pModified(true);
                    } else {
                        this.mMediaSdkManager.enableVideoP2pModified(false);
                    }
                }
            }
            // The peer's begin timestamp becomes the base for later stat timings, including the
            // SystemClock-based ones in other handlers.
            this.mStatSdkManager.mCallStartTime = avInfo.mBeginTs;
            this.mStatSdkManager.callStat().sid = avInfo.mSid;
            if (this.mStatSdkManager.callStat().isCaller) {
                // Example: mBeginTs 1000, mReqTs 1200 and mResTs 1500 give a callStartReqTime of
                // 200 and a callReqChannTime of 500 for the caller. The callee instead records
                // callJoinChannTime of 500.
                this.mStatSdkManager.callStat().callStartReqTime = (int) (avInfo.mReqTs - this.mStatSdkManager.mCallStartTime);
                this.mStatSdkManager.callStat().callReqChannTime = (int) (avInfo.mResTs - this.mStatSdkManager.mCallStartTime);
            } else {
                this.mStatSdkManager.callStat().callJoinChannTime = (int) (avInfo.mResTs - this.mStatSdkManager.mCallStartTime);
            }
            // Speaking-state callbacks are wired only after media starts, so onSpeakerChange and
            // onLocalSpeakChange fire only for a started call.
            this.mMediaSdkManager.addSpeakerChangeListener(this);
            this.mMediaSdkManager.setLocalSpeakChangeListener(this);
            return;
        }
        int localReason = 1024;
        int remoteReason = 11264;
        CallEndCause endCause = getCallEndCause(localReason);
        this.mInternalCall.mCallDetails.mCallEndCause = endCause;
        this.mInternalCall.mCallDetails.mCallFail.mFailCode = localReason;
        this.mInternalCall.mCallDetails.mCallFail.mFailDesc = getCallFailDesc(localReason);
        this.mInternalCall.setState(CallState.TERMINATED);
        this.mStatSdkManager.callStat().stopCallReason = localReason;
        stopCall(this.mInternalCall.getCallId(), remoteReason);
        notifyCallListener(CALL_EVENT_END);
    }

    /**
     * Asks the peer to start video. This needs the current call id and a call type other than
     * AUDIO_ONLY. It returns true as soon as the request is handed to CallLet, not when the peer
     * agrees, and the peer's handleExchange turns it into onVideoRemoteReqOpen.
     */
    public boolean requestVideoStart(int ssrcId) {
        if (this.mInternalCall != null && ssrcId == this.mInternalCall.getCallId()) {
            if (this.mInternalCall.getCallType() == CallType.AUDIO_ONLY) {
                LogUI.v(TAG, "requestVideoStart but calltype not support");
            } else {
                this.mMediaSdkManager.getYYVideo().checkConnect();
                CallLet.exChangeInfo(this.mInternalCall.getRemoteUid(), REQUEST_VIDEO_START, "", ssrcId);
                return true;
            }
        } else {
            LogUI.v(TAG, "requestVideoStart but ssrcId(" + ssrcId + ") != mSsrcId(" + (this.mInternalCall == null ? -1 : this.mInternalCall.getCallId()) + ")");
        }
        return false;
    }

    /**
     * Counterpart of requestVideoStart, with the same checks but no video connection check. The
     * peer sees onVideoRemoteReqClose.
     */
    public boolean requestVideoStop(int ssrcId) {
        if (this.mInternalCall != null && ssrcId == this.mInternalCall.getCallId()) {
            if (this.mInternalCall.getCallType() == CallType.AUDIO_ONLY) {
                LogUI.v(TAG, "requestVideoStop but calltype not support");
            } else {
                CallLet.exChangeInfo(this.mInternalCall.getRemoteUid(), REQUEST_VIDEO_STOP, "", ssrcId);
                return true;
            }
        } else {
            LogUI.v(TAG, "requestVideoStop but ssrcId(" + ssrcId + ") != mSsrcId(" + (this.mInternalCall == null ? -1 : this.mInternalCall.getCallId()) + ")");
        }
        return false;
    }

    /**
     * Sends the local network type as a decimal string, for example 3 becomes "3", which the
     * peer's handleExchange parses back with Integer.valueOf.
     */
    private boolean exchangeNetworkType(int ssrcId, int netType) {
        if (this.mInternalCall == null || ssrcId != this.mInternalCall.getCallId()) {
            LogUI.v(TAG, "exchangeNetworkType but ssrcId(" + ssrcId + ") != mSsrcId(" + (this.mInternalCall == null ? -1 : this.mInternalCall.getCallId()) + ")");
            return false;
        }
        LogUI.i(TAG, "exchangeNetworkType: " + netType);
        CallLet.exChangeInfo(this.mInternalCall.getRemoteUid(), EXCHANGE_NETWORK_TYPE, netType + "", ssrcId);
        return true;
    }

    /**
     * The payload list holds the action at index 0 and the value at index 1. Only the network-type
     * action needs a running media service; it updates both network types, reconfigures video, and
     * restarts peer alive checks if the call is ESTABLISHED.
     */
    private void handleExchange(CallExChangeInfo info) {
        if (this.mInternalCall == null || info.mSSrcId != this.mInternalCall.getCallId()) {
            int currentSsrcId = this.mInternalCall == null ? -1 : this.mInternalCall.getCallId();
            LogUI.v(TAG, "handleExchange but ssrcId(" + info.mSSrcId + ") != mSsrcId(" + currentSsrcId + ")");
            return;
        }
        String action = info.mInfo.get(0);
        String value = info.mInfo.get(1);
        if (EXCHANGE_NETWORK_TYPE.equals(action)) {
            if (!(this.mMediaSdkManager.getYYMedia() == null || !this.mMediaSdkManager.getYYMedia().IsServiceOK())) {
                int myType = Utils.getMyNetworkType(this.mContext);
                int hisType = Integer.valueOf(info.mInfo.get(1)).intValue();
                LogUI.i(TAG, "updatePeersNetworkType: " + myType + ", " + hisType);
                this.mMediaSdkManager.getYYMedia().updatePeersNetworkType(myType, hisType);
                this.mMediaSdkManager.configVideoParams();
                if (this.mInternalCall != null && this.mInternalCall.getState() == CallState.ESTABLISHED) {
                    this.mMediaSdkManager.enablePeerAliveCheck();
                }
            }
        } else if (REQUEST_VIDEO_START.equals(action)) {
            if (this.mMediaSdkManager.getYYVideo() != null) {
                this.mMediaSdkManager.getYYVideo().checkConnect();
            }
            notifyCallListener(CALL_EVENT_REQUEST_OPENVIDEO);
        } else if (REQUEST_VIDEO_STOP.equals(action)) {
            notifyCallListener(CALL_EVENT_REQUEST_CLOSEVIDEO);
        } else {
            notifyCallListener(CALL_EVENT_EXCHANGEINFO, action, value);
        }
    }

    /**
     * Matches on the media session sid rather than the call id, because the callback carries only
     * the sid.
     */
    private void handleRegetMSRes(int sid, PYYMediaServerInfo msListInfo) {
        LogUI.v(TAG, "CallController.handleRegetMSRes");
        if (sid != this.mInternalCall.getSid()) {
            LogUI.e(TAG, "handleRegetMSRes return in sid = " + sid + ", internalCall sid = " + this.mInternalCall.getSid());
        } else {
            this.mMediaSdkManager.handleRegetMSRes(sid, msListInfo);
        }
    }

    /**
     * The peer side reported the call idle. The call always ends with FAILURE and stat reason 256.
     * uiTimeout picks the remote reason: 9984 when true, 5632 when false.
     */
    private void handleCallIdle(int ssrcId, boolean uiTimeout) {
        if (this.mInternalCall == null) {
            LogUI.e(TAG, "handleCallIdle return for mInternalCall == null");
        } else if (this.mInternalCall.getCallId() != ssrcId) {
            LogUI.e(TAG, "handleCallIdle return for SSrcId = " + ssrcId + ", internalCall ssrcId = " + this.mInternalCall.getCallId());
        } else {
            this.mInternalCall.mCallDetails.mCallEndCause = CallEndCause.FAILURE;
            this.mStatSdkManager.callStat().stopCallReason = 256;
            int remoteReason = uiTimeout ? 9984 : 5632;
            stopCall(this.mInternalCall.getCallId(), remoteReason);
            notifyCallListener(CALL_EVENT_END);
        }
    }

    /**
     * Creates the incoming call and prepares media for it, unless the SDK already marked it missed
     * or the host app reports itself busy. Both refusals report a missed call to the SDK client. A
     * missed call creates no InternalCall at all.
     */
    private void handleIncomingCall(CallStartUIInfo info) {
        LogUI.i(TAG, "handleIncomingCall");
        int uid = info.mUid;
        int calltype = info.mCalltype;
        int initCalltype = info.mInitCalltype;
        int width = info.mWidth;
        int height = info.mHeight;
        int ssrcid = info.mSsrcid;
        int dsrcid = info.mDsrcid;
        int networkType = info.mNetworkType;
        String remote = info.mRemoteUserName;
        int missed = info.mIsMissed;
        int sid = info.mSid;
        CallType type;
        CallType inCalltype;
        SDKCache.getInstance().updateUidUserName(uid, remote);
        // A missed call only caches the name and reports it; the current call is left untouched.
        if (missed == 1) {
            LogUI.e(TAG, "handleIncomingCall return for YYCall Sdk is busy notify missingcall");
            YYMobileSDK.getSDKClient(this.mContext).onMissIncomingCall(remote);
            return;
        }
        // Any call type other than 0 counts as AUDIO_VIDEO, for both the current type and the
        // initial type.
        if (calltype == 0) {
            inCalltype = CallType.AUDIO_ONLY;
        } else {
            inCalltype = CallType.AUDIO_VIDEO;
        }
        if (initCalltype == 0) {
            type = CallType.AUDIO_ONLY;
        } else {
            type = CallType.AUDIO_VIDEO;
        }
        this.mInternalCall = new InternalCall(ssrcid, uid, remote, inCalltype, type, CallDirection.INCOMING, this, this.mMediaSdkManager, this.mMediaSdkManager);
        this.mInternalCall.setSid(sid);
        this.mInternalCall.setRemoteDSrcId(dsrcid);
        this.mInternalCall.setState(CallState.RINGING);
        // When the host app is busy, the refusal goes directly to CallLet.stopCall with reason
        // 6656 (BUSY in getCallEndCause). It does not go through stopCall, so no stats are sent
        // and no media is torn down, but the local record is marked HUNG_UP with fail code 256.
        if (YYMobileSDK.getSDKClient(this.mContext).isOutSideBusy()) {
            LogUI.e(TAG, "handleIncomingCall return for YYMobileSDK detect outside is busy");
            CallLet.stopCall(6656, ssrcid);
            if (this.mInternalCall.getState() != CallState.TERMINATED) {
                this.mInternalCall.mCallDetails.mCallEndCause = CallEndCause.HUNG_UP;
                this.mInternalCall.mCallDetails.mCallFail.mFailCode = 256;
                this.mInternalCall.mCallDetails.mCallFail.mFailDesc = getCallFailDesc(this.mInternalCall.mCallDetails.mCallFail.mFailCode);
                this.mInternalCall.setState(CallState.TERMINATED);
            }
            YYMobileSDK.getSDKClient(this.mContext).onMissIncomingCall(remote);
            return;
        }
        // Unprepare first so a previous session's media state doesn't carry over. Preparing with
        // true marks it incoming. Binding completes later in onMSSDKBound, which sets up stats and
        // the alive ping.
        this.mMediaSdkManager.unprepareMSSDK();
        this.mMediaSdkManager.setPeerInfo(networkType, width, height);
        this.mMediaSdkManager.prepareMSSDK(true, this.mInternalCall.getCallType());
        this.mMediaSdkManager.bindMSSDK(ssrcid, this.mInternalCall.getCallType());
        this.mMediaSdkManager.setPeerNetworkType(networkType);
        YYMobileSDK.getSDKClient(this.mContext).onIncomingCall(this.mInternalCall);
    }

    /**
     * Only a message for the current call resets the counter, and a call id of -1 never matches.
     * Stale messages therefore can't keep a call alive.
     */
    private void resetCallPingCount(int ssrcId) {
        int curssrcId;
        if (this.mInternalCall == null) {
            curssrcId = -1;
        } else {
            curssrcId = this.mInternalCall.getCallId();
        }
        if (curssrcId == -1 || ssrcId != curssrcId) {
            LogUI.v(TAG, "resetCallPingCount but ssrcId(" + ssrcId + ") != mSsrcId(" + curssrcId + ")");
        } else {
            this.mCallPingCount.set(0);
        }
    }

    /**
     * The first ping runs 1000 ms after binding. The count starts from 0, so a new call gets the
     * full limit whatever the previous call left. stopCall removes pending runs.
     */
    private void startCallAlive() {
        this.mCallPingCount.set(0);
        this.mUIHandler.postDelayed(this.mCallAliveTask, CALL_ALIVE_INTERVAL);
    }

    /**
     * Removes any pending alive run; a run already executing finishes its own tick.
     */
    private void stopCallAlive() {
        this.mUIHandler.removeCallbacks(this.mCallAliveTask);
    }

    /**
     * Places an outgoing call and returns it. It returns null if the SDK is busy or CallLet
     * returns an id of 0 or less. Types are sent as 0 for AUDIO_ONLY and 2 otherwise, and media is
     * prepared as outgoing with an unknown peer network type until handleAccept sets it.
     */
    public Call call(String name, CallType callType, CallType initCallType) {
        if (SDKCache.getInstance().isSdkBusy()) {
            LogUI.error(TAG, this, "call failed, state = " + SDKCache.getInstance().getSdkCallState());
            return null;
        }
        int outCallType;
        if (callType == CallType.AUDIO_ONLY) {
            outCallType = 0;
        } else {
            outCallType = 2;
        }
        int initOutCallType;
        if (initCallType == CallType.AUDIO_ONLY) {
            initOutCallType = 0;
        } else {
            initOutCallType = 2;
        }
        int ssrcid = CallLet.startCall(false, name, outCallType, initOutCallType);
        if (ssrcid <= 0) {
            return null;
        }
        // The busy state is set only after CallLet returns a valid id, so a failed start leaves
        // the SDK free. stopCall sets it back to SDK_IDLE.
        SDKCache.getInstance().setSdkCallState(SDKCache.SDK_CALL_STATE.SDK_1V1_CALLOUT);
        this.mInternalCall = new InternalCall(ssrcid, -1, name, callType, initCallType, CallDirection.OUTGOING, this, this.mMediaSdkManager, this.mMediaSdkManager);
        this.mInternalCall.setState(CallState.INITIATING);
        this.mMediaSdkManager.unprepareMSSDK();
        this.mMediaSdkManager.prepareMSSDK(false, this.mInternalCall.getCallType());
        this.mMediaSdkManager.bindMSSDK(ssrcid, this.mInternalCall.getCallType());
        this.mMediaSdkManager.setPeerNetworkType(YYMedia.NETWORK_UNKNOWN);
        return this.mInternalCall;
    }

    /**
     * Builds the call from CallLet's stored incoming info, with the same media setup as
     * handleIncomingCall. It makes no busy checks and sends no onIncomingCall. The current call
     * of that id, whose media is already set up, is handed back as it is.
     */
    public Call getIncomingCall(int callId) {
        CallStartUIInfo callinfo = new CallStartUIInfo();
        if (!CallLet.getIncomingCall(callinfo, callId)) {
            return null;
        }
        if (this.mInternalCall.getCallId() == callId && this.mInternalCall.getState() != CallState.TERMINATED) {
            return this.mInternalCall;
        }
        CallType type;
        CallType inCalltype;
        if (callinfo.mCalltype == 0) {
            inCalltype = CallType.AUDIO_ONLY;
        } else {
            inCalltype = CallType.AUDIO_VIDEO;
        }
        if (callinfo.mInitCalltype == 0) {
            type = CallType.AUDIO_ONLY;
        } else {
            type = CallType.AUDIO_VIDEO;
        }
        this.mInternalCall = new InternalCall(callinfo.mSsrcid, callinfo.mUid, callinfo.mRemoteUserName, inCalltype, type, CallDirection.INCOMING, this, this.mMediaSdkManager, this.mMediaSdkManager);
        this.mInternalCall.setState(CallState.RINGING);
        this.mInternalCall.setSid(callinfo.mSid);
        this.mInternalCall.setRemoteDSrcId(callinfo.mDsrcid);
        this.mMediaSdkManager.unprepareMSSDK();
        this.mMediaSdkManager.setPeerInfo(callinfo.mNetworkType, callinfo.mWidth, callinfo.mHeight);
        this.mMediaSdkManager.prepareMSSDK(true, this.mInternalCall.getCallType());
        this.mMediaSdkManager.bindMSSDK(callinfo.mSsrcid, this.mInternalCall.getCallType());
        this.mMediaSdkManager.setPeerNetworkType(callinfo.mNetworkType);
        return this.mInternalCall;
    }

    /**
     * Answers only the current call, and only while it is RINGING. The state becomes CONNECTING
     * before CallLet is told, so a second answer is ignored. Media is unmuted, resumed and
     * switched to call mode only when the engine exists, and the call goes straight to ESTABLISHED
     * if the peer link is already up.
     */
    @Override
    public void answer(Call call, CallType type) {
        if (call.getCallId() != this.mInternalCall.getCallId()) {
            LogUI.e(TAG, "answer call but callId not correct, in callId = " + call.getCallId() + " internal callId = " + this.mInternalCall.getCallId());
        } else if (this.mInternalCall.getState() != CallState.RINGING) {
            LogUI.e(TAG, "answer call but CallState is not ringing, CallState = " + this.mInternalCall.getState());
        } else {
            int answerType;
            this.mInternalCall.setState(CallState.CONNECTING);
            // The answer type is 0 for AUDIO_ONLY and 2 for anything else, the same encoding
            // call() uses.
            if (type == CallType.AUDIO_ONLY) {
                answerType = 0;
            } else {
                answerType = 2;
            }
            CallLet.answerCall(true, call.getCallId(), answerType);
            if (this.mMediaSdkManager.getYYMedia() != null) {
                this.mMediaSdkManager.getYYMedia().muteMe(false);
                this.mMediaSdkManager.getYYMedia().resumeMedia();
                this.mMediaSdkManager.getYYMedia().switchToCallMode(true);
                this.mMediaSdkManager.enablePeerAliveCheck();
            }
            this.mMediaSdkManager.configAudioParams();
            this.mMediaSdkManager.configVideoParams();
            if (this.mStatSdkManager.callStat() != null) {
                this.mStatSdkManager.callStat().callPressAcceptOrReject = CallStat.CALLED_PRESS_ACCEPT;
            }
            if (this.mMediaSdkManager.getMSState() == MediaSdkManager.MS_PEER_CONNECTED) {
                this.mInternalCall.setState(CallState.ESTABLISHED);
                notifyCallListener(CALL_EVENT_ESTABLISHED);
            }
        }
    }

    /**
     * Ends the current call at the user's request. The default reasons are 256 locally and 5632 to
     * the peer. CALL_ALREADY_HANDLED uses 5120 and 11008. REMOTE_USER_OFFLINE uses 10496 and
     * writes the fail code early, so it is kept even if the state later blocks the final
     * bookkeeping.
     */
    @Override
    public void hangup(Call call, HangupReason reason) {
        int answerType;
        LogUI.i(TAG, "hangup call");
        if (call.getCallId() != this.mInternalCall.getCallId()) {
            LogUI.e(TAG, "hangup call but callId not correct, in callId = " + call.getCallId() + " internal callId = " + this.mInternalCall.getCallId());
            return;
        }
        int localReason = 256;
        int remoteReason = 5632;
        if (reason == HangupReason.CALL_ALREADY_HANDLED) {
            localReason = 5120;
            remoteReason = 11008;
        } else if (reason == HangupReason.REMOTE_USER_OFFLINE) {
            localReason = 10496;
            remoteReason = 5632;
            this.mInternalCall.mCallDetails.mCallFail.mFailCode = localReason;
            this.mInternalCall.mCallDetails.mCallFail.mFailDesc = getCallFailDesc(this.mInternalCall.mCallDetails.mCallFail.mFailCode);
        }
        // A ringing incoming call is first declined through answerCall(false) and counted as a
        // reject press, then stopped like any other call.
        if (this.mInternalCall.getState() == CallState.RINGING) {
            if (this.mInternalCall.getCallType() == CallType.AUDIO_ONLY) {
                answerType = 0;
            } else {
                answerType = 2;
            }
            CallLet.answerCall(false, call.getCallId(), answerType);
            if (this.mStatSdkManager.callStat() != null) {
                this.mStatSdkManager.callStat().callPressAcceptOrReject = CallStat.CALLED_PRESS_REJECT;
            }
        }
        if (this.mStatSdkManager.callStat() != null) {
            this.mStatSdkManager.callStat().stopCallReason = localReason;
        }
        stopCall(this.mInternalCall.getCallId(), remoteReason);
        // The end cause depends on state and direction. For example, an outgoing call hung up
        // while ALERTING is CANCELED, and an incoming call hung up while RINGING is HUNG_UP.
        if (this.mInternalCall.getState() != CallState.TERMINATED) {
            if (this.mInternalCall.getState() == CallState.ESTABLISHED || this.mInternalCall.getDirection() != CallDirection.OUTGOING) {
                this.mInternalCall.mCallDetails.mCallEndCause = CallEndCause.HUNG_UP;
            } else {
                this.mInternalCall.mCallDetails.mCallEndCause = CallEndCause.CANCELED;
            }
            this.mInternalCall.mCallDetails.mCallFail.mFailCode = localReason;
            this.mInternalCall.mCallDetails.mCallFail.mFailDesc = getCallFailDesc(this.mInternalCall.mCallDetails.mCallFail.mFailCode);
            this.mInternalCall.setState(CallState.TERMINATED);
        }
    }

    /**
     * Media events are tested before connection statuses, and only the first matching branch runs.
     * Every branch is skipped once the call is TERMINATED. Disconnect, peer-not-alive and recorder
     * errors end the call; the other events update state, stats or listeners.
     */
    @Override
    public void onMSSDKStatusChange(boolean isAudio, int status, int event) {
        LogUI.v(TAG, "onMSSDKStatusChange isAudio:" + isAudio + ", status:" + status + ", event:" + event + ", callstate:" + this.mInternalCall.getState());
        if (this.mInternalCall.getState() == CallState.TERMINATED) {
            LogUI.e(TAG, "onMSSDKStatusChange return for state is Terminated");
        } else if (event == MediaSdkManager.EVENT_MEDIA_REGET_MS_LIST) {
            CallLet.regetMsList(this.mInternalCall.getSid(), this.mInternalCall.getCallId());
        } else if (event == MediaSdkManager.EVENT_MEDIA_RECORDER_DEVICE_ERROR) {
            if (this.mInternalCall.getState() != CallState.TERMINATED) {
                this.mStatSdkManager.callStat().stopCallReason = 4352;
                stopCallandNotifyOut(4352, 9472);
            }
        } else if (event == MediaSdkManager.EVENT_MEDIA_RECORD_LOGINMS_TS) {
            this.mStatSdkManager.callStat().callLoginMSTime = (int) (SystemClock.elapsedRealtime() - this.mStatSdkManager.mCallStartTime);
        } else if (event == MediaSdkManager.EVENT_VIDEO_OP_FIRST_IFRAME_ARRIVE) {
            if (this.mInternalCall.getState() != CallState.TERMINATED) {
                notifyCallListener(CALL_EVENT_FIRST_VIDEO_FRAME);
            }
        } else if (event == MediaSdkManager.EVENT_VIDEO_OP_LOW_VIDEO_QUALITY) {
            if (this.mInternalCall.getState() != CallState.TERMINATED) {
                notifyCallListener(CALL_EVENT_VIDEO_LOW_QUALITY);
            }
        } else if (event == MediaSdkManager.EVENT_VIDEO_OP_NORMAL_VIDEO_QUALITY) {
            if (this.mInternalCall.getState() != CallState.TERMINATED) {
                notifyCallListener(CALL_EVENT_VIDEO_NORMAL_QUALITY);
            }
        } else if (status == MediaSdkManager.MS_PEER_CONNECTED) {
            // The first-voice time is written once per stat record, since 0 means not yet set.
            if (this.mStatSdkManager.callStat().callFirstVoiceTime == 0) {
                this.mStatSdkManager.callStat().callFirstVoiceTime = (int) (SystemClock.elapsedRealtime() - this.mStatSdkManager.mCallStartTime);
            }
            // Only CONNECTING or RECONNECTING calls move to ESTABLISHED here. A link that comes up
            // earlier, while RINGING or ALERTING, is picked up by answer or handleAccept through
            // getMSState.
            if (this.mInternalCall.getState() == CallState.CONNECTING || this.mInternalCall.getState() == CallState.RECONNECTING) {
                this.mInternalCall.setState(CallState.ESTABLISHED);
                notifyCallListener(CALL_EVENT_ESTABLISHED);
            }
        } else if (status == MediaSdkManager.MS_RECONNECTING) {
            if (this.mInternalCall.getState() == CallState.ESTABLISHED) {
                this.mInternalCall.setState(CallState.RECONNECTING);
                notifyCallListener(CALL_EVENT_RECONNECTING);
            }
        } else if (status == MediaSdkManager.MS_DISCONNECTED) {
            if (this.mInternalCall.getState() != CallState.TERMINATED) {
                this.mStatSdkManager.callStat().stopCallReason = 4096;
                stopCallandNotifyOut(4096, 9216);
            }
        } else if (status == MediaSdkManager.MS_PEER_NOT_ALIVE) {
            if (this.mInternalCall.getState() != CallState.TERMINATED) {
                this.mStatSdkManager.callStat().stopCallReason = 3840;
                stopCallandNotifyOut(3840, 8960);
            }
        } else if (status == MediaSdkManager.VS_RECONNECTING) {
            if (this.mInternalCall.getState() != CallState.TERMINATED) {
                notifyCallListener(CALL_EVENT_VIDEO_RECONNECTING);
            }
        } else if (status == MediaSdkManager.VS_CONNECTED) {
            if (this.mInternalCall.getState() != CallState.TERMINATED) {
                notifyCallListener(CALL_EVENT_VIDEO_RECONNECTED);
            }
        } else if (status == MediaSdkManager.VS_DISCONNECTED && this.mInternalCall.getState() != CallState.TERMINATED) {
            notifyCallListener(CALL_EVENT_VIDEO_DISCONNECTED);
        }
    }

    /**
     * Finishes setup once media binding reports back for the current, live call. A failed bind or
     * a refused onUIStarted only logs, so the call stays as it is. On success it runs the steps in
     * order: stats init, alive ping, Wi-Fi lock, mark bound, replay deferred start-AV info, notify
     * listeners.
     */
    @Override
    public void onMSSDKBound(boolean success, int ssrcid) {
        LogUI.v(TAG, "onMSSDKBound success = " + success + " SSrcId = " + ssrcid);
        if (this.mInternalCall == null || this.mInternalCall.getCallId() != ssrcid) {
            LogUI.v(TAG, "onCallInited but ssrcId(" + ssrcid + ") != mSsrcId(" + (this.mInternalCall == null ? -1 : this.mInternalCall.getCallId()) + ")");
        } else if (this.mInternalCall.getState() == CallState.TERMINATED) {
            LogUI.e(TAG, "onMSSDKBound return for state is Terminated");
        } else if (!success) {
            LogUI.v(TAG, "onMSSDKBound success = false");
        } else if (CallLet.onUIStarted(ssrcid)) {
            LogUI.v(TAG, "CallLet.onUIStarted");
            if (this.mInternalCall.getDirection() == CallDirection.INCOMING) {
                initIncoming();
            } else {
                initCallOut();
            }
            startCallAlive();
            lockWiFiAndCpu();
            this.mMediaSdkManager.setMediaSDKBounded();
            // Apply media server info that arrived before the media SDK was bound.
            PYYMediaServerInfo info = this.mInternalCall.getPYYMediaServerInfo();
            CallStartAVInfo avInfo = this.mInternalCall.getCallStartAVInfo();
            if (!(info == null || avInfo == null)) {
                doHandleStartAV(avInfo, info);
                // Clears the stored info so a later bind doesn't replay it a second time.
                this.mInternalCall.setMediaSdkInfo(null, null);
            }
            notifyCallListener(CALL_EVENT_MEDIASDK_BOUND);
        } else {
            LogUI.v(TAG, "CallLet.onUIStarted return false");
        }
    }

    /**
     * An incoming call knows its sid from the incoming info, so its call start is logged here. An
     * outgoing call waits for doHandleStartAV.
     */
    private void initIncoming() {
        try {
            this.mStatSdkManager.initStat(true);
            this.mStatSdkManager.callStat().sid = this.mInternalCall.getSid();
            this.mStatSdkManager.callStat().peerNetType = (short) this.mMediaSdkManager.getPeerNetworkType();
            this.mStatSdkManager.logCallStart();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * An outgoing call's stat record starts here without a sid; doHandleStartAV fills the sid in
     * and logs the start.
     */
    private void initCallOut() {
        try {
            this.mStatSdkManager.initStat(false);
            this.mStatSdkManager.callStat().peerNetType = (short) this.mMediaSdkManager.getPeerNetworkType();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Ends the call for a local cause. TERMINATED is set before stopCall so that repeated triggers
     * are dropped by the state checks. The end cause and fail info come from localReason, while
     * remoteReason is what CallLet.stopCall receives.
     */
    private void stopCallandNotifyOut(int localReason, int remoteReason) {
        CallEndCause localEndCause = getCallEndCause(localReason);
        this.mInternalCall.setState(CallState.TERMINATED);
        this.mInternalCall.mCallDetails.mCallEndCause = localEndCause;
        this.mInternalCall.mCallDetails.mCallFail.mFailCode = localReason;
        this.mInternalCall.mCallDetails.mCallFail.mFailDesc = getCallFailDesc(localReason);
        stopCall(this.mInternalCall.getCallId(), remoteReason);
        notifyCallListener(CALL_EVENT_END);
    }

    /**
     * Treats a missing linkd or a failed remote query as state 0, so the result is true only when
     * linkd reports STATE_CONNECTED.
     */
    private boolean isLinkdConnected() {
        int connectState = 0;
        ILinkd linkd = YYGlobals.linkd();
        if (linkd != null) {
            try {
                connectState = linkd.connectState();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        if (connectState == LinkdManager.STATE_CONNECTED) {
            return true;
        }
        return false;
    }

    /**
     * Tears down the current call in this order: free the SDK state, stop the alive ping, release
     * the Wi-Fi lock, gather media and call stats, send them, then tell CallLet, unprepare media
     * and reset the call. A negative or mismatched id does nothing. Media stats are read before
     * unprepareMSSDK, while the media objects still exist.
     */
    private void stopCall(int ssrcId, int reason) {
        if (ssrcId < 0) {
            LogUI.v(TAG, "stopCall but ssrcId < 0 maybe has been reset");
        } else if (ssrcId != this.mInternalCall.getCallId()) {
            LogUI.v(TAG, "stopCall but ssrcId(" + ssrcId + ") != mSsrcId(" + this.mInternalCall.getCallId() + ")");
        } else {
            SDKCache.getInstance().setSdkCallState(SDKCache.SDK_CALL_STATE.SDK_IDLE);
            stopCallAlive();
            unlockWifiAndCpu();
            if (!(this.mMediaSdkManager.getYYMedia() == null || !this.mMediaSdkManager.getYYMedia().IsServiceOK() || this.mStatSdkManager.callStat() == null)) {
                this.mMediaSdkManager.getYYMedia().stopStatistics();
                this.mStatSdkManager.callStat().callBrokenCount = this.mMediaSdkManager.getYYMedia().getVoiceBrokenCount();
                this.mStatSdkManager.callStat().callBrokenTime = this.mMediaSdkManager.getYYMedia().getVoiceBrokenTime();
            }
            if (!(this.mMediaSdkManager.getYYVideo() == null || this.mStatSdkManager.callStat() == null)) {
                this.mStatSdkManager.callStat().videoDuration = this.mMediaSdkManager.getYYVideo().getVideoDuration();
            }
            if (this.mStatSdkManager.callStat() != null) {
                this.mStatSdkManager.callStat().sid = this.mInternalCall.getSid();
                this.mStatSdkManager.callStat().isLinkdConnected = isLinkdConnected();
                this.mStatSdkManager.callStat().isNetworkAvailable = NetworkStatUtils.isNetworkAvailable(this.mContext);
                if (this.mInternalCall.getCallType() == CallType.AUDIO_ONLY) {
                    this.mStatSdkManager.callStat().mediaType = CallStat.MEDIA_TYPE_AUDIO;
                } else {
                    this.mStatSdkManager.callStat().mediaType = CallStat.MEDIA_TYPE_AUDIO_VIDEO;
                }
                // Total call time is recorded only when a start time has been set, that is, when
                // it is positive.
                if (this.mStatSdkManager.mCallStartTime > 0) {
                    this.mStatSdkManager.callStat().callAllTime = (int) (SystemClock.elapsedRealtime() - this.mStatSdkManager.mCallStartTime);
                }
                // peerOnlineStatus comes from the stop reason: 10240 gives 8, 10496 or 10752 gives
                // 4, and any other reason gives 1.
                switch (this.mStatSdkManager.callStat().stopCallReason) {
                    case 10240:
                        this.mStatSdkManager.callStat().peerOnlineStatus = 8;
                        break;
                    default:
                        switch (this.mStatSdkManager.callStat().stopCallReason) {
                            case 10496:
                            case 10752:
                                this.mStatSdkManager.callStat().peerOnlineStatus = 4;
                                break;
                            default:
                                this.mStatSdkManager.callStat().peerOnlineStatus = 1;
                                break;
                        }
                }
                LogUI.i(TAG, "[call-stat]sending~~");
                // Stat info key 200 carries the device model string, encoded with the platform
                // default charset.
                this.mStatSdkManager.callStat().infoMap.put((short) 200, Build.MODEL.getBytes());
                this.mStatSdkManager.sendStat();
            }
            CallLet.stopCall(reason, ssrcId);
            this.mMediaSdkManager.unprepareMSSDK();
            this.mInternalCall.reset();
        }
    }

    /**
     * Maps a reason code to an end cause by testing lists in order; an unlisted code gives
     * UNKNOWN. For example, 6656 gives BUSY and 8192 gives NO_ANSWER. Codes 256 and 5632 depend on
     * the call: HUNG_UP if it is ESTABLISHED or incoming, otherwise CANCELED.
     */
    private CallEndCause getCallEndCause(int reason) {
        CallEndCause endCause = CallEndCause.UNKNOWN;
        if (reason == 512 || reason == 2048 || reason == 2304 || reason == 3840 || reason == 1024 || reason == 4096 || reason == 4352 || reason == 7424 || reason == 8960 || reason == 11264 || reason == 9216 || reason == 9472 || reason == 10240 || reason == 10496 || reason == 10752) {
            return CallEndCause.FAILURE;
        }
        if (reason == 768 || reason == 6144 || reason == CallManager.REASON_BUSY || reason == 6656 || reason == 6912 || reason == 7168) {
            return CallEndCause.BUSY;
        }
        if (reason == 2560 || reason == 2816 || reason == 7680 || reason == 7936 || reason == 4864 || reason == 9728) {
            return CallEndCause.FAILURE;
        }
        if (reason == 8192 || reason == 3072) {
            return CallEndCause.NO_ANSWER;
        }
        if (reason == CallManager.REASON_DENIED) {
            return CallEndCause.DENIED;
        }
        if (reason != 256 && reason != 5632) {
            return endCause;
        }
        if (this.mInternalCall.getState() == CallState.ESTABLISHED || this.mInternalCall.getDirection() != CallDirection.OUTGOING) {
            return CallEndCause.HUNG_UP;
        }
        return CallEndCause.CANCELED;
    }

    /**
     * Text for the fail description. Codes not listed, such as 256 or 5632, give "No Desc".
     */
    private String getCallFailDesc(int reason) {
        String desc = "No Desc";
        if (reason == 512) {
            return "Network is unavailable";
        }
        if (reason == 2048 || reason == 2304) {
            return "Local Request Media Server fail";
        }
        if (reason == 7424) {
            return "Remote Request Media Server fail";
        }
        if (reason == 3840 || reason == 1024 || reason == 4096 || reason == 8960 || reason == 11264 || reason == 9216) {
            return "Media connection was broken";
        }
        if (reason == 4352) {
            return "Local Recorder is unavailable";
        }
        if (reason == 9472) {
            return "Remote Recorder is unavailable";
        }
        if (reason == 2560 || reason == 2816 || reason == 7680 || reason == 7936 || reason == 4864 || reason == 9728) {
            return "No response from remote";
        }
        if (reason == 10240) {
            return "Remote user was not registerd";
        }
        if (reason == 10496) {
            return "Remote user was not online";
        }
        if (reason == 10752) {
            return "Remote user query timeout";
        }
        if (reason == 6144) {
            return "End for remote has a system call";
        }
        if (reason == 768) {
            return "End for local has a system call";
        }
        return desc;
    }

    /**
     * Releases any lock already held first, so at most one lock is held at a time. Creation or
     * acquire errors are only printed, so the call goes on without the lock.
     */
    private void lockWiFiAndCpu() {
        unlockWifiAndCpu();
        LogUI.v(TAG, "lockWiFiAndCpu");
        try {
            this.mWifiLock = ((WifiManager) this.mContext.getSystemService(Context.WIFI_SERVICE)).createWifiLock("lorlator_wifilock");
            this.mWifiLock.acquire();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clearing the field after release makes a second call do nothing, which stopCall and
     * lockWiFiAndCpu rely on.
     */
    private void unlockWifiAndCpu() {
        LogUI.v(TAG, "unlockWifiAndCpu");
        if (this.mWifiLock != null) {
            this.mWifiLock.release();
            this.mWifiLock = null;
        }
    }

    /**
     * Sends the local type to the peer and pushes both types to the media engine, if the call has
     * one. hisType is the last type the peer reported.
     */
    private void refreshNetworkType() {
        int myType = Utils.getMyNetworkType(this.mContext);
        int hisType = this.mMediaSdkManager.getPeerNetworkType();
        LogUI.v(TAG, "refreshNetworkType myType:" + myType + ", hisType:" + hisType);
        exchangeNetworkType(this.mInternalCall.getCallId(), myType);
        if (this.mMediaSdkManager.getYYMedia() != null) {
            this.mMediaSdkManager.getYYMedia().updatePeersNetworkType(myType, hisType);
        }
        if (this.mInternalCall != null && this.mInternalCall.getState() == CallState.ESTABLISHED) {
            this.mMediaSdkManager.enablePeerAliveCheck();
        }
    }

    /**
     * A live call that is ESTABLISHED or RECONNECTING, or any live call when the network comes
     * back, refreshes the network types. Only the loss of the network before the call is
     * established ends it: 512 locally (FAILURE, "Network is unavailable") and 5376 to the peer.
     * For example, ALERTING plus unavailable ends the call, while ESTABLISHED plus unavailable
     * only refreshes.
     */
    @Override
    public void onNetworkStateChanged(boolean available) {
        LogUI.v(TAG, "onNetworkStateChanged available:" + available);
        if (this.mInternalCall != null && this.mInternalCall.getState() != CallState.TERMINATED) {
            if (this.mInternalCall.getState() == CallState.ESTABLISHED || this.mInternalCall.getState() == CallState.RECONNECTING || available) {
                refreshNetworkType();
                return;
            }
            int localreason = 512;
            int remotereason = 5376;
            this.mStatSdkManager.callStat().stopCallReason = localreason;
            stopCallandNotifyOut(localreason, remotereason);
        }
    }

    /**
     * The boolean from requestVideoStart is dropped; a rejected request is only logged.
     */
    @Override
    public void reqRemoteOpenVideo(Call call) {
        requestVideoStart(call.getCallId());
    }

    @Override
    public void reqRemoteCloseVideo(Call call) {
        requestVideoStop(call.getCallId());
    }

    /**
     * Sends any key and value to the peer of the current call. On the receiving side, a key other
     * than the three reserved ones reaches listeners through onCallExchangeInfo.
     */
    @Override
    public void exchangeInfo(Call call, String key, String value) {
        int ssrcId = call.getCallId();
        if (this.mInternalCall == null || ssrcId != this.mInternalCall.getCallId()) {
            LogUI.v(TAG, "exchangeInfo but ssrcId(" + ssrcId + ") != mSsrcId(" + (this.mInternalCall == null ? -1 : this.mInternalCall.getCallId()) + ")");
            return;
        }
        CallLet.exChangeInfo(this.mInternalCall.getRemoteUid(), key, value, ssrcId);
    }

    /**
     * Any non-zero status counts as the local user speaking.
     */
    @Override
    public void onLocalSpeakChange(int status) {
        if (this.mInternalCall.mCallListeners != null) {
            synchronized (this.mInternalCall.mCallListeners) {
                for (CallListener one : this.mInternalCall.mCallListeners) {
                    boolean speaking;
                    if (status != 0) {
                        speaking = true;
                    } else {
                        speaking = false;
                    }
                    one.onMySelfSayingStatusChange(speaking);
                }
            }
        }
    }

    /**
     * The remote side counts as speaking only when exactly one uid is reported. For example,
     * length 1 gives true, and 0 or 2 give false; the uids themselves are not read.
     */
    @Override
    public void onSpeakerChange(int[] dwuids, int length) {
        if (this.mInternalCall.mCallListeners != null) {
            synchronized (this.mInternalCall.mCallListeners) {
                for (CallListener one : this.mInternalCall.mCallListeners) {
                    boolean saying;
                    if (length == 1) {
                        saying = true;
                    } else {
                        saying = false;
                    }
                    one.onRemoteSayingStatusChange(saying);
                }
            }
        }
    }
}
