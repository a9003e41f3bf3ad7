/*
 * login posts to mHandler, resets any earlier session and queues mReconnectTask, which starts the
 * chain. startLogin arms a timeout and picks an LBS link, mLbsListener sends the LBS login,
 * onLbsLoginRes stores the answer and connects linkd, and mLinkdListener marks the session
 * connected. Every failure goes through loginFailed, which retries after RECONNECT_DELAY only for
 * a session that has connected before and was not refused. Session flags change only in runnables
 * on mHandler. User queries and transmits are matched to their answers through mRequests, which
 * binder callers and the packet handler share under its own lock.
 */
package com.yy.sdk.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.SparseArray;

import com.yy.sdk.YYMobileSDK;
import com.yy.sdk.call.CallManager;
import com.yy.sdk.call.ICallManager;
import com.yy.sdk.config.IConfig;
import com.yy.sdk.config.YYConfig;
import com.yy.sdk.lbs.LbsLinkManager;
import com.yy.sdk.linkd.ILinkd;
import com.yy.sdk.linkd.LinkdManager;
import com.yy.sdk.module.group.GroupManager;
import com.yy.sdk.module.group.IGroupManager;
import com.yy.sdk.module.msg.IMsgManager;
import com.yy.sdk.module.msg.MsgManager;
import com.yy.sdk.module.msg.datatypes.YYMessage;
import com.yy.sdk.offline.OfflineProcessor;
import com.yy.sdk.offline.OfflineWrapDispatcher;
import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.UriDataHandler;
import com.yy.sdk.protocol.imchat.PCS_TransmitMsg;
import com.yy.sdk.protocol.imchat.PSC_TransmitMsgNotify;
import com.yy.sdk.protocol.imchat.PSC_TransmitMsgRes;
import com.yy.sdk.protocol.login.PCS_LoginLbs;
import com.yy.sdk.protocol.login.PSC_LoginLbsRes;
import com.yy.sdk.protocol.userinfo.PCS_QueryUser;
import com.yy.sdk.protocol.userinfo.PSC_QueryUserRes;
import com.yy.sdk.stat.IStatManager;
import com.yy.sdk.stat.StatManager;
import com.yy.sdk.util.ClientVerUtil;
import com.yy.sdk.util.Daemon;
import com.yy.sdk.util.Log;
import com.yy.sdk.util.Utils;
import com.yy.sdk.util.YYDebug;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * The voice session, in the app's own process: logs in at the LBS, then at linkd, keeps the
 * connection (reconnecting after a drop), and hands out IYYClient with the session's managers.
 * Session work runs on Daemon's request thread.
 */
public class LorlaTorService extends Service {
    private static final String TAG = "lorlator-svc";
    /**
     * One deadline for the whole chain, from picking an LBS link to the linkd login answer; every
     * startLogin re-arms it.
     */
    static final int LOGIN_TIMEOUT = 20 * 1000;
    /**
     * The wait before retrying after a drop or failure; it applies only once a login has
     * succeeded.
     */
    static final int RECONNECT_DELAY = 2 * 1000;
    /**
     * After this time, a transmit with no answer is reported with the client send-timeout code.
     */
    static final int TRANSMIT_TIMEOUT = 10 * 1000;
    /** ClientError code for a connection that could not be made. */
    static final int ERR_CONNECT_FAIL = 2;

    /**
     * Lets the static onNetworkAvailable reach the live service; onDestroy clears it only if it
     * still points to this instance.
     */
    private static volatile LorlaTorService sInstance;

    /**
     * Runnables posted here run one at a time on a single thread, which is why mEverConnected and
     * mConnected need no lock.
     */
    private final Handler mHandler = new Handler(Daemon.reqHandler().getLooper());
    private YYConfig mConfig;
    private SDKState mSdkState;
    private LinkdManager mLinkd;
    private LbsLinkManager mLbs;
    private OfflineProcessor mOfflineProcessor;
    private GroupManager mGroupManager;
    private MsgManager mMsgManager;
    private CallManager mCallManager;
    private StatManager mStatManager;

