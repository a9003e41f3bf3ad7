/*
 * Holds one payment request: name string constants plus public fields for product, role, server,
 * amount, price and caller data. Each field is also reachable through a getter and setter.
 */
package com.yy.gamesdk;

public class PayInfo {
  /** 服务器ID */
  public static final String SERVERID = "serverId";
  /** 角色ID */
  public static final String ROLEID = "roleId";
  /** 角色名 */
  public static final String NICKNAME = "nickname";
  /** 游戏ID */
  public static final String GAMEID = "gameId";
  /** 扩展信息 */
  public static final String CPARAM = "cparam";
  /** 金额 */
  public static final String AMOUNT = "amount";
  /** 版本 */
  public static final String VERSION = "version";
  /** 商品名称 */
  public static final String ITEMNAME = "itemName";
  /** 商品Id */
  public static final String ITEMID = "itemId";
  /** 商品数量 */
  public static final String ITEMNUM = "itemNum";
  /** 游戏厂商Id */
  public static final String APPID = "appid";
  /** Token */
  public static final String TOKEN = "token";
  /** 价格 */
  public static final String PRICE = "price";

  /**
   * Exposed under the name ExtData by getExtData and setExtData.
   */
  public String mUserData;
  public String mProductName;
  public String mRoleName;
  /**
   * Amount and price are floats, so decimal money values are stored approximately, e.g. 0.1 is not
   * exact.
   */
  public float mAmount;
  public String mServerId;
  public String mRoleId;
  public String mProductId;
  /**
   * Fields are public, so callers may set them directly and bypass the setters.
   */
  public int mProductCount;
  public float mPrice;

  // //////////////////////////////////////////////////////////////////////////////
  // /// GETTER AND SETTER
  // /////////////////////////////////////////////////////////////////////////////
  public void setPrice(float price) {
    mPrice = price;
  }

  public float getPrice() {
    return mPrice;
  }

  public String getExtData() {
    return mUserData;
  }

  public void setExtData(String mExtJson) {
    this.mUserData = mExtJson;
  }

  public float getAmount() {
    return mAmount;
  }

  /**
   * Takes a boxed Float that is unboxed on assignment, so passing null throws
   * NullPointerException.
   */
  public void setAmount(Float amount) {
    this.mAmount = amount;
  }

  public String getServerId() {
    return mServerId;
  }

  public void setServerId(String serverId) {
    this.mServerId = serverId;
  }

  public String getRoleId() {
    return mRoleId;
  }

  public void setRoleId(String roleId) {
    this.mRoleId = roleId;
  }

  public String getRoleName() {
    return mRoleName;
  }

  public void setRoleName(String roleName) {
    this.mRoleName = roleName;
  }

  public String getProductId() {
    return mProductId;
  }

  public void setProductId(String productId) {
    this.mProductId = productId;
  }

  public String getProductName() {
    return mProductName;
  }

  public void setProductName(String productName) {
    this.mProductName = productName;
  }

  public int getProductCount() {
    return mProductCount;
  }

  public void setProductCount(int count) {
    this.mProductCount = count;
  }
}
