package com.yy.sdk.service;

/**
 * Binder interface of the voice session (LorlaTorService): login and logout, settings, user
 * queries, transmitted messages and the session's managers.
 * The service runs in the app's own process, so the Stub hands out the local object only.
 */
public interface IYYClient extends android.os.IInterface {
    public static abstract class Stub extends android.os.Binder implements IYYClient {
        private static final java.lang.String DESCRIPTOR = "com.yy.sdk.service.IYYClient";

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IYYClient asInterface(android.os.IBinder obj) {
            return obj == null ? null : (IYYClient) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }
    }

    /** envType 1 test, 2 published; the outcome arrives on listener. */
    public void login(java.lang.String appId, java.lang.String appSecret, int envType, int authType,
            java.lang.String userId, java.lang.String userToken, ISdkClientListener listener) throws android.os.RemoteException;

    public void logout() throws android.os.RemoteException;

    public void setLogIPC(ILogIPC ipc) throws android.os.RemoteException;

    public void setKeepBackground(boolean keep, java.lang.String broadcastName) throws android.os.RemoteException;

    public boolean isKeepBackground() throws android.os.RemoteException;

    public void setDebug(boolean debug) throws android.os.RemoteException;

    /** Returns the message id that onClientTrasmitMessageRes reports on. */
    public int transmitMsg(java.lang.String user, java.lang.String msg) throws android.os.RemoteException;

    /** The state arrives on ISdkClientListener.onUserQueryResult. */
    public void queryUser(java.lang.String user) throws android.os.RemoteException;

    public void queryUserByUid(int[] uids, IAppUserQueryListener listener) throws android.os.RemoteException;

    public void queryUserByName(java.lang.String[] names, IAppUserQueryListener listener) throws android.os.RemoteException;

    public com.yy.sdk.config.IConfig config() throws android.os.RemoteException;

    public ISDKState sdkState() throws android.os.RemoteException;

    public com.yy.sdk.linkd.ILinkd linkd() throws android.os.RemoteException;

    public com.yy.sdk.module.msg.IMsgManager msgManager() throws android.os.RemoteException;

    public com.yy.sdk.module.group.IGroupManager groupManager() throws android.os.RemoteException;

    public com.yy.sdk.call.ICallManager callManager() throws android.os.RemoteException;

    public com.yy.sdk.stat.IStatManager statManager() throws android.os.RemoteException;
}
