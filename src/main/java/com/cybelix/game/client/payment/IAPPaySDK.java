/*
 * Drives Purchase through one shared IAPPaySDK instance and reports each outcome to
 * PaymentNativeExports.onPayFinishedSafe. payOrder reads the app ID, key and pay code from the
 * product ID. The first call initializes Purchase and leaves the order to onInitFinish; later
 * calls order at once. onBillingFinish maps billing codes to pending success, cancelled or failed.
 * Query results are only logged. A progress dialog covers initialization.
 */
package com.cybelix.game.client.payment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;

import com.cybelix.game.android.utils.Log;
import com.cybelix.game.android.utils.UIThread;

import java.util.HashMap;

import mm.purchasesdk.OnPurchaseListener;
import mm.purchasesdk.Purchase;

public class IAPPaySDK implements OnPurchaseListener {
	private static IAPPaySDK iapPayment;
	private static final String TAG = IAPPaySDK.class.getSimpleName();
	private String APPID = null;
	private String APPKEY = null;
	private String APPCODE = null;
	
	private Activity mActivity;
	private ProgressDialog mProgressDialog;
	private Purchase mPurchase;
	
	private BuyInfo buyItem;

	/**
	 * Creates the shared instance on the first call and returns it on every later call.
	 */
	public static IAPPaySDK getInstance() {
		if (iapPayment == null) {
			iapPayment = new IAPPaySDK();
		}
		return iapPayment;
	}

	public void payOrder(Activity activity, BuyInfo buyInfo){
		this.mActivity = activity;
		buyItem = buyInfo;
		
		String data = buyInfo.getProductId();
		// Here the parts are ID, key and code, which is a different order from CTEStorePaySDK.
		String[] text = PayOrderManager.PRODUCT_ID_SPLITTER.split(data);
		APPID = text[0];
		APPKEY = text[1];
		APPCODE = text[2];
		// setAppInfo and init run only while mPurchase is null, so later product IDs change only
		// APPCODE and not the ID or key.
		if(this.mPurchase == null){
			this.showProgressDialog();
			this.mPurchase = Purchase.getInstance();
			try {
				mPurchase.setAppInfo(this.APPID, this.APPKEY);
				mPurchase.init(this.mActivity, this);
			} catch (Exception e) {
				e.printStackTrace();
				// Clearing mPurchase lets the next payOrder try initialization again.
				this.mPurchase = null;
				this.dismissProgressDialog();
				PaymentNativeExports.onPayFinishedSafe(PayOrderManager.PayOrder_MMBilling, PayOrderManager.PayOrder_Result_Failed);
			}
		}else{
			order(buyItem);
		}
	}
	
	public void order(BuyInfo buyInfo){
		try {
			Log.d("pay order", "pay order is :" + this.APPCODE);
			String orderId = buyInfo.getOrderId();
			// Order IDs are cut to their first 16 characters, so a 20-character ID loses its last
			// four. onBillingFinish still sends the full ID.
			if(orderId.length() > 16){
				orderId = orderId.substring(0, 16);
			}
			this.mPurchase.order(mActivity, this.APPCODE, buyInfo.getCount(), orderId, IAPPaySDK.this);
		} catch (Exception e) {
			e.printStackTrace();
			PaymentNativeExports.onPayFinishedSafe(PayOrderManager.PayOrder_MMBilling, PayOrderManager.PayOrder_Result_Failed);
		}
	}
	
