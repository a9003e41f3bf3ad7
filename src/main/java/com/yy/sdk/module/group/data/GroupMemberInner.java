/*
 * Member record used in pushes; the role starts as ROLE_UNKNOWN, and toString prints the uid
 * unsigned, so -1 shows as 4294967295.
 */
package com.yy.sdk.module.group.data;

import com.yy.sdk.outlet.Group.GroupMember.GroupRole;

public class GroupMemberInner {
    public int mUserUid;
    public String mUserName;
    public String mAlias;
    public GroupRole mRole = GroupRole.ROLE_UNKNOWN;

    @Override
    public String toString() {
        return "[" + (mUserUid & 0xffffffffL) + "," + mUserName + "," + mRole + "]";
    }
}
