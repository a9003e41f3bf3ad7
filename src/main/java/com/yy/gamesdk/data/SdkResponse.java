/*
 * Data returned by sdk-server login calls, including the resolved user record.
 */
package com.yy.gamesdk.data;

import java.io.Serializable;

public class SdkResponse implements Serializable {
    public String sid;
    public String time;
    public String   reg;
    public long udbid;
    public UserInfo userInfo;
    private static final long serialVersionUID = -7561402519488182854L;
}