    /**
     * Volatile because logout clears it on the caller's thread while packet and manager callbacks
     * read it elsewhere.
     */
    private volatile ISdkClientListener mListener;
    private String mAppId;
    private String mAppSecret;
    private int mAuthType;
    private String mUserId;
    private String mUserToken;
    /**
     * True from login until doLogout or a final failure; every queued step checks it first, so
     * callbacks arriving after a logout are dropped.
     */
    private volatile boolean mWantLogin;
    /**
     * Once true, connection failures lead to a retry instead of onClientFail; only doLogout resets
     * it.
     */
    private boolean mEverConnected;
    /**
     * True while logged in to linkd, so a drop reports onLinkdDisconnected once, and network
     * recovery retries only a disconnected session.
     */
    private boolean mConnected;
    private volatile boolean mKeepBackground;
    /**
     * Pending queries and transmits by request id: a user name, an IAppUserQueryListener or a
     * Boolean.
     */
    private final SparseArray<Object> mRequests = new SparseArray<Object>();

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        mConfig = new YYConfig(this);
        mSdkState = new SDKState();
        mLinkd = new LinkdManager(mConfig, mSdkState, mLinkdListener);
        mLbs = new LbsLinkManager(this, mLbsListener, mSdkState);
        // The LBS link carries only the LBS login answer (768); linkd carries user query answers
        // (1283), transmit answers (1284) and incoming transmitted messages (1537).
        mLbs.regUriHandler(768, mSessionHandler);
        mLinkd.regUriHandler(1283, mSessionHandler);
        mLinkd.regUriHandler(1284, mSessionHandler);
        mLinkd.regUriHandler(1537, mSessionHandler);

