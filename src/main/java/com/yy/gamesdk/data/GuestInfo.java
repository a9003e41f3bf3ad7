/*
 * Guest account record: UserInfo plus a guest password, a flag and a code. Copying and equality
 * are overridden so guest fields travel with the base fields and guests are matched by userId
 * alone.
 */
package com.yy.gamesdk.data;

import java.io.Serializable;

public class GuestInfo extends UserInfo implements Serializable {
    public String  pwd;            // 游客密码
    public int     flag;           // 型号获取标示
    public String  retCode;        // 游客验证码
    private static final long serialVersionUID = 4639341348486189260L;

    @Override
    public void setUserInfo(UserInfo userInfo) {
        super.setUserInfo(userInfo);
        // A plain UserInfo source copies only base fields; pwd, flag and retCode keep their old
        // values.
        if (userInfo instanceof GuestInfo) {
            GuestInfo tmpInfo = (GuestInfo) userInfo;
            this.pwd = tmpInfo.pwd;
            this.flag = tmpInfo.flag;
            this.retCode = tmpInfo.retCode;
        }
    }

    @Override
    public boolean equals(Object userInfo) {
        if (userInfo instanceof GuestInfo) {
            GuestInfo tmpInfo =  (GuestInfo) userInfo;
            // Only userId is compared, so two guests with different passwords but the same id are
            // equal.
            return tmpInfo.userId.equals(this.userId);
        }
        return false;
    }
}
