/*
 * Turns IGroupManager requests into PGroupOp packets sent over the linkd DataSource, and turns
 * PGroupOpRes replies and server pushes back into IGroupEventListener callbacks. The constructor
 * registers this object for each reply URI and each push URI. onData decodes each packet on the
 * thread that delivers it, then posts dispatch to the main looper. There, a chain of URI checks
 * builds the info object for the event. Two maps carry state between a request and its answer,
 * pending call invitations by gid and unacknowledged messages by request id; each map is guarded
 * by locking on itself and emptied by reset.
 */
package com.yy.sdk.module.group;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import com.yy.sdk.YYMobileSDK.MSG_DIRECTION;
import com.yy.sdk.YYMobileSDK.MSG_FAILED_REASON;
import com.yy.sdk.module.group.data.BindGroupResInfo;
import com.yy.sdk.module.group.data.CreateGroupResInfo;
import com.yy.sdk.module.group.data.GroupMemberInner;
import com.yy.sdk.module.group.data.GroupMemberStateInfo;
import com.yy.sdk.module.group.data.GroupStateInfo;
import com.yy.sdk.module.group.data.InviteGroupInfo;
import com.yy.sdk.module.group.data.InviteGroupResInfo;
import com.yy.sdk.module.group.data.InviteMediaGroupInfo;
import com.yy.sdk.module.group.data.KickUserResInfo;
import com.yy.sdk.module.group.data.LeaveGroupInfo;
import com.yy.sdk.module.group.data.NotifyGroupFlag;
import com.yy.sdk.module.group.data.NotifyKickedInfo;
import com.yy.sdk.module.group.data.UserGroupInfo;
import com.yy.sdk.module.msg.datatypes.YYMessage;
import com.yy.sdk.outlet.Group.GroupMember.GroupRole;
import com.yy.sdk.proto.DataSource;
import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.UriDataHandler;
import com.yy.sdk.proto.group.PGroupInfo;
import com.yy.sdk.proto.group.PGroupMember;
import com.yy.sdk.proto.group.PGroupOp;
import com.yy.sdk.proto.group.PGroupOpRes;
import com.yy.sdk.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The service side of groups: turns IGroupManager requests into PGroupOp packets on linkd and the
 * PGroupOpRes answers and pushes into IGroupEventListener calls, made on the main thread.
 */
public class GroupManager extends IGroupManager.Stub implements UriDataHandler {
    private static final String TAG = "lorlator-group";

    private final DataSource mLinkd;
    /**
     * Bound to the main looper, so every listener callback that onData posts runs on the main
     * thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Starts at 1, so an assigned id is never 0, the value send treats as not yet assigned.
     */
    private final AtomicInteger mReqId = new AtomicInteger(1);
    /**
     * Volatile so a listener set on a binder thread is seen by the main-thread runnables; each
     * runnable reads it once into a local.
     */
    private volatile IGroupEventListener mListener;
    /** gid to {sid, inviter} of call invitations not yet joined. */
    private final Map<Long, int[]> mIncomingCalls = new HashMap<Long, int[]>();
    /** Sent group messages by request id, until the server acknowledges them. */
    private final Map<Integer, YYMessage> mSendingMsgs = new HashMap<Integer, YYMessage>();

    public GroupManager(Context context, DataSource linkd) {
        mLinkd = linkd;
        // Replies are registered at request URI plus 256, the same keys dispatch tests and the
        // reply URI handed to ensureSend.
        for (int uri : PGroupOp.REQUEST_URIS) {
            mLinkd.regUriHandler(uri + 256, this);
        }
        // Pushes arrive on their own URIs, with no request of ours behind them.
        for (int uri : PGroupOpRes.PUSH_URIS) {
            mLinkd.regUriHandler(uri, this);
        }
    }

    /** Forgets what belonged to the ended session. */
    public void reset() {
        // Each map is cleared under its own lock, the same one every other user of that map holds.
        synchronized (mIncomingCalls) {
            mIncomingCalls.clear();
        }
        synchronized (mSendingMsgs) {
            mSendingMsgs.clear();
        }
    }

