package com.yy.sdk.module.group.data;

import java.util.ArrayList;
import java.util.List;

public class GroupMemberStateInfo {
    public long mGid;
    /** 0 reset, 1 and 2 add or update, 3 remove. */
    public int mFlag;
    public List<GroupMemberInner> mMembers = new ArrayList<GroupMemberInner>();
    /** Call-state bits of each member, by index. */
    public List<Integer> mStatus = new ArrayList<Integer>();

    @Override
    public String toString() {
        return "GroupMemberStateInfo{gid=" + mGid + ", flag=" + mFlag + ", members=" + mMembers + ", status="
                + mStatus + "}";
    }
}
