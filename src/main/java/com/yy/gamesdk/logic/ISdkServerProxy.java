package com.yy.gamesdk.logic;

import com.yy.gamesdk.data.GuestInfo;
import com.yy.gamesdk.data.SdkResponse;

/**
 * sdk-server 接口封装
 */
public interface ISdkServerProxy {

    /**
     * 游客重新拉取
     */
    public void guestRetrieve(String verifyCode, String retrieveCode, ISdkServerCallback<GuestInfo> callback);

    /**
     * 游客创建
     */
    public void guestCreate(String packageName, String imei, ISdkServerCallback<GuestInfo> callback);

    /**
     * 游客登录.
     */
    public void guestLogin(String guestId, String pwd, String token, ISdkServerCallback<SdkResponse> callback);


    /**
     * 把游客转正式.
     */
    public void guestConvert(String userId, String fromToken, String token, String pwd, String phone, String email,
                             String password2, String loginName, String verifyCode, String imei,
                             ISdkServerCallback<SdkResponse> callback);

    /**
     * YY 通行证登录
     */
    public void yyLogin(String yyid, String yypwd, ISdkServerCallback<SdkResponse> callback);

}
