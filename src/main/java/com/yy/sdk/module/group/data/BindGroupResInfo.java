/*
 * Bind result holding the gid and member uids, an empty array by default.
 */
package com.yy.sdk.module.group.data;

public class BindGroupResInfo {
    public long mGid;
    public int[] mMembers = new int[0];
}
