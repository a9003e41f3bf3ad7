/*
 * Invitation to a group, carrying its gid and a list of friend uids.
 */
package com.yy.sdk.module.group.data;

import java.util.ArrayList;
import java.util.List;

public class InviteGroupInfo {
    public long mGid;
    public List<Integer> mFriendUids = new ArrayList<Integer>();
}
