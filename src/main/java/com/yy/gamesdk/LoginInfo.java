/*
 * Plain holder for one login result: account, UDB id and username, session id, time, YY uid and YY
 * number. Values are set and read through getters and setters with no checks.
 */
package com.yy.gamesdk;

public class LoginInfo {
  /**
   * 账号
   */
  private String mAccount;
  /**
   * Udb账号ID
   */
  private long mUdbid;
  /**
   * Udb用户名
   */
  private String mUsername;
  /**
   * YY用户sessionid
   */
  private String mSid;
  /**
   * 时间
   */
  private String mTime;
  /**
   * YY用户id
   */
  private long mYYUid;
  /**
   * YY号id
   */
  private long mYYid;

  public String getAccount() {
    return mAccount;
  }

  public void setAccount(String account) {
    this.mAccount = account;
  }

  public long getUdbid() {
    return mUdbid;
  }

  public void setUdbid(long udbid) {
    this.mUdbid = udbid;
  }

  public String getUsername() {
    return mUsername;
  }

  public void setUsername(String username) {
    this.mUsername = username;
  }

  public String getSid() {
    return mSid;
  }

  public void setSid(String sid) {
    this.mSid = sid;
  }

  public String getTime() {
    return mTime;
  }

  public void setTime(String time) {
    this.mTime = time;
  }

  public long getYYUid() {
    return mYYUid;
  }

  public void setYYUid(long yyUid) {
    this.mYYUid = yyUid;
  }

  public long getYYid() {
    return mYYid;
  }

  public void setYYid(long yYid) {
    this.mYYid = yYid;
  }
}
