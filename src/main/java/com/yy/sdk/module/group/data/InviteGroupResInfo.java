/*
 * Invite result with the gid, friend uids and a member number limit.
 */
package com.yy.sdk.module.group.data;

import java.util.ArrayList;
import java.util.List;

public class InviteGroupResInfo {
    public long mGid;
    public List<Integer> mFriendUids = new ArrayList<Integer>();
    public int mNumberLimit;
}
