/*
 * Records how one group call ended: an end cause plus an error code and text. The error stays at
 * NORMAL_NO_ERR with an empty description unless the code that ends the call fills it in. toString
 * combines both parts for logging.
 */
package com.yy.sdk.module.group.call;

/**
 * Why a group call ended: the cause, and for failures a code and a description.
 */
public class GroupCallDetails {

    /**
     * UNKNOWN is the default until the call's ender picks a cause; FAILURE is the cause that the
     * GroupFailCode values describe.
     */
    public enum GroupCallEndCause {
        UNKNOWN,
        HUNG_UP,
        BUSY,
        DENIED,
        NO_ANSWER,
        FAILURE,
    }

    /**
     * Plain int constants rather than an enum, so codes can travel as the int reason of
     * onMediaGroupCallEnd.
     */
    public static class GroupFailCode {
        public static final int NORMAL_NO_ERR = 0;
        public static final int NETWORK_ERR = 1;
        public static final int SYSTEM_CALL_BUSY = 2;
        public static final int UI_PING_TIMEOUT = 3;
        public static final int KICK_BY_ADMIN = 4;
        public static final int REJECT_GROUPCALL = 5;
        public static final int START_MEDIA_GROUPCALL_RES_ERR = 6;
        public static final int START_MEDIA_GROUPCALL_TIMEOUT_ERR = 7;
        public static final int JOIN_MEDIA_GROUPCALL_RES_ERR = 8;
        public static final int JOIN_MEDIA_GROUPCALL_TIMEOUT_ERR = 9;
        public static final int JOIN_MEDIA_GROUP_CHANNEL_ERR = 10;
        public static final int JOIN_MEDIA_GROUP_CHANNEL_TIMEOUT_ERR = 11;
        public static final int START_MEDIA_SDK_ERR = 12;
        public static final int MEDIA_RECORDER_ERR = 14;
        /** Also the reason linkd gives when an invitation was not answered in time. */
        public static final int INCOMING_CALL_TIMEOUT_ERR = 15;
    }

    public static class GroupCallError {
        /**
         * A fresh error means no failure; set this code together with mFailDesc when a call fails.
         */
        public int mFailCode = GroupFailCode.NORMAL_NO_ERR;
        public String mFailDesc = "";

        @Override
        public String toString() {
            return "code:" + mFailCode + ", desc:" + mFailDesc;
        }
    }

    public GroupCallEndCause mGroupCallEndCause = GroupCallEndCause.UNKNOWN;
    /**
     * One mutable error per details object; callers change its fields through getError rather than
     * replacing it.
     */
    private final GroupCallError mError = new GroupCallError();

    public GroupCallError getError() {
        return mError;
    }

    @Override
    public String toString() {
        // Prints, for example, "GroupCallDetails{cause:HUNG_UP, code:0, desc:}" for a call that
        // was hung up with no error.
        return "GroupCallDetails{cause:" + mGroupCallEndCause + ", " + mError + "}";
    }
}
