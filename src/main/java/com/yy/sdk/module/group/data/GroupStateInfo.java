/*
 * Group state push carrying the gid, the call sid and a state code.
 */
package com.yy.sdk.module.group.data;

public class GroupStateInfo {
    public long mGid;
    public int mSid;
    /** 1 normal, 2 in chat. */
    public int mState;
}
