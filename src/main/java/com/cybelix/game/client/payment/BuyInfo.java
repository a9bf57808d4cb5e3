package com.cybelix.game.client.payment;

import com.cybelix.game.android.annotation.CalledByJNI;

/**
 * One purchase, built by native code: the product id (the provider's codes joined by "|"), its
 * name, its unit price in yuan, the count and the game's order id.
 */
@CalledByJNI
public class BuyInfo {

	private final String mProductId;
	private final String mProductName;
	private final double mProductPrice;
	private final int mCount;
	private final String mOrderId;

	public BuyInfo(String productId, String productName, double productPrice, int count, String orderId) {
		mProductId = productId;
		mProductName = productName;
		mProductPrice = productPrice;
		mCount = count;
		mOrderId = orderId;
	}

	public String getProductId() {
		return mProductId;
	}

	public String getProductName() {
		return mProductName;
	}

	public double getProductPrice() {
		return mProductPrice;
	}

	public int getCount() {
		return mCount;
	}

	public String getOrderId() {
		return mOrderId;
	}
}