    /**
     * Returns 0 when linkd accepted the packet, and 1 when linkd is disconnected or the send
     * reports failure. The int-returning API methods pass this code straight back.
     */
    private int send(int uri, PGroupOp op, boolean needRes) {
        if (!mLinkd.isConnected()) {
            Log.w(TAG, "[GroupManager] linkd not connected, drop uri " + uri);
            return 1;
        }
        // A preset id, such as the one sendMessage sets, is kept so the reply can be matched to
        // it; otherwise the next counter value is taken.
        if (op.mReqId == 0) {
            op.mReqId = mReqId.getAndIncrement();
        }
        ByteBuffer bb = IProtoHelper.protoToByteBuffer(uri, op);
        // Requests that expect an answer go through ensureSend with their reply URI; the rest use
        // plain send.
        boolean sent = needRes ? mLinkd.ensureSend(bb, uri + 256) : mLinkd.send(bb);
        return sent ? 0 : 1;
    }

    private static PGroupOp op(long gid) {
        PGroupOp op = new PGroupOp();
        op.mGid = gid;
        return op;
    }

    /**
     * Lets callers pass null while the packet always carries an array, empty when no uids were
     * given.
     */
    private static int[] notNull(int[] a) {
        return a == null ? new int[0] : a;
    }

    @Override
    public void setGroupEventListener(IGroupEventListener listener) {
        mListener = listener;
    }

    @Override
    public boolean onUIPing(long gid) {
        // Sent with plain send, so true means only that linkd took the packet; any answer arrives
        // later as onCallPingRes.
        return send(PGroupOp.URI_PING, op(gid), false) == 0;
    }

    @Override
    public int getIncomingGroupCallSid(long gid) {
        synchronized (mIncomingCalls) {
            int[] call = mIncomingCalls.get(gid);
            // 0 means no pending invitation for this gid; slot 0 holds the sid and slot 1 the
            // inviter.
            return call == null ? 0 : call[0];
        }
    }

    @Override
    public int getIncomingGroupCallInviter(long gid) {
        synchronized (mIncomingCalls) {
            int[] call = mIncomingCalls.get(gid);
            return call == null ? 0 : call[1];
        }
    }

    @Override
    public int createGroup(int groupNo, byte[] name, int[] uids) {
        // No gid exists yet, so 0 is sent; the gid in the reply is passed on in
        // CreateGroupResInfo.
        PGroupOp op = op(0);
        op.mGroupNo = groupNo;
        op.mData = name;
        op.mUids = notNull(uids);
        return send(PGroupOp.URI_CREATE, op, true);
    }

    @Override
    public int inviteGroup(long gid, byte[] name, int[] uids) {
        PGroupOp op = op(gid);
        op.mData = name;
        op.mUids = notNull(uids);
        return send(PGroupOp.URI_INVITE, op, true);
    }

    @Override
    public void kickSomeOne(long gid, int[] uids) {
        PGroupOp op = op(gid);
        op.mUids = notNull(uids);
        send(PGroupOp.URI_KICK, op, true);
    }

    @Override
    public void kickMediaChannel(long gid, int sid, int[] uids) {
        PGroupOp op = op(gid);
        op.mSid = sid;
        op.mUids = notNull(uids);
        // Sent without a reply URI, and the send result is dropped.
        send(PGroupOp.URI_KICK_MEDIA, op, false);
    }

    @Override
    public void leaveGroup(long gid) {
        send(PGroupOp.URI_LEAVE, op(gid), true);
    }

    @Override
    public void requestJoinGroup(long gid) {
        send(PGroupOp.URI_JOIN, op(gid), true);
    }

    @Override
    public void updateGroupName(long gid, byte[] name) {
        PGroupOp op = op(gid);
        op.mData = name;
        send(PGroupOp.URI_UPDATE_NAME, op, true);
    }

    @Override
    public void getGroupRole(long gid) {
        send(PGroupOp.URI_GET_ROLE, op(gid), true);
    }

    @Override
    public int startMediaGroupCall(long gid, int[] uids) {
        PGroupOp op = op(gid);
        op.mUids = notNull(uids);
        return send(PGroupOp.URI_START_CALL, op, true);
    }

