/*
 * Kick push carrying the group's gid and the uid that was removed.
 */
package com.yy.sdk.module.group.data;

public class NotifyKickedInfo {
    public long mGid;
    public int mKickedUid;
}
