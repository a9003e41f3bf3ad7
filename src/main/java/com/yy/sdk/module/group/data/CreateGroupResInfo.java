/*
 * Create-group result: group number, new gid and sid, friend uids, and the name as raw bytes,
 * which stays null unless set.
 */
package com.yy.sdk.module.group.data;

import java.util.ArrayList;
import java.util.List;

public class CreateGroupResInfo {
    public int mGroupNo;
    public int mSid;
    public long mGid;
    public List<Integer> mFriendUids = new ArrayList<Integer>();
    public byte[] mGroupName;
}
