/*
 * Base user record shared by guest and account users. Text fields start as empty strings, not
 * null, and setUserInfo copies every field from another instance.
 */
package com.yy.gamesdk.data;

import java.io.Serializable;

public class UserInfo implements Serializable {
    public String  userId = "";
    public String  nickName = "";
    public String  favicon = "";
    public String  cellphone = "";
    public String  email = "";
    public int     sex;
    /**
     * Matches FROM_LOCAL (0) or FROM_GAMECENTER (1) below.
     */
    public int     frome;      // 0表示来自本地设备,1表示来自游戏中心！
    public long       time;       // 用户登录时间
    /**
     * Static but not final, so these values can be reassigned at runtime.
     */
    public static int FROM_LOCAL      = 0;
    public static int FROM_GAMECENTER = 1;
    private static final long serialVersionUID = -2304238434322756872L;

    /**
     * Field-by-field assignment, so string fields end up referring to the same objects as the
     * source's.
     */
    public void setUserInfo(UserInfo userInfo) {
        this.userId = userInfo.userId;
        this.nickName = userInfo.nickName;
        this.favicon = userInfo.favicon;
        this.cellphone = userInfo.cellphone;
        this.email = userInfo.email;
        this.sex = userInfo.sex;
        this.frome = userInfo.frome;
        this.time = userInfo.time;
    }
}