        OfflineWrapDispatcher offlineWrap = new OfflineWrapDispatcher();
        mOfflineProcessor = new OfflineProcessor(mLinkd, mConfig, this);
        mGroupManager = new GroupManager(this, mLinkd);
        mCallManager = new CallManager(this, mLinkd, mConfig);
        mStatManager = new StatManager(mLinkd);
        mMsgManager = new MsgManager(this, mLinkd, offlineWrap, mConfig, mGroupManager,
                new MsgManager.On1v1MessageListener() {
                    @Override
                    public void on1v1MessageEvent(YYMessage msg, long failReason) {
                        // The listener is read once into a local so a concurrent logout cannot
                        // null it between the check and the call; the same pattern recurs below.
                        ISdkClientListener l = mListener;
                        if (l != null) {
                            try {
                                l.on1v1MessageEvent(msg, failReason);
                            } catch (RemoteException e) {
                                Log.e(TAG, "on1v1MessageEvent failed", e);
                            }
                        }
                    }
                }, mOfflineProcessor);
        // 1v1 texts are kept offline as text type 0, whose handler also hears the end of a fetch;
        // type 1 records hold whole packets for the uri they name.
        mOfflineProcessor.regOfflineUriHandler(0, mMsgManager.offlineHandler());
        mOfflineProcessor.regOfflineUriHandler(1, offlineWrap);
        YYMobileSDK.initNetworkReceiver(getApplicationContext());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mClient;
    }

    @Override
    public void onDestroy() {
        // Logs out first so linkd, LBS and the managers are reset before the network receiver is
        // removed.
        doLogout();
        YYMobileSDK.deinitNetworkReceiver(getApplicationContext());
        if (sInstance == this) {
            sInstance = null;
        }
        super.onDestroy();
    }

    /** From YYReceiver: a session waiting to reconnect tries now. */
    static void onNetworkAvailable() {
        // Checked on mHandler. Only a session that connected before, is now down and has a retry
        // waiting starts over at once, skipping the rest of RECONNECT_DELAY. An attempt already
        // running, or a session that never connected, is left alone.
        final LorlaTorService svc = sInstance;
        if (svc != null) {
            svc.mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (svc.mWantLogin && svc.mEverConnected && !svc.mConnected
                            && svc.mHandler.hasCallbacks(svc.mReconnectTask)) {
                        svc.mHandler.removeCallbacks(svc.mReconnectTask);
                        svc.startLogin();
                    }
                }
            });
        }
    }

    private int clientVer() {
        // Recomputed at each use, so each login reports the network type current at that moment.
        return ClientVerUtil.composeClientVer(ClientVerUtil.utilNetTypeToClientNetType(Utils.getMyNetworkType(this)));
    }

    private void startLogin() {
        Log.i(TAG, "login: lbs");
        // Removing and then re-posting keeps a single deadline: a retry started 5 s into a login
        // gets a fresh 20 s rather than a second timer.
        mHandler.removeCallbacks(mLoginTimeout);
        mHandler.postDelayed(mLoginTimeout, LOGIN_TIMEOUT);
        mLbs.selectFastestLink();
    }

    /** A refusal ends the session; a connection failure after the first login is retried. */
    private void loginFailed(int code, boolean refused) {
        // Cleared on every failure, before deciding whether to retry.
        mHandler.removeCallbacks(mLoginTimeout);
        mLbs.clearLinks();
        mLbs.clearState();
        if (!mWantLogin) {
            return;
        }
        // For example, a connected session whose linkd drops lands here and tries again every 2 s
        // until it logs in, is refused, or is logged out.
        if (mEverConnected && !refused) {
            mHandler.removeCallbacks(mReconnectTask);
            mHandler.postDelayed(mReconnectTask, RECONNECT_DELAY);
            return;
        }
        // Otherwise the session ends: a first login that times out reports ERR_CONNECT_FAIL, and a
        // refused login reports the code from the LBS or linkd answer.
        mWantLogin = false;
        mLinkd.close();
        ISdkClientListener l = mListener;
        if (l != null) {
            try {
                l.onClientFail(code);
            } catch (RemoteException e) {
                Log.e(TAG, "onClientFail failed", e);
            }
        }
    }

    /**
     * Clearing mRequests means answers and transmit timeouts that arrive later find no entry and
     * are ignored, so the app hears nothing for requests made before the logout.
     */
    private void doLogout() {
        mWantLogin = false;
        mHandler.removeCallbacks(mLoginTimeout);
        mHandler.removeCallbacks(mReconnectTask);
        mConnected = false;
        mEverConnected = false;
        mLinkd.logout();
        mLbs.clearLinks();
        mLbs.clearState();
        mMsgManager.reset();
        mGroupManager.reset();
        mCallManager.reset();
        synchronized (mRequests) {
            mRequests.clear();
        }
    }

    private final Runnable mLoginTimeout = new Runnable() {
        @Override
        public void run() {
            Log.w(TAG, "login timeout");
            // The pending linkd connection is closed, and then the timeout counts as a connection
            // failure: a session that connected before retries, and a first login fails with
            // ERR_CONNECT_FAIL.
            mLinkd.close();
            loginFailed(ERR_CONNECT_FAIL, false);
        }
    };

    private final Runnable mReconnectTask = new Runnable() {
        @Override
        public void run() {
            // This is also the first step of every login; the check lets a logout between posting
            // and running cancel it.
            if (mWantLogin) {
                startLogin();
            }
        }
    };

    private final LbsLinkManager.OnLbsLinkConnectListener mLbsListener = new LbsLinkManager.OnLbsLinkConnectListener() {
        @Override
        public void onLbsLinkConnect(final boolean succ) {
            // Moved onto mHandler before any session state is read.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!mWantLogin) {
                        return;
                    }
                    if (!succ) {
                        loginFailed(ERR_CONNECT_FAIL, false);
                        return;
                    }
                    PCS_LoginLbs req = new PCS_LoginLbs();
                    req.appId = mAppId;
                    req.appSecret = mAppSecret;
                    req.authType = mAuthType;
                    req.userId = mUserId;
                    req.token = mUserToken;
                    req.clientVer = clientVer();
                    // The second argument is the uri of the expected answer, as with 1027/1283 and
                    // 1028/1284 below; the answer comes back through mSessionHandler.
                    mLbs.ensureSend(IProtoHelper.protoToByteBuffer(512, req), 768);
                }
            });
        }
    };

    private final LinkdManager.Listener mLinkdListener = new LinkdManager.Listener() {
        @Override
        public void onLinkdLogin(final int resCode) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!mWantLogin) {
                        return;
                    }
                    // A nonzero linkd result is a refusal, so it ends the session even after
                    // earlier successful logins.
                    if (resCode != 0) {
                        loginFailed(resCode, true);
                        return;
                    }
                    mHandler.removeCallbacks(mLoginTimeout);
                    mEverConnected = true;
                    mConnected = true;
                    Log.i(TAG, "linkd logged in, uid=" + (mConfig.uid() & 0xFFFFFFFFL));
                    ISdkClientListener l = mListener;
                    if (l != null) {
                        try {
                            l.onLinkdConnected();
                        } catch (RemoteException e) {
                            Log.e(TAG, "onLinkdConnected failed", e);
                        }
                    }
                    // Offline messages are fetched after every successful login, including each
                    // reconnect.
                    mMsgManager.fetchOffline();
                }
            });
        }

        @Override
        public void onLinkdDropped() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!mWantLogin) {
                        return;
                    }
                    // Only a session that was logged in reports the drop, so a drop during a
                    // reconnect attempt is not announced a second time.
                    if (mConnected) {
                        mConnected = false;
                        ISdkClientListener l = mListener;
                        if (l != null) {
                            try {
                                l.onLinkdDisconnected();
                            } catch (RemoteException e) {
                                Log.e(TAG, "onLinkdDisconnected failed", e);
                            }
                        }
                    }
                    loginFailed(ERR_CONNECT_FAIL, false);
                }
            });
        }

        @Override
        public void onLinkdKicked(final int reason) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // A kick always ends the session, without the mWantLogin check and without a
                    // retry, and the app is told after the reset.
                    Log.w(TAG, "kicked, reason " + reason);
                    ISdkClientListener l = mListener;
                    doLogout();
                    if (l != null) {
                        try {
                            l.onClientKicked();
                        } catch (RemoteException e) {
                            Log.e(TAG, "onClientKicked failed", e);
                        }
                    }
                }
            });
        }
    };

    private final UriDataHandler mSessionHandler = new UriDataHandler() {
        @Override
        public void onData(final int uri, final ByteBuffer data, boolean hasHead) {
            try {
                if (uri == 768) {
                    final PSC_LoginLbsRes res = new PSC_LoginLbsRes();
                    IProtoHelper.unmarshall(data, res);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            onLbsLoginRes(res);
                        }
                    });
                } else if (uri == 1283) {
                    PSC_QueryUserRes res = new PSC_QueryUserRes();
                    IProtoHelper.unmarshall(data, res);
                    onQueryUserRes(res);
                } else if (uri == 1284) {
                    PSC_TransmitMsgRes res = new PSC_TransmitMsgRes();
                    IProtoHelper.unmarshall(data, res);
                    onTransmitRes(res.reqId, res.resCode);
                } else if (uri == 1537) {
                    PSC_TransmitMsgNotify notify = new PSC_TransmitMsgNotify();
                    IProtoHelper.unmarshall(data, notify);
                    ISdkClientListener l = mListener;
                    if (l != null) {
                        l.onClientRecvTrasmitMessage(notify.fromUser, notify.content);
                    }
                }
            } catch (InvalidProtocolData e) {
                // A malformed packet or a failing listener is logged and the packet is dropped; a
                // query whose answer fails to decode stays pending.
                Log.e(TAG, "bad packet, uri " + uri, e);
            } catch (RemoteException e) {
                Log.e(TAG, "listener failed, uri " + uri, e);
            }
        }
    };

    private void onLbsLoginRes(PSC_LoginLbsRes res) {
        // The LBS link is no longer needed once it has answered, whatever the result.
        mLbs.clearLinks();
        mLbs.clearState();
        if (!mWantLogin) {
            return;
        }
        Log.i(TAG, "lbs answered: " + res);
        if (res.resCode != 0) {
            loginFailed(res.resCode, true);
            return;
        }
        // Stored in mConfig, which LinkdManager was built with, before connecting to the linkd
        // addresses from the answer.
        mConfig.setLoginInfo(res.uid, res.name, res.appId, res.clientIp, res.cookie);
        mLinkd.connect(res.linkds, clientVer());
    }

    private void onQueryUserRes(PSC_QueryUserRes res) throws RemoteException {
        Object req;
        synchronized (mRequests) {
            // Get and remove happen under one lock, so a repeated answer for the same reqId finds
            // nothing the second time.
            req = mRequests.get(res.reqId);
            mRequests.remove(res.reqId);
        }
        if (req instanceof String) {
            ISdkClientListener l = mListener;
            // A single-name query reports the first state, or 0 when the answer has none.
            int state = res.states.length > 0 ? res.states[0] : 0;
            if (l != null) {
                l.onUserQueryResult((String) req, state);
            }
        } else if (req instanceof Object[]) {
            Object[] q = (Object[]) req;
            IAppUserQueryListener l = (IAppUserQueryListener) q[0];
            boolean byUid = (Boolean) q[1];
            ArrayList<Integer> foundUids = new ArrayList<Integer>();
            ArrayList<String> foundNames = new ArrayList<String>();
            ArrayList<Integer> missUids = new ArrayList<Integer>();
            ArrayList<String> missNames = new ArrayList<String>();
            // Splits by state, with 0 meaning not found. For a uid query, uids [5, 6] with states
            // [2, 0] give onQuerySucceed with uid 5 and onQueryFailed(1, ...) with uid 6; either
            // call is skipped when its side is empty. The loop expects uids and names to be at
            // least as long as states.
            for (int i = 0; i < res.states.length; i++) {
                if (res.states[i] != 0) {
                    foundUids.add(res.uids[i]);
                    foundNames.add(res.names[i]);
                } else {
                    missUids.add(res.uids[i]);
                    missNames.add(res.names[i]);
                }
            }
            if (!foundUids.isEmpty()) {
                l.onQuerySucceed(toInts(foundUids), foundNames.toArray(new String[0]));
            }
            if (!missUids.isEmpty()) {
                l.onQueryFailed(byUid ? 1 : 0, toInts(missUids), missNames.toArray(new String[0]));
            }
        }
    }

    private static int[] toInts(ArrayList<Integer> list) {
        int[] a = new int[list.size()];
        for (int i = 0; i < a.length; i++) {
            a[i] = list.get(i);
        }
        return a;
    }

    /**
     * Reached by both the answer and the timeout. Whichever comes first removes the entry and
     * reports, so an answer after 3 s reports its code, and the timeout at 10 s then finds
     * nothing.
     */
    private void onTransmitRes(int reqId, int resCode) {
        synchronized (mRequests) {
            if (mRequests.get(reqId) == null) {
                return;
            }
            mRequests.remove(reqId);
        }
        ISdkClientListener l = mListener;
        if (l != null) {
            try {
                l.onClientTrasmitMessageRes(reqId, resCode);
            } catch (RemoteException e) {
                Log.e(TAG, "onClientTrasmitMessageRes failed", e);
            }
        }
    }

    private int sendQuery(int[] uids, String[] names, Object pending) {
        // Registered before sending so an answer that arrives at once still finds its entry; null
        // arrays go out as empty ones.
        int reqId = mConfig.nextSeq();
        synchronized (mRequests) {
            mRequests.put(reqId, pending);
        }
        PCS_QueryUser req = new PCS_QueryUser();
        req.reqId = reqId;
        req.uids = uids == null ? new int[0] : uids;
        req.names = names == null ? new String[0] : names;
        mLinkd.ensureSend(IProtoHelper.protoToByteBuffer(1027, req), 1283);
        return reqId;
    }

    /**
     * Local binder calls run on the caller's thread, so methods that change session state post to
     * mHandler.
     */
    private final IYYClient.Stub mClient = new IYYClient.Stub() {
        @Override
        public void login(final String appId, final String appSecret, int envType, final int authType,
                final String userId, final String userToken, final ISdkClientListener listener) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Any previous session is ended first, so login on a live session starts a
                    // fresh one with the new listener and credentials.
                    doLogout();
                    mListener = listener;
                    mAppId = appId;
                    mAppSecret = appSecret;
                    mAuthType = authType;
                    mUserId = userId;
                    mUserToken = userToken;
                    mWantLogin = true;
                    // after the LBS state reset that doLogout posted
                    mHandler.post(mReconnectTask);
                }
            });
        }

        @Override
        public void logout() {
            // Cleared at once, before the posted logout runs, so no further callbacks reach the
            // app.
            mListener = null;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    doLogout();
                }
            });
        }

        @Override
        public void setLogIPC(ILogIPC ipc) {
            Log.setLogIPC(ipc);
        }

        @Override
        public void setKeepBackground(boolean keep, String broadcastName) {
            mKeepBackground = keep;
            // A started service outlives the app's unbinding.
            if (keep) {
                startService(new Intent(LorlaTorService.this, LorlaTorService.class));
            } else {
                stopSelf();
            }
        }

        @Override
        public boolean isKeepBackground() {
            return mKeepBackground;
        }

        @Override
        public void setDebug(boolean debug) {
            YYDebug.DEBUG = debug;
            Log.setDebug(debug);
        }

        @Override
        public int transmitMsg(String user, String msg) {
            // Unlike login, this runs on the caller's thread: the id is registered, the packet is
            // sent and a timeout is posted before returning.
            final int reqId = mConfig.nextSeq();
            synchronized (mRequests) {
                mRequests.put(reqId, Boolean.TRUE);
            }
            PCS_TransmitMsg req = new PCS_TransmitMsg();
            req.reqId = reqId;
            req.toUser = user;
            req.content = msg;
            mLinkd.ensureSend(IProtoHelper.protoToByteBuffer(1028, req), 1284);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Reports a timeout only if no answer has removed the entry first.
                    onTransmitRes(reqId, YYMobileSDK.TrasmitMessageRes.E_RES_CLIENT_SEND_TIMEOUT.intValue());
                }
            }, TRANSMIT_TIMEOUT);
            return reqId;
        }

        @Override
        public void queryUser(String user) {
            // The name itself is the pending value, so the answer goes to onUserQueryResult with
            // that name.
            sendQuery(null, new String[] { user }, user);
        }

        @Override
        public void queryUserByUid(int[] uids, IAppUserQueryListener listener) {
            // Boolean.TRUE marks a uid query so failures are reported with 1, while
            // queryUserByName's FALSE reports 0.
            sendQuery(uids, null, new Object[] { listener, Boolean.TRUE });
        }

        @Override
        public void queryUserByName(String[] names, IAppUserQueryListener listener) {
            sendQuery(null, names, new Object[] { listener, Boolean.FALSE });
        }

        @Override
        public IConfig config() {
            // The getters hand out the objects built in onCreate, the same ones for every caller.
            return mConfig;
        }

        @Override
        public ISDKState sdkState() {
            return mSdkState;
        }

        @Override
        public ILinkd linkd() {
            return mLinkd;
        }

        @Override
        public IMsgManager msgManager() {
            return mMsgManager;
        }

        @Override
        public IGroupManager groupManager() {
            return mGroupManager;
        }

        @Override
        public ICallManager callManager() {
            return mCallManager;
        }

        @Override
        public IStatManager statManager() {
            return mStatManager;
        }
    };
}
