/*
 * Account user record adding yyuid, yyid and passport to UserInfo. Copying carries these extra
 * fields only when the source is also a YYUserInfo, and equality compares yyuid alone.
 */
package com.yy.gamesdk.data;

public class YYUserInfo extends UserInfo {
    public long yyuid;
    public long yyid;
    public String  passport = "";
    private static final long serialVersionUID = -1166220100587196228L;

    @Override
    public void setUserInfo(UserInfo userInfo) {
        super.setUserInfo(userInfo);
        if (userInfo instanceof YYUserInfo) {
            YYUserInfo tmpInfo = (YYUserInfo) userInfo;
            this.passport = tmpInfo.passport;
            this.yyuid = tmpInfo.yyuid;
            this.yyid = tmpInfo.yyid;
        }
    }

    @Override
    public boolean equals(Object userInfo) {
        if (userInfo instanceof YYUserInfo) {
            YYUserInfo tmpInfo =  (YYUserInfo) userInfo;
            // Numeric comparison of yyuid; users differing only in nickname or passport are equal.
            return tmpInfo.yyuid == this.yyuid;
        }
        return false;
    }
}
