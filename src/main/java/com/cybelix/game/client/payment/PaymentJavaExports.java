/*
 * Static entry points for payment flows. selectProvider shows the provider dialog on the UI
 * thread, payByProvider starts the SDK for a chosen provider after 100 ms, and
 * getDeviceSupportedProviders passes PayOrderManager's list through. The static initializer
 * registers the class for activity results, so onActivityResult can hand the telecom store's
 * result to the CTEStorePaySDK kept in sCTEStoreSDK. platformLogin and platformCommunity only log
 * and post an empty runnable.
 */
package com.cybelix.game.client.payment;

import android.app.Activity;
import android.content.Intent;

import com.cybelix.game.android.app.GameActivityBase;
import com.cybelix.game.android.utils.Log;
import com.cybelix.game.android.utils.UIThread;

public class PaymentJavaExports {
	private static final String TAG = PaymentJavaExports.class.getSimpleName();
	/**
	 * One dialog helper reused across calls; its activity is replaced on each call.
	 */
	private static PayProviderSelectView sPayProviderSelectView;
	/**
	 * Lives from a telecom payByProvider until its activity result arrives; cleared on each new
	 * payment and after delivery.
	 */
	private static CTEStorePaySDK sCTEStoreSDK;

	// 因为电信的回调需要在Activity中做一些操作，所以需要将activity的回调暴露出来
	static {
		GameActivityBase.addActivityResultListener(PaymentJavaExports.class);
	}
	
	private static void showProviderSelectView(Activity activity, int[] payorders, BuyInfo info) {
		if (sPayProviderSelectView == null) {
			sPayProviderSelectView = new PayProviderSelectView(activity);
		} else {
			Log.d(TAG, "PayOrderAlertView is shown");
			sPayProviderSelectView.setActivity(activity);
		}
		sPayProviderSelectView.showProvidersAlert(payorders, info);
	}
	
    private static void startCTEStorePaySDK(BuyInfo info, Activity context) {
        // 电信支付需要onActivityResult回调，所以单独存放实例
    	sCTEStoreSDK = new CTEStorePaySDK(context, info);
    }
	
	public static void selectProvider(final int[] payorders, final BuyInfo info) {
        Log.d(TAG, "OnAndroidGeneralPayOrder payOrders:" + payorders);
        // The activity is read on the calling thread before the dialog work is posted.
        final Activity activity = GameActivityBase.getInstance();
        
        Runnable run = new Runnable() {
			@Override
			public void run() {
				showProviderSelectView(activity, payorders, info);
			}
        };
        UIThread.run(run);
	}
	
	public static void payByProvider(final int provider, final BuyInfo info) {
		Log.d(TAG, "payByProvider:" + provider);
        
		final Activity activity = GameActivityBase.getInstance();
		// because CTEStore is need onActivityResult, the sdk instance needs save in static
		sCTEStoreSDK = null;
		
		UIThread.runDelayed(new Runnable() { 
			@Override
			public void run() {
				// pay
				switch (provider) {
			    case PayOrderManager.PayOrder_MMBilling: // M标计费
			    	IAPPaySDK.getInstance().payOrder(activity, info);
			        break;
			    case PayOrderManager.PayOrder_CTEStore: // 电信爱游戏
			    	startCTEStorePaySDK(info, activity);
			        break;
			    case PayOrderManager.PayOrder_UniPay: // 联通支付
                    new UniPaySDK(activity, info);
			    	break;
                case PayOrderManager.PayOrder_Diandian:
                    DiandianPaySDK dpay = new DiandianPaySDK(activity);
                    dpay.payOrder(info);
                    break;
                // The assertion fires only when assertions are enabled; otherwise this case is a
                // no-op.
                case PayOrderManager.Provider_Not_Selected: // assert false only
        			assert false;
        			break;
			    }
			}
		}, 100);
	}
	
	public static void platformLogin(int provider) {
		Log.d(TAG, "platformLogin provider: " + provider);
		UIThread.run(new Runnable() { 
			@Override
			public void run() {
			}
		});
	}
	
	public static void platformCommunity(int provider) {
		Log.d(TAG, "platformCommunity provider: " + provider);
		UIThread.run(new Runnable() { 
			@Override
			public void run() {
			}
		});
	}
	public static int[] getDeviceSupportedProviders() {
	    return PayOrderManager.getSupportedProviders();
	}
	
	/**
	 * Only the telecom request code is handled, and the result is delivered once before the
	 * instance is dropped; returning false lets other listeners see the result too.
	 */
	public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case CTEStorePaySDK.REQUEST_CODE_CTESTORE_PAY_ORDER: // 电信支付
            if (sCTEStoreSDK != null) {
            	sCTEStoreSDK.onActivityResult(requestCode, resultCode, data);
            	sCTEStoreSDK = null;
            }
            break;
        }
        
        // don't stop propagation
        return false;
    }
}
