/*
 * One flag entry per member, holding the flag bits, a remark text and the uid.
 */
package com.yy.sdk.module.group.data;

public class NotifyGroupFlag {
    /** 0x20000 = admin. */
    public int flag;
    public String remark;
    public int uid;
}
