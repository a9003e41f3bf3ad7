/*
 * Logs a user into a background service, relays that service's events to one app listener on the
 * main thread, and sends and receives 1v1 messages whose peers are known by name on one side and
 * by uid on the other. login saves the credentials and either logs in at once or binds first, and
 * the bind callback then starts the login. Service callbacks arrive through mSdkClientListener and
 * this object (as the user-query listener), and each one is reposted to mUIHandler before
 * mClientListener is touched. A message whose peer's uid or name is not yet in SDKCache is parked
 * there, and a lookup is issued. onQuerySucceed or onQueryFailed later delivers, resends or fails
 * the parked messages. SDKCache, mIsStarted and the log callback guarded by mLogLock are shared
 * across the binder and main threads.
 */
package com.yy.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.os.SystemClock;

import com.yy.sdk.call.CallController;
import com.yy.sdk.call.MediaSdkManager;
import com.yy.sdk.call.data.CallType;
import com.yy.sdk.groupchat.GroupChatImpl;
import com.yy.sdk.linkd.ILinkd;
import com.yy.sdk.linkd.LinkdManager;
import com.yy.sdk.module.group.GroupController;
import com.yy.sdk.module.msg.datatypes.YYMessage;
import com.yy.sdk.outlet.Call;
import com.yy.sdk.outlet.Group;
import com.yy.sdk.outlet.GroupCall;
import com.yy.sdk.outlet.GroupChat;
import com.yy.sdk.outlet.YYGlobals;
import com.yy.sdk.service.IAppUserQueryListener;
import com.yy.sdk.service.ILogIPC;
import com.yy.sdk.service.ILogListener;
import com.yy.sdk.service.ISdkClientListener;
import com.yy.sdk.service.IYYClient;
import com.yy.sdk.util.ChatUtils;
import com.yy.sdk.util.LogUI;
import com.lorlator.mobile.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Acts as the app-facing client, as the listener for uid and name lookups it starts itself, and as
 * the LogUI listener that forwards local log lines to the app's log callback.
 */
public class YYMobileClientImpl extends IAppUserQueryListener.Stub implements YYMobileClient, ILogListener {
    private static final String TAG = "lorlator-client";

    /**
     * Minimum gap in milliseconds between two lookups of the same uid or name, measured with
     * SystemClock.elapsedRealtime. For example, a lookup sent at 10000 blocks a repeat at 12000
     * (gap 2000) and allows one at 13000 (gap 3000).
     */
    private final static long USERQUERY_INTERVAL_TIME = 3000;

    private Context mContext;
    private Handler mUIHandler;

    private IClientListener mClientListener;

    // to save this two params to login after sdk-service bound.
    private String mAppId;
    private String mAppSecret;
    /**
     * Saved along with the user id and token so startLoginOnSvcStarted can replay them. Its
     * intValue is called there, so login must have set it before the service binds.
     */
    private YYMobileSDK.AuthType mAuthType;
    
    private String mUserId;
    private String mUserToken;

    /**
     * Set true only in onLinkdConnected. It is cleared on a bind failure, a kick, a client
     * failure, a login RemoteException and stop.
     */
    private boolean mIsStarted;

    /**
     * Read only in startLoginOnSvcStarted, so a change made by setEnvironment takes effect at the
     * next login.
     */
    private YYMobileSDK.EnvironmentType mEnvType;

    /**
     * Registered by login only when the service was not yet bound. A successful bind continues
     * with the saved credentials, and a failed one is reported as E_UNKNOWN.
     */
    private YYGlobals.IServiceBindListener mSvcBindListener = new YYGlobals.IServiceBindListener() {
        @Override
        public void onYYServiceBound(boolean succ) {
            LogUI.d(TAG, "[client]onYYServiceBound, succ:" + succ);
            if (succ) {
                startLoginOnSvcStarted();
            } else {
                mIsStarted = false;
                notifyClientFailed(YYMobileSDK.ClientError.E_UNKNOWN);
            }
        }
    };

