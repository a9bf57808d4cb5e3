/*
 * Stand-in for the Diandian payment library (a billing service, not rebuilt here): one order.
 */
package com.dolphin.dpaylib;

public class Order {

	private String mId;
	private String mSign;
	private String mUid;
	private String mGoodsId;
	private String mGoodsName;
	private int mGoodsCount;
	private String mNote;
	private String mOrderEndUrl;
	private int mOriginalMoney;
	private String mNotifyUrl;

	public String getId() {
		return mId;
	}

	public void setId(String id) {
		mId = id;
	}

	public void setSign(String sign) {
		mSign = sign;
	}

	public void setUid(String uid) {
		mUid = uid;
	}

	public void setGoodsId(String goodsId) {
		mGoodsId = goodsId;
	}

	public void setGoodsName(String goodsName) {
		mGoodsName = goodsName;
	}

	public void setGoodsCount(int goodsCount) {
		mGoodsCount = goodsCount;
	}

	public void setNote(String note) {
		mNote = note;
	}

	public void setOrderEndUrl(String orderEndUrl) {
		mOrderEndUrl = orderEndUrl;
	}

	public void setOriginalMoney(int originalMoney) {
		mOriginalMoney = originalMoney;
	}

	public void setNotifyUrl(String notifyUrl) {
		mNotifyUrl = notifyUrl;
	}
}
