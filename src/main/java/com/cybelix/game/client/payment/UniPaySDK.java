/*
 * Runs a UniPay purchase for one BuyInfo as soon as it is constructed. The constructor splits the
 * product id on '|' into app id, cp id, prm code, vac code and custom code, then doSdkPay
 * initialises UniPay with them, sets a callback URL built from CommonSettings and starts the
 * payment. UnipayReuslt turns the SDK's result code into a PayOrderManager result and reports it
 * through PaymentNativeExports.
 */
package com.cybelix.game.client.payment;

import android.app.Activity;
import android.util.Log;

import com.cybelix.game.android.app.AppUtils;
import com.cybelix.game.android.app.CommonSettings;
import com.cybelix.game.android.utils.UIThread;
import com.unipay.beans.GameBaseBean;
import com.unipay.beans.PayValueBean;
import com.unipay.tools.MultimodeConfig;
import com.unipay.unipay_sdk.UniPay;

public class UniPaySDK {
    private static final String TAG = UniPaySDK.class.getSimpleName();
    private final BuyInfo buyItem;
    private final Activity context;


    private String appid = "";
    private String cpid = "";
    private String prmCode = "";
    private String vacCode = "";
    private String customCode = "";

	private static final String COMPANY = "示例游戏公司";
	

	private static final String PHONE = "000-00000000";

    public UniPaySDK(Activity activity, BuyInfo item) {
		context = activity;
		buyItem = item;
		
		// The product id needs at least five pipe-separated fields; with fewer, the index
		// exception is caught and printed, the fields not reached stay empty strings, and payment
		// still starts.
		try {
			String base_str = buyItem.getProductId();
			String[] base_list = PayOrderManager.PRODUCT_ID_SPLITTER.split(base_str);
	        appid = base_list[0];
	        cpid = base_list[1];
	        prmCode = base_list[2];
	        vacCode = base_list[3];
	        customCode = base_list[4];
	
	        Log.d("unipay", "unipay appid:" + appid);
	        Log.d("unipay", "unipay cpid:" + cpid);
	        Log.d("unipay", "unipay prmCode:" + prmCode);
	        Log.d("unipay", "unipay vacCode:" + vacCode);
	        Log.d("unipay", "unipay customCode:" + customCode);
		} catch (Exception e) {
			e.printStackTrace();
		}
		doSdkPay();
	}
	private void doSdkPay()  {

		String gameName = AppUtils.getAppName(context);
		Log.d("unipay", "unipay gameName:" + gameName);

		GameBaseBean codeBean = new GameBaseBean(appid, prmCode, cpid, COMPANY,
				PHONE, gameName);

		String props = buyItem.getProductName();
		Log.d("unipay", "unipay props:" + props);

		// 支付金额，以分为单位
		int money = (int) Math.round(buyItem.getProductPrice() * buyItem.getCount() * 100.0);
		
		String orderid = buyItem.getOrderId();
		PayValueBean valueBean = new PayValueBean(vacCode, customCode, props, money,orderid);

		final UniPay uniPay = UniPay.getInstance();

		uniPay.init(context, codeBean);

		// 设置支付完成后的回调地址
		String notifyUrl = CommonSettings.getSharedInstance().getPaymentNotifyServer()+"/api/" + CommonSettings.getSharedInstance().getPaymentNotifyAppId()+ "/newltwgame/confirmorder.xml";

		MultimodeConfig.setCallbackUrl(notifyUrl);

		Log.d("UniPay", "unipay notifyUrl:" + notifyUrl);

		valueBean.setVac_mode("2");
		// 不添加自有的支付方式
		uniPay.setCpOtherPay(false);

		uniPay.setPaySelected(true, false);
		uniPay.pay(context, valueBean, new UnipayReuslt());
	}

	class UnipayReuslt implements UniPay.UniPayCallBack {
		@Override
		public void PayResult(final int result, final String msg) {
			// 切换到UI线程处理支付结果
			UIThread.run(new Runnable() {
				@Override
				public void run() {
						// Codes 1 and 9 are reported as pending OK and 3 as cancelled; any other
						// code is logged and also reported as cancelled, so this callback never
						// reports Failed. onPayFinishedSafe then adds its own 100 ms delay and hop
						// to the GL thread.
						if (result == 1 || result == 9) {
							PaymentNativeExports.onPayFinishedSafe(PayOrderManager.PayOrder_UniPay,PayOrderManager.PayOrder_Result_PendingOK);
						} else if (result == 3) {
							PaymentNativeExports.onPayFinishedSafe(PayOrderManager.PayOrder_UniPay,PayOrderManager.PayOrder_Result_Cancelled);
						} else { 
							Log.e(TAG, "UniPay failed with code:"+ String.valueOf(result));
							PaymentNativeExports.onPayFinishedSafe(PayOrderManager.PayOrder_UniPay,PayOrderManager.PayOrder_Result_Cancelled);
						}
					}
			});

			
		}

	}
}
