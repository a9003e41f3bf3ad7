/*
 * Contract for locally stored users and guest data: saving, removing and listing users, storing a
 * retrieve code per user id and reading it back as a Bitmap, and reading or clearing the guest
 * record.
 */
package com.yy.gamesdk.logic;

import android.graphics.Bitmap;

import com.yy.gamesdk.data.GuestInfo;
import com.yy.gamesdk.data.UserInfo;

import java.util.List;

public interface IUserManager {

    /**
     * 新增用户,如游戏中心转递过来的已登录用户
     */
    public void saveUser(UserInfo userInfo);

    /**
     * 删除本地已保存用户
     */
    public void removeUser(UserInfo userInfo);

    /**
     * 获取本地已登录过的用户
     */
    public List<UserInfo> getUsers();





    public void saveRetrieveCode(String userId, String retrieveCode);

    public Bitmap getRetrieveCode();

    public void removeGuestInfo();

    public GuestInfo getGuestInfo();


}
