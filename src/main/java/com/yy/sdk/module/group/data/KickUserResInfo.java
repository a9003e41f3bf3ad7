/*
 * Kick result that carries only the gid of the affected group.
 */
package com.yy.sdk.module.group.data;

public class KickUserResInfo {
    public long mGid;
}
