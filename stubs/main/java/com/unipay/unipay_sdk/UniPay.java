/*
 * Stand-in for China Unicom's UniPay SDK (a billing service, not rebuilt here). A payment is
 * answered unpaid (2, failed) unless a test's own call to setPayResult sets another answer, such
 * as 1 (paid) or 3 (cancelled). It keeps the last payment it was asked for.
 */
package com.unipay.unipay_sdk;

import android.content.Context;

import com.unipay.beans.GameBaseBean;
import com.unipay.beans.PayValueBean;

public class UniPay {

	public static final int RESULT_UNPAID = 2;

	public interface UniPayCallBack {
		void PayResult(int result, String msg);
	}

	private static final UniPay INSTANCE = new UniPay();

	private static int sPayResult = RESULT_UNPAID;

	private GameBaseBean mGame;
	private PayValueBean mLastPayValue;

	public static UniPay getInstance() {
		return INSTANCE;
	}

	public static void setPayResult(int result) {
		sPayResult = result;
	}

	public void init(Context context, GameBaseBean game) {
		mGame = game;
	}

	public void setCpOtherPay(boolean otherPay) {
	}

	public void setPaySelected(boolean smsPay, boolean otherPay) {
	}

	public void pay(Context context, PayValueBean value, UniPayCallBack callback) {
		if (mGame == null) {
			throw new IllegalStateException("UniPay.init must come first");
		}
		mLastPayValue = value;
		callback.PayResult(sPayResult, sPayResult == 1 ? "支付成功" : "支付未完成");
	}

	public PayValueBean getLastPayValue() {
		return mLastPayValue;
	}
}
