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
    public void guestRetrieve(String userId, String retrieveCode, ISdkServerCallback<GuestInfo> callback);

    /**
     * 游客创建
     */
    public void guestCreate(String gameId, String mid, ISdkServerCallback<GuestInfo> callback);

    /**
     * 游客登录.
     */
    public void guestLogin(String userId, String pwd, String gameId, ISdkServerCallback<SdkResponse> callback);


    /**
     * 把游客转正式.
     */
    public void guestConvert(String gameId, String userId, String pwd, String token, String id1, String id2,
                             String id3, String id4, String stat, String sig,
                             ISdkServerCallback<SdkResponse> callback);

    /**
     * YY 通行证登录
     */
    public void yyLogin(String gameId, String token, ISdkServerCallback<SdkResponse> callback);

}