    /**
     * Handed to the service with each login. Its methods run on binder threads, so every path that
     * reaches the app listener goes through mUIHandler.
     */
    private ISdkClientListener mSdkClientListener = new ISdkClientListener.Stub() {
        
        @Override
        public void onLinkdDisconnected() throws RemoteException {
            LogUI.e(TAG, "## linkd was disconnected.");
            
            // A linkd drop is reported as reconnecting and mIsStarted is left as it is. isStarted
            // still returns false while linkd is not in the connected state.
            notifyClientDisconnected();
        }
        
        @Override
        public void onLinkdConnected() throws RemoteException {
            LogUI.i(TAG, "## login/connect success.");
            
            // The flag is set before the started notice is posted, so a listener that calls
            // isStarted from onClientStarted sees true as long as linkd is connected.
            mIsStarted = true;
            notifyClientStarted();
        }
        
        @Override
        public void onClientKicked() throws RemoteException {
            mIsStarted = false;

            mUIHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mClientListener != null) {
                        mClientListener.onClientKicked();
                    }
                }
            });
        }
        
        @Override
        public void onClientFail(int reason) throws RemoteException {
            mIsStarted = false;
            
            notifyClientFailed(YYMobileSDK.ClientError.fromYYError(reason));
        }
        
        @Override
        public void onClientTrasmitMessageRes(int msgId, int reason) throws RemoteException {
            notifyTrasmitMessageRes(msgId, YYMobileSDK.TrasmitMessageRes.fromInt(reason));
        }
        
        @Override
        public void onClientRecvTrasmitMessage(String fromAccount, String content) throws RemoteException {
            notifyRecvTrasmitMessage(fromAccount, content);
        }
        
        @Override
        public void onUserQueryResult(final String userName, final int state) throws RemoteException {
            mUIHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mClientListener != null) {
                        mClientListener.onUserQueryResult(userName, YYMobileSDK.UserState.fromInt(state));
                    }
                }
            });
        }
        
        @Override
        public void on1v1MessageEvent(final YYMessage msg, final long reason) throws RemoteException {
            // The sender name comes from the message itself, or else from the cached uid-to-name
            // mapping.
            String sender = msg.sender;
            if (sender == null) {
                sender = SDKCache.getInstance().getUsernameByUid(msg.uid);
            }

            // The reason is stored on the message so a parked copy still carries it when
            // onQuerySucceed delivers it later through cacheMsgItem.reason.
            msg.reason = reason;
            // With no name known, the message is parked under its uid and a uid lookup starts. The
            // app only sees it once onQuerySucceed supplies the name.
            if (sender == null) {
                SDKCache.getInstance().addMessage(msg.uid, msg);
                
                queryUidIfNeed(msg.uid);

                LogUI.error(TAG, this, "receive msg, cache missed, query!");
            } else {
                final String from = sender;

                mUIHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mClientListener != null) {
                            // check msg cache after query uid/primary name mapping.
                            Vector<YYMessage> cacheMsg = SDKCache.getInstance().getMessage(msg.uid);
                            if (cacheMsg != null) {
                                // Messages parked earlier for this uid are delivered before the
                                // current one, each labelled with the current sender name.
                                for (YYMessage cacheMsgItem : cacheMsg) {
                                    mClientListener.on1v1MessageRes(cacheMsgItem.chatId, from,
                                            cacheMsgItem.content, cacheMsgItem.time,
                                            YYMobileSDK.MSG_DIRECTION.fromInt(cacheMsgItem.direction),
                                            YYMobileSDK.MSG_FAILED_REASON.fromLong(cacheMsgItem.reason));
                                }
                            }
                            // Masking with 0xFFFFFFFFL prints the int uid as unsigned, e.g. -1 is
                            // shown as 4294967295.
                            LogUI.verbose(TAG, this, "[msg from:" + (msg.uid & 0xFFFFFFFFL) + "]" + msg.content
                                + ", result: " + reason + "," + YYMobileSDK.MSG_FAILED_REASON.fromLong(reason));
                            mClientListener.on1v1MessageRes(msg.chatId, from, msg.content, msg.time,
                                    YYMobileSDK.MSG_DIRECTION.fromInt(msg.direction),
                                    YYMobileSDK.MSG_FAILED_REASON.fromLong(reason));
                        }
                    }
                });
            }
        }
    };

    /**
     * The handler is tied to the main looper, so every listener callback posted through it runs on
     * the UI thread, whatever thread posts it.
     */
    public YYMobileClientImpl(Context context) {
        mContext = context;
        mUIHandler = new Handler(Looper.getMainLooper());

        mIsStarted = false;
        mEnvType = YYMobileSDK.EnvironmentType.TYPE_PUSHLISHED; 
    }

    /**
     * Seeds SDKCache with the logged-in user's uid and name from the service config.
     * send1v1Message takes the sender uid from there and getMyUid resolves through the mapping. If
     * the config call throws, seeding is skipped but the started notice is still posted.
     */
    private void notifyClientStarted() {
        IYYClient client = YYGlobals.client();
        if (client != null) {
            try {
                int myuid = client.config().uid();
                String myname = client.config().name();

                LogUI.verbose(TAG, this, "myinfo: [" + (myuid & 0xFFFFFFFFL) + " = " + myname + "]");
                SDKCache.getInstance().setUsername(myname);
                SDKCache.getInstance().setUid(myuid);
                SDKCache.getInstance().updateUidUserName(myuid, myname);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        mUIHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mClientListener != null) {
                    mClientListener.onClientStarted();
                }
                
                // The call controller's listener is registered again here, on the UI thread after
                // start, in addition to the registration in startLoginOnSvcStarted.
                CallController.instance(mContext).setEventListener();
            }
        });
    }
    /**
     * Like the other notify helpers, this checks mClientListener only when the posted runnable
     * runs. A listener removed in between does not get the event.
     */
    private void notifyClientFailed(final YYMobileSDK.ClientError errNo) {
        mUIHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mClientListener != null) {
                    mClientListener.onClientFailed(errNo);
                }
            }
        });
    }
    
    private void notifyClientDisconnected() {
        mUIHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mClientListener != null) {
                    mClientListener.onClientReconnecting();
                }
            }
        });
    }
    
    private void notifyTrasmitMessageRes(final int msgId, final YYMobileSDK.TrasmitMessageRes reason) {
        mUIHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mClientListener != null) {
                    mClientListener.onClientTransmitMessageRes(msgId, reason);
                }
            }
        });
    }
    
    private void notifyRecvTrasmitMessage(final String who, final String what) {
        mUIHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mClientListener != null) {
                    mClientListener.onClientRecvTransmitMessage(who, what);
                }
            }
        });        
    }

    private void notifyCreateGroupRes(final Group group, final boolean success) {
        mUIHandler.post(new Runnable() {
            
            @Override
            public void run() {
                if (mClientListener != null) {
                    mClientListener.onCreateGroupResult(group, success);
                }
            }
        });
    }

    private void notifyFetchGroupRes(final List<Group> groupList, final boolean success) {
        mUIHandler.post(new Runnable() {
            
            @Override
            public void run() {
                if (mClientListener != null) {
                    mClientListener.onFetchAllGroupInfoRes(groupList, success);
                }
            }
        });
    }

    /**
     * Runs once the service is bound, either from login directly or from the bind callback. It
     * pushes log, proxy and environment settings before calling login. Any RemoteException along
     * the way marks the client failed with E_UNKNOWN.
     */
    private void startLoginOnSvcStarted() {
        // 2: published environment, 1: test environment
        int envType = 2;
        if (mEnvType == YYMobileSDK.EnvironmentType.TYPE_TEST) {
            envType = 1;
        }

        // Group and call event listeners are put in place before the login request, ready for the
        // session's events.
        GroupController.instance(mContext).setEventListener();
        CallController.instance(mContext).setEventListener();

        try {
            // A callback set before the service was bound could not reach it, since client() was
            // null in setLogCallback. The choice is therefore replayed here under mLogLock.
            synchronized (mLogLock) {
                if (mLogCallback == null) {
                    YYGlobals.client().setLogIPC(null);
                } else {
                    YYGlobals.client().setLogIPC(mLogIPC);
                }
            }
            
            // set proxy
            SDKCache sdkCache = SDKCache.getInstance();
            // Null proxy strings are sent as empty strings; the port and auth flag go as stored.
            // Values come from setProxy, so they must be set before login to apply.
            YYGlobals.client().sdkState().setProxy(null == sdkCache.mProxyIp ? "" : sdkCache.mProxyIp,
                    sdkCache.mProxyPort, sdkCache.mEnableAuth,
                    null == sdkCache.mAuthName ? "" : sdkCache.mAuthName,
                    null == sdkCache.mAuthPasswd ? "" : sdkCache.mAuthPasswd);

            // The result is not returned here. It comes back asynchronously as onLinkdConnected or
            // onClientFail on mSdkClientListener.
            YYGlobals.client().login(mAppId, mAppSecret, envType, mAuthType.intValue(), mUserId, mUserToken,
                    mSdkClientListener);
        } catch (RemoteException e) {
            e.printStackTrace();
            mIsStarted = false;
            notifyClientFailed(YYMobileSDK.ClientError.E_UNKNOWN);
        }
    }

    /**
     * Always overwrites the saved credentials. When already bound, the login request is issued on
     * the caller's thread. Otherwise binding starts and the login waits for onYYServiceBound.
     */
    @Override
    public void login(String appId, String secret, YYMobileSDK.AuthType authType, String userId, String userToken) {
        // 1. save config, and wait for service bound.
        mAppId = appId;
        mAppSecret = secret;
        mAuthType = authType;
        mUserId = userId;
        mUserToken = userToken;

        // 2. bind service if need.
        if (YYGlobals.isBound()) {
            startLoginOnSvcStarted();
            LogUI.i(TAG, "[client]login:" + userId + ",already bound.");
        } else {
            YYGlobals.setBindListener(mSvcBindListener);
            YYGlobals.bind(mContext);
            LogUI.i(TAG, "[client]login:" + userId + ",start bind...");
        }
    }

    @Override
    public void addClientListener(IClientListener listener) {
        // There is a single listener slot, so adding a listener replaces any previous one.
        mClientListener = listener;
    }

    @Override
    public void removeClientListener(IClientListener listener) {
        // Clears the slot, whatever listener is passed.
        mClientListener = null;
    }

    @Override
    public boolean isStarted() {
        // Both the flag and a live linkd connection state are required. Either one alone gives
        // false.
        if(!mIsStarted){
            LogUI.i(TAG, "[client]SDK is not started.");
            return false;
        }

        boolean isLinkdConnected = isLinkdConnected();
        LogUI.i(TAG, "[client]linkd is connected:" + isLinkdConnected);
        return isLinkdConnected;
    }

    @Override
    public void stop() {
        LogUI.i(TAG, "[client]stop!!!");

        // The flag is cleared first. A failed logout is only printed, and the unbind and SDKCache
        // clear still run.
        mIsStarted = false;

        IYYClient client = YYGlobals.client();
        if (client != null) {
            try {
                client.logout();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        YYGlobals.unbind();

        SDKCache.getInstance().clear();
    }

    @Override
    public void setKeepAliveInBackground(boolean keep, String broadcatName) {
        IYYClient client = YYGlobals.client();
        if (client != null) {
            try {
                client.setKeepBackground(keep, broadcatName);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean isKeepInBackground() {
        IYYClient client = YYGlobals.client();
        if (client != null) {
            try {
                return client.isKeepBackground();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        // Returns false both when no client is bound and when the remote call throws.
        return false;
    }

    @Override
    public Call call(CallType type, String remoteUid) {
        
        // Starts a name lookup for the callee if its uid is unknown. The call is placed right
        // away, whatever the lookup's outcome.
        queryNameIfNeed(remoteUid);
        
        return CallController.instance(mContext).call(remoteUid, type, type);
    }

    @Override
    public void onIncomingCall(Call call) {
        if (mClientListener != null)
            mClientListener.onIncomingCall(call);
    }
    
    @Override
    public void onMissIncomingCall(String remoteUid) {
        if (mClientListener != null)
            mClientListener.onMissIncomingCall(remoteUid);
    }

    @Override
    public Call getIncomingCall(int vcallId) {
        return CallController.instance(mContext).getIncomingCall(vcallId);
    }

    @Override
    public GroupCall groupCall(String sid, List<String> uidList) {
        return null;
    }

    @Override
    public void enableDebug(boolean enable) {
        IYYClient client = YYGlobals.client();
        if (client != null) {
            try {
                client.setDebug(enable);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        // Local log verbosity is either VERBOSE or ERROR. The media debug flag is a static shared
        // by all users of MediaSdkManager.
        if (enable) {
            Log.setLogLevel(android.util.Log.VERBOSE);
        } else {
            Log.setLogLevel(android.util.Log.ERROR);
        }

        MediaSdkManager.sIsDebug = enable;
    }

    
    /**
     * return GroupChat object, or null if the SDK is busy or the group chat fails to start
     * @param groupChannel
     * @return GroupChat
     */
    @Override
    public GroupChat joinGroupChat(String groupChannel) {
        // Only one call or group-chat session may hold the SDK state, and a busy SDK makes the
        // join return null.
        if(SDKCache.getInstance().isSdkBusy()) {
            LogUI.e(TAG, "[yymobilesdk]"+"join groupchat failed. state = " + SDKCache.getInstance().getSdkCallState());
            return null;
        }
        // The state is claimed before start so isSdkBusy reports busy while starting. It is reset
        // to idle on failure so later joins are not blocked.
        SDKCache.getInstance().setSdkCallState(SDKCache.SDK_CALL_STATE.SDK_GROUPCHAT);

        GroupChatImpl grpChatImpl = new GroupChatImpl(mContext, mUIHandler, groupChannel);
        if (!grpChatImpl.start()) {
            SDKCache.getInstance().setSdkCallState(SDKCache.SDK_CALL_STATE.SDK_IDLE);
            return null;
        }
        return grpChatImpl;
    }

    @Override
    public void setEnvironment(YYMobileSDK.EnvironmentType type) {
        mEnvType = type; 
    }

    @Override
    public int transmitMsg(String remoteUid, String msg) {
        IYYClient client = YYGlobals.client();
        if (client != null) {
            try {
                return client.transmitMsg(remoteUid, msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        LogUI.i(TAG, "client == null");
        // Returns -1 when no client is bound or when the remote call throws.
        return -1;
    }

    @Override
    public String getUserId() {
        return mUserId;
    }

    @Override
    public int getMyUid() {
        // Resolves the logged-in user's uid through the name mapping seeded in
        // notifyClientStarted. Elsewhere in this class, 0 is treated as no mapping.
        int uid = SDKCache.getInstance().getUidByUserName(mUserId);
        LogUI.v(TAG, "get uid, my uid = "+ (uid & 0xFFFFFFFFL));
        return uid;
    }

    @Override
    public void queryUserState(String remoteUid) {
        // The lookup is fire-and-forget. Its answer arrives through onUserQueryResult on
        // mSdkClientListener.
        LogUI.e(TAG, "querying user:" + remoteUid);
        IYYClient client = YYGlobals.client();
        if (client != null) {
            try {
                client.queryUser(remoteUid);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void setOutSideBusy(boolean isBusy) {
        SDKCache.getInstance().setOutsideBusy(isBusy);
    }

    @Override
    public boolean isOutSideBusy() {
        return SDKCache.getInstance().isOutsideBusy();
    }

    private boolean isLinkdConnected() {
        // Stays 0 when linkd is unavailable or connectState throws, and that value is what gets
        // compared with STATE_CONNECTED.
        int eConnected = 0;
        ILinkd linkd = YYGlobals.linkd();
        if (linkd != null) {
            try {
                eConnected = linkd.connectState();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return eConnected == LinkdManager.STATE_CONNECTED;
    }

    /**
     * Resends the messages queued for userName once its uid is known. A failed send is printed and
     * the loop goes on with the next message.
     */
    private void flushSendMessage(int uid, String userName) {
        Vector<YYMessage> cacheMsg = SDKCache.getInstance().getSendMessage(userName);
        if (cacheMsg != null) {
            for (YYMessage cacheMsgItem : cacheMsg) {
                LogUI.verbose(TAG, this, "[Cache Message]sendMsg to [" + userName
                        + "], uid = " + (uid & 0xFFFFFFFFL) + ", content: "
                        + new String(cacheMsgItem.content));
                // Queued messages were built while the uid was 0, so their chatId is recomputed
                // from the real uid before sending.
                cacheMsgItem.chatId = ChatUtils.genChatIdByUid(uid);
                try {
                    YYGlobals.msgManager().sendWithSeq(cacheMsgItem);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns either a MSG_FAILED_REASON code or a message id or send result. The checks run in
     * order: empty content, missing receiver, sending to oneself, then connectivity.
     */
    @Override
    public long send1v1Message(String remoteUid, byte[] msgContent) {
        if (msgContent == null || msgContent.length == 0) {
            return YYMobileSDK.MSG_FAILED_REASON.MSG_SEND_EMPTY_ONE.longValue();
        }

        if (remoteUid == null || remoteUid.length() == 0) {
            return YYMobileSDK.MSG_FAILED_REASON.MSG_INVALID_RECEIVER.longValue();
        }

        if (remoteUid.equals(mUserId)) {
            return YYMobileSDK.MSG_FAILED_REASON.MSG_SEND_TO_MYSELF.longValue();
        }
        // Without a bound service or its linkd (before start, after stop) the send is refused as
        // disconnected. A RemoteException from the connectivity check does not stop the send;
        // the code falls through and tries anyway.
        try {
            ILinkd linkd = YYGlobals.isBound() ? YYGlobals.linkd() : null;
            if (linkd == null || !linkd.isConnected()) {
                return YYMobileSDK.MSG_FAILED_REASON.MSG_SERVER_DISCONNECT.longValue();
            }

        } catch (RemoteException e1) {
            e1.printStackTrace();
        }

        // A result of 0 means the receiver's uid is not cached yet, which selects the
        // queue-and-look-up path below.
        int uid = SDKCache.getInstance().getUidByUserName(remoteUid);

        final YYMessage yymMessage = YYMessage.getInstance("");

        yymMessage.chatId = ChatUtils.genChatIdByUid(uid);
        // The sender uid is the logged-in user's uid seeded by notifyClientStarted.
        yymMessage.uid = SDKCache.getInstance().getUid();
        yymMessage.status = 1;
        yymMessage.direction = 0;
        yymMessage.content = msgContent;
        yymMessage.time = System.currentTimeMillis();
        try {
            // The id is the service's next sequence number. If that call throws, the id keeps
            // whatever YYMessage.getInstance set.
            yymMessage.id = YYGlobals.config().nextSeq();
        } catch (RemoteException e1) {
            e1.printStackTrace();
        }

        // For an unknown receiver the message is queued by name and a name lookup starts.
        // onQuerySucceed flushes the queue, and onQueryFailed reports each queued message as
        // MSG_SEND_NO_PEER_INFO.
        if (uid == 0) {
            LogUI.info(TAG, this, "[Cache Message]sendMsg to [" + remoteUid + "], content: "
                    + new String(msgContent));
            // no uid<->name mapping, cache the message and send later.
            SDKCache.getInstance().addSendMessage(remoteUid, yymMessage);
            queryNameIfNeed(remoteUid);
        } else {
            // Earlier queued messages for this receiver are flushed first, so they go out before
            // the new one.
            flushSendMessage(uid, remoteUid);
            
            LogUI.verbose(TAG, this,
                    "sendMsg to [" + remoteUid + "], uid = " + (uid & 0xFFFFFFFFL)
                            + ", content: " + new String(msgContent));
            try {
                // On success the service's send result is returned. If the send throws, control
                // falls through to return the message id.
                return YYGlobals.msgManager().sendWithSeq(yymMessage);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        return yymMessage.id;
    }

    /**
     * Returns false when no lookup is needed (uid 0 or name already known) and true otherwise,
     * even when the interval suppresses the actual query.
     */
    public boolean queryUidIfNeed(int uid) {
        LogUI.verbose(TAG, this, "query uid = " + (uid & 0xFFFFFFFFL));
        
        if (uid == 0
                || SDKCache.getInstance().getUsernameByUid(uid) != null) {
            return false;
        }
        
        long curTime = SystemClock.elapsedRealtime();
        long lastQueryTime = SDKCache.getInstance().getLastUidQueryTime(uid);
        
        if (lastQueryTime == 0 || (curTime - lastQueryTime) >= USERQUERY_INTERVAL_TIME) {
            SDKCache.getInstance().updateLastUidQueryTime(uid, curTime);
            
            int[] uids = {uid};
            try {
                // This object is passed as the result listener, so the answer lands in
                // onQuerySucceed or onQueryFailed.
                YYGlobals.client().queryUserByUid(uids, this);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        return true;
    }
    
    /**
     * Same scheme as queryUidIfNeed, but keyed by name. An empty name, the user's own id or an
     * already-mapped name returns false and sends nothing.
     */
    public boolean queryNameIfNeed(String name) {
        LogUI.verbose(TAG, this, "query name = " + name);
        
        if (name == null 
                || name.length() <= 0 
                || name.equals(mUserId) 
                || SDKCache.getInstance().getUidByUserName(name) != 0) {
            return false;
        }

        long curTime = SystemClock.elapsedRealtime();
        long lastQueryTime = SDKCache.getInstance().getLastNameQueryTime(name);

        // send batch query 
        if (lastQueryTime == 0 || (curTime - lastQueryTime) >= USERQUERY_INTERVAL_TIME) {
            SDKCache.getInstance().updateLastNameQueryTime(name, curTime);

            // append MY name into query list.
            String[] names = { name, mUserId };
            try {
                YYGlobals.client().queryUserByName(names, this);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        
        return true;
    }

    /**
     * Runs on a binder thread, and uids and names are read as parallel arrays paired by index. The
     * mapping is stored first, so the flush and later lookups see it. Then parked received
     * messages are delivered and queued sends flushed on the main thread.
     */
    @Override
    public void onQuerySucceed(int[] uids, String[] names) throws RemoteException {

        // If either array is empty, nothing is updated or delivered.
        if (uids.length == 0 || names.length == 0) {
            return;
        }

        // update uid<-->name record first.
        SDKCache.getInstance().updateUidUserName(uids, names);

        for (int i = 0; i < uids.length; ++i) {
            // Clearing the stored query times lets a later lookup for these users go out without
            // waiting for the interval.
            SDKCache.getInstance().removeQueryTime(uids[i], names[i]);
        }

        mUIHandler.post(new Runnable() {
            @Override
            public void run() {
                // check received-msg-cache, if received new msg after query
                // primary name,
                // and failed because of no uid<->name mapping data, we will
                // received the
                // corresponding callback for the msgs.
                for (int iLoop = 0; iLoop < uids.length; ++iLoop) {
                    Vector<YYMessage> cacheMsg = SDKCache.getInstance().getMessage(
                            uids[iLoop]);
                    if (cacheMsg != null && mClientListener != null) {
                        for (YYMessage cacheMsgItem : cacheMsg) {
                            mClientListener.on1v1MessageRes(cacheMsgItem.chatId,
                                    names[iLoop], cacheMsgItem.content,
                                    cacheMsgItem.time,
                                    YYMobileSDK.MSG_DIRECTION.fromInt(cacheMsgItem.direction),
                                    YYMobileSDK.MSG_FAILED_REASON.fromLong(cacheMsgItem.reason));
                        }
                    }
                }

                // retry send msg for these queried users.
                for (int i = 0; i < names.length; ++i) {
                    // Flushing happens on the main thread and uses each uid paired with its name.
                    // Own-user entries from the appended mUserId are flushed too.
                    flushSendMessage(uids[i], names[i]);
                }
            }
        });
    }

    /**
     * Handles only the case where uidOrName is 0, in which it walks the names. Each message queued
     * for a name is reported to the app as MSG_SEND_NO_PEER_INFO.
     */
    @Override
    public void onQueryFailed(int uidOrName, int[] uids, String[] names)
            throws RemoteException {

        LogUI.error(TAG, this, "query failed!");

        if (uidOrName != 0 || (uids == null && names == null)) {
            return;
        }

        for (final String name : names) {
            final Vector<YYMessage> cacheMsg = SDKCache.getInstance()
                    .getSendMessage(name);
            if (cacheMsg != null) {
                LogUI.error(TAG, this, "message send to [" + name
                        + "] failed, query server no userinfo, message size["
                        + cacheMsg.size() + "]");

                // The queued vector is captured and delivered on the main thread. The listener is
                // checked only when the runnable runs.
                mUIHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (mClientListener == null) {
                            return;
                        }
                        for (YYMessage msg : cacheMsg) {
                            mClientListener.on1v1MessageRes(msg.chatId, name,
                                    msg.content, msg.time,
                                    YYMobileSDK.MSG_DIRECTION.fromInt(msg.direction),
                                    YYMobileSDK.MSG_FAILED_REASON.MSG_SEND_NO_PEER_INFO);
                        }
                    }
                });
            }
        }
    }

    @Override
    public void createGroup(String name, List<String> inviteList) {
        // Invitees with a cached uid are included. For each unknown name a lookup is started, but
        // that name is left out of this group request.
        List<Integer> uidList = new ArrayList<Integer>();
        if (inviteList != null) {
            for (String s : inviteList) {
                int uid = SDKCache.getInstance().getUidByUserName(s);
                if (uid != 0) {
                    uidList.add(uid);
                } else {
                    queryNameIfNeed(s);
                }
            }
        }
        if (uidList.size() == 0) {
            // An empty uid list is never passed on: a fixed constant uid is added when no invitee
            // resolved.
            uidList.add(111111111);
        }
        GroupController.instance(mContext).group(name, uidList);
    }

    @Override
    public void fetchAllGroup() {
        GroupController.instance(mContext).pullMyGroups();
    }

    @Override
    public Group getGroupByGroupId(long gid) {
        return GroupController.instance(mContext).getGroupByGroupId(gid);
    }

    @Override
    public void onCreateGroupResult(Group group, boolean success) {
        // Group results are reposted to the main thread through the notify helpers. onIncomingCall
        // and onMissIncomingCall, by contrast, call the listener on the thread they are called
        // from.
        notifyCreateGroupRes(group, success);
    }

    @Override
    public void onFetchAllGroupInfoRes(List<Group> groupList, boolean success) {
        notifyFetchGroupRes(groupList, success);
    }

    @Override
    public void ensure1v1MessageOrder(boolean ensureOrder) {
        LogUI.info(TAG, this, "ensure1v1MessageOrder, isOrder = " + ensureOrder);
        try {
            YYGlobals.msgManager().ensure1v1MessageOrder(ensureOrder);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
    @Override
    public void setProxy(String proxyIp, int proxyPort, boolean isEnableAuth, String accountName, String accountPasswd) {
        //只能在用户未登录时调用该函数
        LogUI.info(TAG, this, ">-- setProxy --<");
        // Only stored in SDKCache. startLoginOnSvcStarted sends it to the service at the next
        // login.
        SDKCache.getInstance().setProxy(proxyIp, proxyPort,isEnableAuth, accountName, accountPasswd);
    }
    
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    /** log callback */
    @Override
    public void onLog(final int loglevel, final String tag, final String log) {
        // Receives log lines from the local LogUI and forwards them to the app's callback on the
        // main thread. The callback is read under mLogLock when the runnable runs.
        mUIHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (mLogLock) {
                    if (mLogCallback != null) {
                        mLogCallback.onLog(loglevel, tag, log);
                    }
                }
            }
        });
    }

    @Override
    public void onLogThrow(final int loglevel, final String tag, final String log, final Throwable th) {
        mUIHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (mLogLock) {
                    if (mLogCallback != null) {
                        mLogCallback.onLogThrow(loglevel, tag, log, th);
                    }
                }
            }
        });
    }

    /**
     * Guarded by mLogLock. It is written in setLogCallback and read on the main thread and in
     * startLoginOnSvcStarted.
     */
    private ILogCallback mLogCallback = null;
    private Object mLogLock = new Object();

    /**
     * Stub handed to the service so its log lines come back into this process. It carries only
     * plain lines; there is no throwable variant.
     */
    private ILogIPC mLogIPC = new ILogIPC.Stub() {
        @Override
        public void onLog(final int loglevel, final String tag, final String log) throws RemoteException {
            mUIHandler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (mLogLock) {
                        if (mLogCallback != null) {
                            mLogCallback.onLog(loglevel, tag, log);
                        }
                    }
                }
            });
        }
    };

    /**
     * Routes both local LogUI output (through this object) and service logs (through mLogIPC).
     * When no client is bound, the service side is applied at the next startLoginOnSvcStarted. The
     * callback is stored last under the lock, even if the remote call threw.
     */
    @Override
    public void setLogCallback(ILogCallback callback) {
        try {
            if (callback == null) {
                LogUI.setListener(null);
                if (YYGlobals.client() != null) {
                    YYGlobals.client().setLogIPC(null);
                }
            } else {
                LogUI.setListener(this);
                if (YYGlobals.client() != null) {
                    YYGlobals.client().setLogIPC(mLogIPC);
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        synchronized (mLogLock) {
            mLogCallback = callback;
        }
    }
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    
    
}
