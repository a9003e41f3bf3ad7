/*
 * Mutable holder for the game app's settings and session flags. Its defaults are logged out, float
 * menu shown, update needed, portrait orientation and debug off.
 */
package com.yy.gamesdk;

public class AppInfo {

  private boolean isLogin = false;
  private boolean isShowFloatMenu = true;
  private boolean mNeedUpdate = true;

  private String mAppId;
  private String mAppKey;
  private String mGameName, mGameZone;
  private String mRoleName;
  private int mScreenOrientation = YYGameSDKScreenOrientation.ScreenOrientationPortrait;
  private boolean mDebug = false;

  public boolean isDebug() {
    return mDebug;
  }

  public void setDebug(boolean debug) {
    mDebug = debug;
  }

  public int getScreenOrientation() {
    return mScreenOrientation;
  }

  public void setScreenOrientation(int screenOrientation) {
    mScreenOrientation = screenOrientation;
  }

  public boolean isNeedUpdate() {
    return mNeedUpdate;
  }

  public void setNeedUpdate(boolean needUpdate) {
    mNeedUpdate = needUpdate;
  }

  /**
   * A null id is replaced by "" and stored, so this getter never returns null.
   */
  public String getAppId() {
    if (mAppId == null) {
      mAppId = "";
    }
    return mAppId;
  }

  public void setAppId(String appId) {
    this.mAppId = appId;
  }

  public String getAppKey() {
    return mAppKey;
  }

  public void setAppKey(String appKey) {
    this.mAppKey = appKey;
  }

  public void setGameZone(String gameZone) {
    mGameZone = gameZone;
  }

  /**
   * A null zone or game name reads as an empty string, and a null role name reads as "UNKOWN". The
   * fields themselves stay null.
   */
  public String getGameZone() {
    return mGameZone == null ? "" : mGameZone;
  }

  public String getGameName() {
    return mGameName == null ? "" : mGameName;
  }

  public void setGameName(String gameName) {
    this.mGameName = gameName;
  }

  public String getRoleName() {
    return mRoleName == null ? "UNKOWN" : mRoleName;
  }

  public void setRoleName(String roleName) {
    this.mRoleName = roleName;
  }

  public boolean isLogin() {
    return isLogin;
  }

  public void setLogin(boolean isLogin) {
    this.isLogin = isLogin;
  }

  public boolean isShowFloatMenu() {
    return isShowFloatMenu;
  }

  public void setShowFloatMenu(boolean isShowFloatMenu) {
    this.isShowFloatMenu = isShowFloatMenu;
  }
}
