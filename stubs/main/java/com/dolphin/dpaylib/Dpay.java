/*
 * Stand-in for the Diandian payment library (a billing service, not rebuilt here). Its pay screen
 * takes no payment: an order closes it at once, and the game then asks its payment server how the
 * order stands.
 */
package com.dolphin.dpaylib;

import android.app.Activity;

public class Dpay {

	public interface Callback {
		void onPayUIDismissed(Order order);

		void onPayFinished(OrderState orderState);
	}

	private final Callback mCallback;

	public Dpay(String devId, String appId, Activity activity, Callback callback) {
		mCallback = callback;
	}

	public void order(Order order, String[] channels) {
		mCallback.onPayUIDismissed(order);
	}
}
