/*
 * Callback interface covering the session lifecycle (started, failed, reconnecting, kicked), user
 * query results, 1:1 and transmitted messages, group creation and listing, and incoming or missed
 * calls. On the group callbacks, the succ flag tells a failure apart from an empty result.
 */
package com.yy.sdk;

import com.yy.sdk.outlet.Call;
import com.yy.sdk.outlet.Group;
import com.yy.sdk.outlet.GroupCall;

import java.util.List;

/**
 * What YYMobileClient tells the app: the session's state, messages, user queries, groups and
 * incoming calls. Called on the main thread.
 */
public interface IClientListener {
    void onClientStarted();

    void onClientFailed(YYMobileSDK.ClientError error);

    void onClientReconnecting();

    void onClientKicked();

    void onUserQueryResult(String userName, YYMobileSDK.UserState state);

    void on1v1MessageRes(long chatId, String from, byte[] content, long time,
            YYMobileSDK.MSG_DIRECTION direction, YYMobileSDK.MSG_FAILED_REASON reason);

    void onClientTransmitMessageRes(int msgId, YYMobileSDK.TrasmitMessageRes res);

    void onClientRecvTransmitMessage(String from, String content);

    void onCreateGroupResult(Group group, boolean succ);

    void onFetchAllGroupInfoRes(List<Group> groups, boolean succ);

    void onIncomingCall(Call call);

    void onIncomingGroupCall(GroupCall call);

    void onMissIncomingCall(String userId);
}
