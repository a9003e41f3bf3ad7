/*
 * One group in a fetch result: gid, sid, name as raw bytes, and members. Its toString prints the
 * sid unsigned and decodes the name with the platform charset, printing null when no name is set.
 */
package com.yy.sdk.module.group.data;

import java.util.ArrayList;
import java.util.List;

public class UserGroupInfo {
    public long mGid;
    public int mSid;
    public byte[] mGroupName;
    public List<GroupMemberInner> mMemberList = new ArrayList<GroupMemberInner>();

    @Override
    public String toString() {
        return "UserGroupInfo{gid=" + mGid + ", sid=" + (mSid & 0xffffffffL) + ", name="
                + (mGroupName == null ? null : new String(mGroupName)) + ", members=" + mMemberList + "}";
    }
}
