/*
 * Stand-in for China Unicom's UniPay SDK (a billing service, not rebuilt here): one payment, its
 * amount in fen.
 */
package com.unipay.beans;

public class PayValueBean {

	private final int mMoney;
	private String mVacMode;

	public PayValueBean(String vacCode, String customCode, String props, int money, String orderId) {
		mMoney = money;
	}

	public void setVac_mode(String vacMode) {
		mVacMode = vacMode;
	}

	public int getMoney() {
		return mMoney;
	}
}
