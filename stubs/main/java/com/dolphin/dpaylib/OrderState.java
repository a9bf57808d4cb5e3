/*
 * Stand-in for the Diandian payment library (a billing service, not rebuilt here): an order's
 * state as the payment server's JSON gives it (errcode, errdesc, status, leftmoney, failmsg).
 */
package com.dolphin.dpaylib;

import org.json.JSONObject;

public class OrderState {

	private final JSONObject mJson;

	public OrderState(JSONObject json) {
		mJson = json;
	}

	public int getErrCode() {
		return mJson.optInt("errcode");
	}

	public String getErrDesc() {
		return mJson.optString("errdesc");
	}

	public int getStatus() {
		return mJson.optInt("status");
	}

	public int getLeftMoney() {
		return mJson.optInt("leftmoney");
	}

	public String getFailMsg() {
		return mJson.optString("failmsg");
	}
}
