/*
 * Mutable holder for one purchase, plus the query parameter names that Pay.initPay uses when
 * building the payment page URL.
 */
package com.yy.gamesdk.payment;

public class PayInfo {
	/**
	 * Query parameter names; Pay.initPay reads these constants but takes the values from a
	 * different PayInfo type.
	 */
	public static final String ITEMNUM = "itemNum";
	public static final String ITEMNAME = "itemName";
	public static final String ITEMID = "itemId";
	public static final String ROLEID = "roleId";
	public static final String SERVERID = "serverId";
	public static final String AMOUNT = "amount";
	public static final String CPARAM = "cparam";
	public static final String PRICE = "price";
	public static final String NICKNAME = "nickname";
	public static final String GAMEID = "gameId";
	public static final String TOKEN = "token";

	/**
	 * The fields are public, so they can be set directly as well as through the setters, and no
	 * value is checked.
	 */
	public float mPrice;
	public float mAmount;
	public String mServerId;
	public String mRoleId;
	public String mRoleName;
	public String mProductId;
	public String mProductName;
	public int mProductCount;
	public String mCparam;

	public void setPrice(float price) {
		mPrice = price;
	}

	public float getPrice() {
		return mPrice;
	}

	public String getCparam() {
		return mCparam;
	}

	public void setCparam(String mCparam) {
		this.mCparam = mCparam;
	}

	public float getAmount() {
		return mAmount;
	}

	/**
	 * Takes a boxed Float, so passing null throws NullPointerException when it is unboxed into the
	 * float field.
	 */
	public void setAmount(Float mAmount) {
		this.mAmount = mAmount;
	}

	public String getServerId() {
		return mServerId;
	}

	public void setServerId(String serverId) {
		mServerId = serverId;
	}

	public String getRoleId() {
		return mRoleId;
	}

	public void setRoleId(String roleId) {
		mRoleId = roleId;
	}

	public String getRoleName() {
		return mRoleName;
	}

	public void setRoleName(String roleName) {
		mRoleName = roleName;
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
