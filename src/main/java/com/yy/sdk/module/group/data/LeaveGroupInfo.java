/*
 * Leave push carrying the gid, the sid, the leaver's uid and a result code.
 */
package com.yy.sdk.module.group.data;

public class LeaveGroupInfo {
    public long mGid;
    public int mSid;
    public int mLeaver;
    public int mResCode;
}
