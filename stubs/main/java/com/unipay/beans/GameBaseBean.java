/*
 * Stand-in for China Unicom's UniPay SDK (a billing service, not rebuilt here): the game's
 * registration with UniPay.
 */
package com.unipay.beans;

public class GameBaseBean {

	private final String mAppId;

	public GameBaseBean(String appId, String prmCode, String cpId, String company, String phone, String gameName) {
		mAppId = appId;
	}
}
