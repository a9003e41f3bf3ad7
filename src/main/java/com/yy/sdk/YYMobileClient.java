package com.yy.sdk;

import com.yy.sdk.call.data.CallType;
import com.yy.sdk.outlet.Call;
import com.yy.sdk.outlet.Group;
import com.yy.sdk.outlet.GroupCall;
import com.yy.sdk.outlet.GroupChat;

import java.util.List;

/**
 * Client-side API of the SDK. The on* methods take results of earlier requests such as createGroup
 * and fetchAllGroup.
 */
public interface YYMobileClient {
    public void login(String userName, String password, YYMobileSDK.AuthType authType, String extra, String authPermitToken);

    public void stop();

    public String getUserId();

    public int getMyUid();

    /**
     * @return true if the SDK is started
     */
    public boolean isStarted();

    /**
     * Whether the SDK is kept alive in background
     */
    public boolean isKeepInBackground();

    /**
     * 
     * @param keepInBackground true if you want to keep SDK alive in background, else false.
     * @param notificationUrl the URL used for the notification item in notification bar.
     */
    public void setKeepAliveInBackground(boolean keepInBackground, String notificationUrl);

    /**
     * @param userId peer's identification
     * @param callType audio/video or just data
     * @return outgoing call entry
     */
    public Call call(CallType callType, String userId);

    /**
     * @param mediaId call id
     * @return incoming call entry
     */
    public Call getIncomingCall(int mediaId);

    /**
     * Query online status for a user
     * 
     * @param userId user's unique id.
     */
    public void queryUserState(String userId);

    /**
     * Registers a listener for client events; removeClientListener undoes it.
     */
    public void addClientListener(IClientListener lis);

    public void removeClientListener(IClientListener lis);

    /**
     * Switches whether 1v1 messages are kept in order.
     */
    public void ensure1v1MessageOrder(boolean isFlag);

    /**
     * Set the outside busy state
     */
    public void setOutSideBusy(boolean isOutSideBusy);

    /**
     * Whether the outside busy state is set
     */
    public boolean isOutSideBusy();

    /**
     * Turns debug mode on or off.
     */
    public void enableDebug(boolean isFlag);

    /**
     * @param userId peer's identification.
     * @param msg .
     * @return 0: success other: error {@link SDKProtoState}
     */
    public int transmitMsg(String userId, String msg);

    /**
     * Sends an instant message
     * 
     * @param userId the receiving user
     * @param message byte [] content
     * @return the message ID.
     */
    public long send1v1Message(String userId, byte[] message);

    /**
     * Gets all groups
     */
    public void fetchAllGroup();

    /**
     * Looks up a group by its long group id.
     */
    public Group getGroupByGroupId(long gId);

    /**
     * Set the environment
     */
    public void setEnvironment(YYMobileSDK.EnvironmentType client_environment);

    /**
     * multi-way call
     * 
     * @param groupName name of the group, can be null
     * @param userIds peer's identification.
     */
    public GroupCall groupCall(String groupName, List<String> userIds);

    /**
     * group chat
     * 
     * @param groupid group's identification.
     */
    public GroupChat joinGroupChat(String groupid);

    /**
     * Create a group
     */
    public void createGroup(String groupName, List<String> uniqueIds);

    /**
     * Takes the outcome of createGroup; success tells whether the group was made.
     */
    public void onCreateGroupResult(Group group, boolean success);

    /**
     * Takes the groups fetched by fetchAllGroup, with a success flag.
     */
    public void onFetchAllGroupInfoRes(List<Group> groups, boolean success);

    /**
     * Delivers a new incoming call.
     */
    public void onIncomingCall(Call call);

    /**
     * Reports an incoming call that was missed, by the caller's user id.
     */
    public void onMissIncomingCall(String userId);

    /**
     * Sets the callback that gets the SDK's log output.
     */
    public void setLogCallback(ILogCallback callback);

    /**
     * Takes the same proxy values, in the same order, as SDKCache.setProxy.
     */
    public void setProxy(String proxyServerIp, int proxyPort, boolean needAuth, String authName, String authPassword);

}