    @Override
    public void joinMediaGroupCall(long gid) {
        // The pending invitation is forgotten before sending, so getIncomingGroupCallSid returns 0
        // from here on even if the send fails.
        synchronized (mIncomingCalls) {
            mIncomingCalls.remove(gid);
        }
        send(PGroupOp.URI_JOIN_CALL, op(gid), true);
    }

    @Override
    public int inviteMediaGroupCall(long gid, int sid, int[] uids) {
        PGroupOp op = op(gid);
        op.mSid = sid;
        op.mUids = notNull(uids);
        return send(PGroupOp.URI_INVITE_CALL, op, true);
    }

    @Override
    public void leaveMediaChannel(long gid, int sid) {
        PGroupOp op = op(gid);
        op.mSid = sid;
        send(PGroupOp.URI_LEAVE_CHANNEL, op, false);
    }

    @Override
    public void leaveMediaGroupCall(long gid) {
        send(PGroupOp.URI_LEAVE_CALL, op(gid), false);
    }

    @Override
    public void answerMediaGroupCall(long gid, int sid, boolean accept) {
        // Cleared whether the call is accepted or declined, again before the packet is sent.
        synchronized (mIncomingCalls) {
            mIncomingCalls.remove(gid);
        }
        PGroupOp op = op(gid);
        op.mSid = sid;
        // Accept travels as flag 1 and decline as 0.
        op.mFlag = accept ? 1 : 0;
        send(PGroupOp.URI_ANSWER_CALL, op, false);
    }

    @Override
    public int bindMediaGroupCall(int sid, int[] inviters, int[] members) {
        // No gid is sent; the call is named by sid, with inviters in the second uid array and
        // members in the first.
        PGroupOp op = op(0);
        op.mSid = sid;
        op.mUids2 = notNull(inviters);
        op.mUids = notNull(members);
        return send(PGroupOp.URI_BIND_CALL, op, true);
    }

    @Override
    public void pullGroupStatus(long gid) {
        send(PGroupOp.URI_PULL_STATUS, op(gid), true);
    }

    @Override
    public void fetchMyGroups(long gid) {
        send(PGroupOp.URI_FETCH_GROUPS, op(gid), true);
    }

    @Override
    public void pullMeidaGroupInfo(long gid) {
        send(PGroupOp.URI_PULL_MEDIA_INFO, op(gid), true);
    }

    @Override
    public void subscribeGroupCall(long gid) {
        send(PGroupOp.URI_SUBSCRIBE, op(gid), true);
    }

    @Override
    public void pullGroupName(long[] gids) {
        PGroupOp op = op(0);
        // Null becomes an empty array; the reply lists one gid and name for each group in
        // res.mGroups.
        op.mGids = gids == null ? new long[0] : gids;
        send(PGroupOp.URI_PULL_NAME, op, true);
    }

    @Override
    public void pullMyRole(long gid) {
        send(PGroupOp.URI_GET_ROLE, op(gid), true);
    }

    @Override
    public int joinMediaChannel(long gid, int sid) {
        PGroupOp op = op(gid);
        op.mSid = sid;
        return send(PGroupOp.URI_JOIN_CHANNEL, op, true);
    }

    @Override
    public void regetMediaChannel(long gid, int sid) {
        PGroupOp op = op(gid);
        op.mSid = sid;
        send(PGroupOp.URI_REGET_CHANNEL, op, true);
    }

    @Override
    public void updateGroupFlag(long gid, int flag, short opType, int[] uids) {
        PGroupOp op = op(gid);
        op.mFlag = flag;
        op.mOpType = opType;
        op.mUids = notNull(uids);
        send(PGroupOp.URI_UPDATE_FLAG, op, true);
    }

    @Override
    public void updateGroupAlias(long gid, String alias) {
        PGroupOp op = op(gid);
        // Text goes out as bytes in the platform default charset, and str decodes reply bytes the
        // same way; null sends null data.
        op.mData = alias == null ? null : alias.getBytes();
        send(PGroupOp.URI_UPDATE_ALIAS, op, true);
    }

    @Override
    public void updateGroupExtension(long gid, String extension) {
        PGroupOp op = op(gid);
        op.mData = extension == null ? null : extension.getBytes();
        send(PGroupOp.URI_UPDATE_EXTENSION, op, true);
    }

