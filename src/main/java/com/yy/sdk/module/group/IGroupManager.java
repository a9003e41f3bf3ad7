package com.yy.sdk.module.group;

import com.yy.sdk.module.msg.datatypes.YYMessage;

/**
 * Binder interface of the service's group manager: group and group-call requests to linkd. The
 * results arrive on the IGroupEventListener set here. Methods returning int give 0 when the
 * request was sent.
 * The service runs in the app's own process, so the Stub hands out the local object only.
 */
public interface IGroupManager extends android.os.IInterface {
    public static abstract class Stub extends android.os.Binder implements IGroupManager {
        private static final java.lang.String DESCRIPTOR = "com.yy.sdk.module.group.IGroupManager";

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IGroupManager asInterface(android.os.IBinder obj) {
            return obj == null ? null : (IGroupManager) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }
    }

    public void setGroupEventListener(IGroupEventListener listener) throws android.os.RemoteException;

    /** Sends a call keep-alive; false when linkd is not connected. */
    public boolean onUIPing(long gid) throws android.os.RemoteException;

    /** The sid of a pending call invitation of the group, 0 if none. */
    public int getIncomingGroupCallSid(long gid) throws android.os.RemoteException;

    public int getIncomingGroupCallInviter(long gid) throws android.os.RemoteException;

    public int createGroup(int groupNo, byte[] name, int[] uids) throws android.os.RemoteException;

    public int inviteGroup(long gid, byte[] name, int[] uids) throws android.os.RemoteException;

    public void kickSomeOne(long gid, int[] uids) throws android.os.RemoteException;

    public void kickMediaChannel(long gid, int sid, int[] uids) throws android.os.RemoteException;

    public void leaveGroup(long gid) throws android.os.RemoteException;

    public void requestJoinGroup(long gid) throws android.os.RemoteException;

    public void updateGroupName(long gid, byte[] name) throws android.os.RemoteException;

    public void getGroupRole(long gid) throws android.os.RemoteException;

    public int startMediaGroupCall(long gid, int[] uids) throws android.os.RemoteException;

    public void joinMediaGroupCall(long gid) throws android.os.RemoteException;

    public int inviteMediaGroupCall(long gid, int sid, int[] uids) throws android.os.RemoteException;

    public void leaveMediaChannel(long gid, int sid) throws android.os.RemoteException;

    public void leaveMediaGroupCall(long gid) throws android.os.RemoteException;

    public void answerMediaGroupCall(long gid, int sid, boolean accept) throws android.os.RemoteException;

    public int bindMediaGroupCall(int sid, int[] inviters, int[] members) throws android.os.RemoteException;

    public void pullGroupStatus(long gid) throws android.os.RemoteException;

    /** gid 0 fetches all my groups. */
    public void fetchMyGroups(long gid) throws android.os.RemoteException;

    public void pullMeidaGroupInfo(long gid) throws android.os.RemoteException;

    public void subscribeGroupCall(long gid) throws android.os.RemoteException;

    public void pullGroupName(long[] gids) throws android.os.RemoteException;

    public void pullMyRole(long gid) throws android.os.RemoteException;

    /** 0 sent, 1 linkd not connected. */
    public int joinMediaChannel(long gid, int sid) throws android.os.RemoteException;

    public void regetMediaChannel(long gid, int sid) throws android.os.RemoteException;

    public void updateGroupFlag(long gid, int flag, short opType, int[] uids) throws android.os.RemoteException;

    public void updateGroupAlias(long gid, String alias) throws android.os.RemoteException;

    public void updateGroupExtension(long gid, String extension) throws android.os.RemoteException;

    /** Returns msg.id; the outcome arrives as onNotifyMessageEvent. */
    public long sendMessage(YYMessage msg) throws android.os.RemoteException;
}