	public void query(BuyInfo buyInfo){
		try {
			this.mPurchase.query(this.mActivity, this.APPCODE, IAPPaySDK.this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void clearCache(){
		try {
			mPurchase.clearCache(mActivity);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The dialog is created once and reused, and show is skipped while it is already visible.
	 */
	private void showProgressDialog(){
		if (mProgressDialog == null)
        {
            mProgressDialog = new ProgressDialog(mActivity);
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setMessage(mActivity.getText(R.string.processing));
        }
        if (!mProgressDialog.isShowing())
        {
            mProgressDialog.show();
        }
	}
	
	private void dismissProgressDialog(){
		if (mProgressDialog != null && mProgressDialog.isShowing())
        {
            mProgressDialog.dismiss();
        }
	}

	public void onAfterApply() {
		Log.i(TAG, "onAfterApply");
	}

	public void onAfterDownload() {
		Log.i(TAG, "onAfterDownload");
		
	}

	public void onBeforeApply() {
		Log.i(TAG,"onBeforeApply");
	}

	public void onBeforeDownload() {
		Log.i(TAG, "onBeforeDownload");
	}

	/**
	 * Orders whatever the init code is. It hands the dialog dismissal and the order for the
	 * buyItem stored by payOrder to UIThread.run.
	 */
	public void onInitFinish(int code) {
		Log.d(TAG, "Init finish, status code = " + code);
		Log.d(TAG,"初始化结果："+Purchase.getReason(code));
		Runnable runnable = new Runnable(){
            public void run() {
            	IAPPaySDK.this.dismissProgressDialog();
            	IAPPaySDK.this.order(IAPPaySDK.this.buyItem);
            }
        };
        
        UIThread.run(runnable);
	}

	public void onBillingFinish(int code, HashMap info) {
		Log.d(TAG,"billing finish, status code = " + code);
		// Codes 102 and 104 count as success and are forwarded with the game order ID, the SDK
		// OrderId as receipt and a fixed channel tag. Code 401 is reported as cancelled, and every
		// other code as failed.
		if (code== 102|| code== 104)
		{
			printResult(info);
			Bundle bundle = new Bundle();
			bundle.putString("order_id", buyItem.getOrderId());
			bundle.putString("receipt", (String) info.get("OrderId"));
			bundle.putString("pay_channelId", "mmarket");
			PaymentNativeExports.onPayFinishedSafe(PayOrderManager.PayOrder_MMBilling, PayOrderManager.PayOrder_Result_PendingOK, bundle);
		}
		else if(code == 401){
			Log.d(TAG,"订购结果："+Purchase.getReason(code));
			PaymentNativeExports.onPayFinishedSafe(PayOrderManager.PayOrder_MMBilling, PayOrderManager.PayOrder_Result_Cancelled);
		}
		else {
			Log.d(TAG,"订购结果："+Purchase.getReason(code));
			PaymentNativeExports.onPayFinishedSafe(PayOrderManager.PayOrder_MMBilling, PayOrderManager.PayOrder_Result_Failed);
		}	
	}


	public void onQueryFinish(int code, HashMap info) {
		Log.d(TAG,"license finish, status code = " + code);
		String result = "查询成功,该商品已购买" ;
		// Only code 101 counts as already purchased. In that case any non-blank LeftDay, OrderId
		// and Paycode are added to the logged message.
		if(code != 101){
			 result = "查询结果：" + Purchase.getReason(code);
		}else{
			String leftday = (String) info.get( "LeftDay");
			if( leftday != null && leftday.trim ().length () != 0) {
				result += ",剩余时间 ： " + leftday;
			}

			String orderID = (String) info.get( "OrderId");  
			if( orderID != null && orderID.trim ().length () != 0) {
				result += ",OrderID ： " + orderID;
			}

			String paycode = (String) info.get( "Paycode");
			if( paycode != null && paycode.trim ().length () != 0)  {
				result += ",Paycode:"  + paycode;
			}
		}
		Log.d(TAG,result);
		this.dismissProgressDialog();
	}

	/**
	 * Adds each non-blank field to the log line, or none of them when info is null.
	 */
	private void printResult(HashMap info) {
		String result = "订购结果：订购成功";
		if (info!= null) {
			String leftday = (String) info.get( "LeftDay");
			if( leftday != null && leftday.trim ().length() != 0) {
				result += ",剩余时间 ： " + leftday;
			}
			String orderID = (String) info.get( "OrderId");  
			if( orderID != null && orderID.trim ().length() != 0) {
				result += ",OrderID ： " + orderID;
			}
			String paycode = (String) info.get( "Paycode");
			if( paycode != null && paycode.trim ().length() != 0)  {
				result += ",Paycode:"  + paycode;
			}
			String tradeID = (String) info.get( "TradeID");
			if( tradeID != null && tradeID.trim ().length() != 0)  {
				result += ",tradeID:"  + tradeID;
			}
		}
		Log.d(TAG,result);
	}

	public void onUnsubscribeFinish(int code) {
		String result = "退订结果：" + Purchase.getReason(code);
		System.out.println(result);
	}
}