    @Override
    public long sendMessage(YYMessage msg) {
        // The message's chatId serves as the gid. The request id is taken here rather than in send
        // so that it can key mSendingMsgs before the packet leaves.
        PGroupOp op = op(msg.chatId);
        op.mReqId = mReqId.getAndIncrement();
        op.mData = msg.content;
        synchronized (mSendingMsgs) {
            mSendingMsgs.put(op.mReqId, msg);
        }
        // If the send fails, the pending entry is withdrawn and the message is reported at once as
        // outbound with a network-down reason, so the caller does not wait for a reply.
        if (send(PGroupOp.URI_SEND_MSG, op, true) != 0) {
            synchronized (mSendingMsgs) {
                mSendingMsgs.remove(op.mReqId);
            }
            msg.direction = MSG_DIRECTION.MSG_DIR_OUTBOUND.intValue();
            dispatchMessage(msg, MSG_DIRECTION.MSG_DIR_OUTBOUND.intValue(), MSG_FAILED_REASON.MSG_NETWORK_DOWN.longValue());
        }
        // The value returned is the message's own id, not the request id used on the wire.
        return msg.id;
    }

    @Override
    public void onData(final int uri, ByteBuffer data, boolean hasHead) {
        // Fields are read little-endian; when present, the header is skipped so that unmarshall
        // starts at the body.
        data.order(ByteOrder.LITTLE_ENDIAN);
        if (hasHead) {
            IProtoHelper.skipHeader(data);
        }
        final PGroupOpRes res = new PGroupOpRes();
        try {
            // A packet that fails to decode is logged and dropped here and never reaches the
            // listener.
            res.unmarshall(data);
        } catch (InvalidProtocolData e) {
            Log.e(TAG, "[GroupManager] bad packet, uri " + uri, e);
            return;
        }
        // Only the decoded result crosses to the main thread; all dispatch work, including the map
        // updates, happens there.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Read once, so a concurrent setGroupEventListener cannot swap listeners partway
                // through; with no listener set, the event is lost rather than queued.
                IGroupEventListener l = mListener;
                if (l == null) {
                    Log.w(TAG, "[GroupManager] no listener for uri " + uri);
                    return;
                }
                try {
                    dispatch(l, uri, res);
                } catch (RemoteException e) {
                    // A failing listener only ends dispatch of this one event; later packets are
                    // still delivered.
                    Log.e(TAG, "[GroupManager] listener failed, uri " + uri, e);
                }
            }
        });
    }

    private void dispatch(IGroupEventListener l, int uri, PGroupOpRes res) throws RemoteException {
        // Runs before every branch, so the app's uid-to-name cache is filled before the event that
        // mentions those uids.
        updateNames(l, res);
        // Replies are matched as request URI plus 256 and pushes by their own URI. At most one
        // branch runs; a URI that matches none still gets the name update above.
        if (uri == PGroupOp.URI_CREATE + 256) {
            CreateGroupResInfo info = new CreateGroupResInfo();
            info.mGroupNo = res.mGroupNo;
            info.mSid = res.mSid;
            info.mGid = res.mGid;
            info.mGroupName = res.mData;
            for (PGroupMember m : res.mMembers) {
                info.mFriendUids.add(m.mUid);
            }
            l.onCreateGroupRes(res.mResCode, info);
        } else if (uri == PGroupOp.URI_INVITE + 256) {
            InviteGroupResInfo info = new InviteGroupResInfo();
            info.mGid = res.mGid;
            info.mFriendUids = toList(res.mUids);
            // The server's member limit travels in the flag field.
            info.mNumberLimit = res.mFlag;
            l.onInviteGroupRes(res.mResCode, info);
        } else if (uri == PGroupOpRes.PUSH_INVITE) {
            InviteGroupInfo info = new InviteGroupInfo();
            info.mGid = res.mGid;
            info.mFriendUids = toList(res.mUids);
            l.onInviteGroup(info);
        } else if (uri == PGroupOp.URI_KICK + 256) {
            KickUserResInfo info = new KickUserResInfo();
            info.mGid = res.mGid;
            l.onKickSomeRes(res.mResCode, info);
        } else if (uri == PGroupOpRes.PUSH_KICKED) {
            NotifyKickedInfo info = new NotifyKickedInfo();
            info.mGid = res.mGid;
            info.mKickedUid = res.mUid;
            l.onNotifyKicked(info);
        } else if (uri == PGroupOp.URI_LEAVE + 256 || uri == PGroupOpRes.PUSH_LEAVE) {
            // The reply to our own leave and the push about another member leaving both take this
            // branch.
            if (res.mResCode != 0) {
                Log.w(TAG, "[GroupManager] leave gid " + res.mGid + " failed: " + res.mResCode);
            }
            // A refused leave goes on with its code, so the leaver hears of the failure.
            LeaveGroupInfo info = new LeaveGroupInfo();
            info.mGid = res.mGid;
            info.mSid = res.mSid;
            info.mLeaver = res.mUid;
            info.mResCode = res.mResCode;
            l.onLeaveGroup(info);
        } else if (uri == PGroupOp.URI_JOIN + 256) {
            l.onJoinGroupRes(res.mResCode, res.mGid);
        } else if (uri == PGroupOp.URI_UPDATE_NAME + 256) {
            l.onUpdateGroupNameRes(res.mResCode, res.mGid, str(res.mData));
        } else if (uri == PGroupOpRes.PUSH_NAME) {
            l.onUpdateNameNotify(res.mGid, res.mData);
        } else if (uri == PGroupOp.URI_GET_ROLE + 256) {
            // The role arrives as a raw int in mFlag and is passed on unconverted, unlike the
            // member roles that inner maps.
            l.onGetGroupRole(res.mGid, res.mFlag);
        } else if (uri == PGroupOp.URI_START_CALL + 256) {
            l.onStartMediaGroupCallRes(res.mResCode, res.mGid, res.mSid);
        } else if (uri == PGroupOp.URI_INVITE_CALL + 256) {
            l.onInviteMediaGroupCallRes(res.mResCode, mediaGroupInfo(res));
        } else if (uri == PGroupOpRes.PUSH_INVITE_CALL) {
            synchronized (mIncomingCalls) {
                // Stored before the listener is told, so getIncomingGroupCallSid already answers
                // from within the callback.
                mIncomingCalls.put(res.mGid, new int[] { res.mSid, res.mUid });
            }
            l.onInviteMediaGroupCall(mediaGroupInfo(res));
        } else if (uri == PGroupOp.URI_JOIN_CALL + 256) {
            l.onJoinMediaGroupCallRes(res.mResCode, res.mGid, res.mSid);
        } else if (uri == PGroupOp.URI_JOIN_CHANNEL + 256) {
            l.onJoinMediaChannelRes(res.mResCode, res.mGid, res.mSid, res.mMediaInfo);
        } else if (uri == PGroupOp.URI_REGET_CHANNEL + 256) {
            l.onRegetMediaChannelRes(res.mResCode, res.mGid, res.mSid, res.mMediaInfo);
        } else if (uri == PGroupOpRes.PUSH_CALL_END) {
            l.onMediaGroupCallEnd(res.mFlag, res.mGid);
        } else if (uri == PGroupOp.URI_BIND_CALL + 256) {
            BindGroupResInfo info = new BindGroupResInfo();
            info.mGid = res.mGid;
            info.mMembers = res.mUids;
            l.onBindMediaGroupCallRes(res.mResCode, info);
        } else if (uri == PGroupOp.URI_PULL_STATUS + 256 || uri == PGroupOpRes.PUSH_STATE) {
            GroupStateInfo info = new GroupStateInfo();
            info.mGid = res.mGid;
            info.mSid = res.mSid;
            info.mState = res.mState;
            l.onGroupStateChange(info);
        } else if (uri == PGroupOp.URI_FETCH_GROUPS + 256) {
            // One UserGroupInfo for each returned group, with that group's members converted by
            // inner.
            UserGroupInfo[] infos = new UserGroupInfo[res.mGroups.size()];
            for (int i = 0; i < infos.length; ++i) {
                PGroupInfo g = res.mGroups.get(i);
                infos[i] = new UserGroupInfo();
                infos[i].mGid = g.mGid;
                infos[i].mSid = g.mSid;
                infos[i].mGroupName = g.mName;
                for (PGroupMember m : g.mMembers) {
                    infos[i].mMemberList.add(inner(m));
                }
            }
            l.onFetchMyGroupsRes(res.mResCode, infos);
        } else if (uri == PGroupOp.URI_PULL_MEDIA_INFO + 256) {
            // The full list goes to onPullGroupMemberRes first. Only on success, and only when
            // some member has a non-zero status, is the filtered subset also sent as a call member
            // state change. With statuses 0, 2, 0, that second call carries just the middle
            // member.
            GroupMemberStateInfo all = memberState(res.mGid, 0, res.mMembers, false);
            l.onPullGroupMemberRes(res.mResCode, all);
            GroupMemberStateInfo inCall = memberState(res.mGid, 0, res.mMembers, true);
            if (res.mResCode == 0 && !inCall.mMembers.isEmpty()) {
                l.onGroupCallMemberStateChange(new GroupMemberStateInfo[] { inCall });
            }
        } else if (uri == PGroupOpRes.PUSH_MEMBER_STATE) {
            // A push keeps its flag and every member, whatever the member's status.
            l.onGroupCallMemberStateChange(
                    new GroupMemberStateInfo[] { memberState(res.mGid, res.mFlag, res.mMembers, false) });
        } else if (uri == PGroupOp.URI_SUBSCRIBE + 256) {
            l.subscribeGroupCallRes(res.mResCode, res.mGid);
        } else if (uri == PGroupOp.URI_PULL_NAME + 256) {
            long[] gids = new long[res.mGroups.size()];
            String[] names = new String[gids.length];
            for (int i = 0; i < gids.length; ++i) {
                gids[i] = res.mGroups.get(i).mGid;
                names[i] = str(res.mGroups.get(i).mName);
            }
            l.onPullGroupNameRes(res.mResCode, gids, names);
        } else if (uri == PGroupOp.URI_UPDATE_FLAG + 256) {
            l.onUpdateGroupFlagRes(res.mResCode, res.mGid, res.mFlag, res.mOpType, res.mUids);
        } else if (uri == PGroupOpRes.PUSH_FLAG) {
            // One entry per member, each carrying that member's alias as remark and the packet's
            // single flag.
            NotifyGroupFlag[] notify = new NotifyGroupFlag[res.mMembers.size()];
            for (int i = 0; i < notify.length; ++i) {
                PGroupMember m = res.mMembers.get(i);
                notify[i] = new NotifyGroupFlag();
                notify[i].uid = m.mUid;
                notify[i].remark = m.mAlias;
                notify[i].flag = res.mFlag;
            }
            l.onNotifyGroupFlag(res.mResCode, res.mGid, notify);
        } else if (uri == PGroupOp.URI_UPDATE_ALIAS + 256) {
            l.onUpdateGroupAliasRes(res.mResCode, res.mGid, str(res.mData));
        } else if (uri == PGroupOp.URI_UPDATE_EXTENSION + 256) {
            l.onUpdateGroupExtensionRes(res.mResCode, res.mGid, str(res.mData));
        } else if (uri == PGroupOpRes.PUSH_EXTENSION) {
            l.onNotifyGroupExtensionRes(res.mGid, str(res.mData), res.mUid);
        } else if (uri == PGroupOp.URI_PING + 256) {
            l.onCallPingRes(res.mGid);
        } else if (uri == PGroupOp.URI_SEND_MSG + 256) {
            YYMessage msg;
            synchronized (mSendingMsgs) {
                // Matched by request id; a reply with no pending entry, as after reset, is
                // ignored.
                msg = mSendingMsgs.remove(res.mReqId);
            }
            if (msg != null) {
                msg.direction = MSG_DIRECTION.MSG_DIR_OUTBOUND.intValue();
                // Code 0 marks the message as received by the server; any other code marks it as
                // failed for another reason.
                dispatchMessage(msg, MSG_DIRECTION.MSG_DIR_OUTBOUND.intValue(), res.mResCode == 0
                        ? MSG_FAILED_REASON.MSG_DONE_SERVER_RECEIVED.longValue() : MSG_FAILED_REASON.MSG_OTHER.longValue());
            }
        } else if (uri == PGroupOpRes.PUSH_MSG) {
            YYMessage msg = YYMessage.getInstance("");
            msg.chatId = res.mGid;
            msg.uid = res.mUid;
            // Both seq and id take the request id carried by the push.
            msg.seq = res.mReqId;
            msg.id = res.mReqId;
            msg.direction = MSG_DIRECTION.MSG_DIR_INBOUND.intValue();
            msg.content = res.mData;
            // The first member's name becomes the sender when the push carries any member;
            // otherwise sender stays null.
            msg.sender = res.mMembers.isEmpty() ? null : res.mMembers.get(0).mName;
            dispatchMessage(msg, MSG_DIRECTION.MSG_DIR_INBOUND.intValue(), MSG_FAILED_REASON.MSG_DONE.longValue());
        }
    }

    /** Also used for a message whose send failed before reaching linkd. */
    private void dispatchMessage(final YYMessage msg, final int dir, final long reason) {
        // The reason is stored on the message as well as passed as an argument.
        msg.reason = reason;
        Runnable r = new Runnable() {
            @Override
            public void run() {
                IGroupEventListener l = mListener;
                if (l != null) {
                    try {
                        l.onNotifyMessageEvent(msg, dir, reason);
                    } catch (RemoteException e) {
                        Log.e(TAG, "[GroupManager] message listener failed", e);
                    }
                }
            }
        };
        // Runs inline when already on the main thread, as inside dispatch. Otherwise it posts, as
        // after a failed send on a binder thread. Either way the listener is called on the main
        // thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            mHandler.post(r);
        }
    }

    /** Every member list that arrives also teaches the app side the names of its uids. */
    private static void updateNames(IGroupEventListener l, PGroupOpRes res) throws RemoteException {
        // Top-level members and the members of every listed group are merged into one list;
        // duplicates are passed on as they are.
        List<PGroupMember> members = new ArrayList<PGroupMember>(res.mMembers);
        for (PGroupInfo g : res.mGroups) {
            members.addAll(g.mMembers);
        }
        // No call is made when the packet names nobody.
        if (members.isEmpty()) {
            return;
        }
        int[] uids = new int[members.size()];
        String[] names = new String[uids.length];
        for (int i = 0; i < uids.length; ++i) {
            uids[i] = members.get(i).mUid;
            names[i] = members.get(i).mName;
        }
        l.onUpdateUidNameCache(uids, names);
    }

    private static InviteMediaGroupInfo mediaGroupInfo(PGroupOpRes res) {
        InviteMediaGroupInfo info = new InviteMediaGroupInfo();
        info.mGid = res.mGid;
        info.mSid = res.mSid;
        info.mInvitor = res.mUid;
        return info;
    }

    private static GroupMemberStateInfo memberState(long gid, int flag, List<PGroupMember> members,
            boolean inCallOnly) {
        GroupMemberStateInfo info = new GroupMemberStateInfo();
        info.mGid = gid;
        info.mFlag = flag;
        for (PGroupMember m : members) {
            // With inCallOnly false every member is kept; with true, only those with a non-zero
            // status. mMembers and mStatus grow together, so index i matches in both lists.
            if (!inCallOnly || m.mStatus != 0) {
                info.mMembers.add(inner(m));
                info.mStatus.add(m.mStatus);
            }
        }
        return info;
    }

    private static GroupMemberInner inner(PGroupMember m) {
        GroupMemberInner inner = new GroupMemberInner();
        inner.mUserUid = m.mUid;
        inner.mUserName = m.mName;
        inner.mAlias = m.mAlias;
        // Role codes 1, 2 and 3 map to creator, actor and admin; any other value, including 0,
        // becomes unknown.
        inner.mRole = m.mRole == 1 ? GroupRole.ROLE_CREATOR
                : m.mRole == 2 ? GroupRole.ROLE_ACTOR : m.mRole == 3 ? GroupRole.ROLE_ADMIN : GroupRole.ROLE_UNKNOWN;
        return inner;
    }

    private static List<Integer> toList(int[] a) {
        List<Integer> list = new ArrayList<Integer>();
        // Copies each int into a new list, keeping the order.
        for (int i : a) {
            list.add(i);
        }
        return list;
    }

    private static String str(byte[] b) {
        // Null gives an empty string, so listeners never get null text; other bytes are decoded
        // with the platform default charset.
        return b == null ? "" : new String(b);
    }
}
