/*
 * Group call invitation carrying the gid, the call sid and the inviter's uid.
 */
package com.yy.sdk.module.group.data;

public class InviteMediaGroupInfo {
    public long mGid;
    public int mSid;
    public int mInvitor;
}
