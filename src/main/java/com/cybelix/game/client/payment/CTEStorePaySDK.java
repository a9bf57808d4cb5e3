/*
 * Starts a payment by opening CTEStoreSDKActivity and turns its result into a call to
 * PaymentNativeExports.onPayFinishedSafe. The constructor reads three credentials from the product
 * ID and then starts the activity at once. The hosting activity must pass its result to this same
 * instance's onActivityResult, which reports either pending success or failure.
 */
package com.cybelix.game.client.payment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.estore.ui.CTEStoreSDKActivity;
import com.cybelix.game.android.app.CommonSettings;
import com.cybelix.game.android.utils.Log;

public class CTEStorePaySDK {
	/**
	 * onActivityResult does not check this request code, so the caller has to filter results by
	 * it.
	 */
	public static final int REQUEST_CODE_CTESTORE_PAY_ORDER = 256;
	
	private static final String TAG = CTEStorePaySDK.class.getSimpleName();
	
	private String APPID = null;
	private String APPKEY = null;
    private String APPCODE = null;
    private static final boolean TESTFLAG = false;
    
	private final Activity context;
	private final BuyInfo buyItem;
	
	public CTEStorePaySDK(final Activity activity, BuyInfo buyInfo) {
		buyItem = buyInfo;
		context = activity;
		
		// The product ID holds key, ID and code, in that order. Fewer than three parts throws
		// ArrayIndexOutOfBoundsException.
		String data = buyInfo.getProductId();
		String[] text = PayOrderManager.PRODUCT_ID_SPLITTER.split(data);
		APPKEY = text[0];
		APPID = text[1];
	    APPCODE = text[2];
		
	    Log.d(TAG,"CTEStore test key: %s", String.valueOf(TESTFLAG));
		Log.d(TAG,"CTEStore appid: %s", APPID);
		Log.d(TAG,"CTEStore appkey: %s", APPKEY);
		Log.d(TAG,"CTEStore appCode: %s", APPCODE);
		
		payOrder();
	}
	
	/**
	 * Removes every character that is not a letter or digit. If the result is longer than four
	 * characters, it keeps only the first three plus the last one. For example, "ab-cd_ef" becomes
	 * "abcdef" and then "abcf".
	 */
	private String prefixChannel(String original){
		String channel = original;
		for (int i = 0; i < original.length(); i++) {
			if(!Character.isLetterOrDigit(original.charAt(i))){
				channel = channel.replace(original.substring(i,i+1),"");
			}
		}
		
		if (channel.length() > 4) {
			String preStr = channel.substring(0, 3);
			String lastStr = channel.substring(channel.length() - 1, channel.length());
			channel = preStr + lastStr;
		}
		
		return channel;
	}
	
	
	private void payOrder() {
		Intent intent = new Intent();
		intent.setClass(context, CTEStoreSDKActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("appid", APPID);
		bundle.putString("apsecret", APPKEY);
		bundle.putString("appcode", APPCODE);
		bundle.putInt("priceType", 0);
		// The cast to int truncates, so a price of 6.9 is sent as "6".
		bundle.putString("price", String.valueOf((int)buyItem.getProductPrice()));
		bundle.putString("chargeName", buyItem.getProductName());
		bundle.putBoolean("testFlag", TESTFLAG);
		bundle.putString("requestId", buyItem.getOrderId());
		
		String channelId  = CommonSettings.getSharedInstance().getChannelId();
		channelId = prefixChannel(channelId);
		
		bundle.putString("channelId",channelId);
		bundle.putBoolean("ScreenHorizontal", false);
		intent.putExtras(bundle);
		context.startActivityForResult(intent, REQUEST_CODE_CTESTORE_PAY_ORDER);
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		Bundle resultBundle = data != null ? data.getExtras() : null;
		// Null data or null extras give -1, which counts as failure. Bundle.getInt returns 0 for a
		// missing key, so extras without "resultCode" count as pending success.
		int payResultCode = resultBundle != null ? resultBundle.getInt("resultCode") : -1;
		if(payResultCode == 0 || 1 == payResultCode){
			PaymentNativeExports.onPayFinishedSafe(PayOrderManager.PayOrder_CTEStore, PayOrderManager.PayOrder_Result_PendingOK);
		}else{
			Log.e("pay-failue", "CTEStore pay failed!!!");
			PaymentNativeExports.onPayFinishedSafe(PayOrderManager.PayOrder_CTEStore, PayOrderManager.PayOrder_Result_Failed);
		}
	}
}
