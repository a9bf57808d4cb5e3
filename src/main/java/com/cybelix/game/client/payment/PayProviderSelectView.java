/*
 * Shows a dialog of payment providers and forwards the chosen provider id to native code.
 * showProvidersAlert reorders the given ids so carrier billing comes first, builds mProvidersName
 * as the dialog labels and mProvidersMap from label to id, and expands Diandian into three labels
 * that also pick a Diandian channel when clicked. Both collections are rebuilt on every call, and
 * the click listener reads them from the instance when a row is tapped.
 */
package com.cybelix.game.client.payment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

import java.util.HashMap;

public class PayProviderSelectView {
	private static final String TAG = PayProviderSelectView.class
			.getSimpleName();
	private Activity mActivity;
	private String[] mProvidersName;
	private HashMap<String, Integer> mProvidersMap;

	public PayProviderSelectView(Activity activity) {
		mActivity = activity;
	}

	public Activity getActivity() {
		return mActivity;
	}

	public void setActivity(Activity activity) {
		mActivity = activity;
	}

	AlertDialog.Builder builder;

	/**
	 * Unknown ids fall back to the default label, and several carrier ids share one label, so if
	 * more than one is passed their map entries collide and the last one put wins.
	 */
	private String getProviderName(int payorder) {
		String name = "手机支付";

		switch (payorder) {
		case PayOrderManager.PayOrder_G3Billing:
			name = "3G支付(支付宝,充值卡)";
			break;
		case PayOrderManager.PayOrder_LenovoStore:
			name = "联想支付(支付宝,充值卡)";
			break;
		case PayOrderManager.PayOrder_QIHUBilling:
			name = "奇虎支付(支付宝,充值卡)";
			break;
		case PayOrderManager.PayOrder_MMSMSBilling:
			name = "手机话费支付";
			break;
		case PayOrderManager.PayOrder_NdStore:
			name = "91支付";
			break;
		case PayOrderManager.PayOrder_Diandian:
			name = "其他支付(支付宝,财付通,充值卡)";
			break;
		case PayOrderManager.PayOrder_UniconStore:
			name = "手机话费支付";
			break;
		case PayOrderManager.PayOrder_MMBilling:
			name = "手机话费支付";
			break;
		case PayOrderManager.PayOrder_CTEStore:
			name = "手机话费支付";
			break;
		case PayOrderManager.PayOrder_UniPay:
			name = "手机话费支付";
		default:
			break;
		}
		return name;
	}

	private static final String PAYWAY_ALIPAY = "支付宝";
	private static final String PAYWAY_CHARGE = "手机充值卡";
	private static final String PAYWAY_OTHER  = "其他（财付通、Q币卡，游戏卡）";

	/**
	 * show provider list
	 * 
	 * @param payorders
	 */
	public void showProvidersAlert(int[] payorders, final String item,
			final float totalMoney) {
		// j fills carrier ids from the front of payorders2 and end fills all other ids from the
		// back; e.g. {1, 6} becomes {6, 1}, and non-carrier ids end up in reverse order.
		int j = 0;
		int end = 0;
		boolean isHasDianDian = false;
		int tmpLength = payorders.length;
		int[] payorders2 = new int[tmpLength];
		for (int i = 0; i < payorders.length; i++) {
			if (payorders[i] == PayOrderManager.PayOrder_Diandian) {
				// The array grows by two because Diandian is shown as three labels instead of one.
				tmpLength = payorders.length + 2;
				payorders2[payorders.length - 1 - end++] = PayOrderManager.PayOrder_Diandian;
				continue;
			}
			if (payorders[i] == PayOrderManager.PayOrder_MMBilling) {
				payorders2[j++] = PayOrderManager.PayOrder_MMBilling;
				continue;
			}
			if (payorders[i] == PayOrderManager.PayOrder_MMSMSBilling) {
				payorders2[j++] = PayOrderManager.PayOrder_MMSMSBilling;
				continue;
			}
			if (payorders[i] == PayOrderManager.PayOrder_CTEStore) {
				payorders2[j++] = PayOrderManager.PayOrder_CTEStore;
				continue;
			}
			if (payorders[i] == PayOrderManager.PayOrder_UniconStore) {
				payorders2[j++] = PayOrderManager.PayOrder_UniconStore;
				continue;
			}
			if (payorders[i] == PayOrderManager.PayOrder_UniPay) {
				payorders2[j++] = PayOrderManager.PayOrder_UniPay;
				continue;
			}
			payorders2[payorders.length - 1 - end++] = payorders[i];
		}
		// Second pass: labels for every non-Diandian entry; Diandian is only flagged here. E.g.
		// {6, 1} gives four labels: the phone-bill label, then the three Diandian labels.
		j = 0;
		mProvidersMap = new HashMap<String, Integer>();
		this.mProvidersName = new String[tmpLength];
		for (int i = 0; i < payorders2.length; i++) {
			if (payorders2[i] != PayOrderManager.PayOrder_Diandian) {
				mProvidersMap.put(getProviderName(payorders2[i]), payorders2[i]);
				mProvidersName[j++] = getProviderName(payorders2[i]);
			} else {
				isHasDianDian = true;
			}
		}
		// The three Diandian labels come last and all map to PayOrder_Diandian; the click handler
		// tells them apart by label to set the channel.
		if(isHasDianDian) {
			mProvidersMap.put(PAYWAY_ALIPAY, PayOrderManager.PayOrder_Diandian);
			mProvidersMap.put(PAYWAY_CHARGE, PayOrderManager.PayOrder_Diandian);
			mProvidersMap.put(PAYWAY_OTHER,  PayOrderManager.PayOrder_Diandian);
			mProvidersName[j++] = PAYWAY_ALIPAY;
			mProvidersName[j++] = PAYWAY_CHARGE;
			mProvidersName[j++] = PAYWAY_OTHER;
		}
		builder = new AlertDialog.Builder(this.mActivity);
		builder.setTitle("请选择支付方式");
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setItems(this.mProvidersName,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// which indexes the label array, and the map turns the label back into a
						// provider id.
						String providerName = mProvidersName[which];
						onSelectedPayOrder(mProvidersMap.get(providerName));
						if (providerName.equals(PAYWAY_ALIPAY)) {
							DiandianPaySDK
									.setDpayChannel("alipayauto");
						} else if (providerName.equals(PAYWAY_CHARGE)) {
							DiandianPaySDK
									.setDpayChannel("pay19-mobile");
						} else if (providerName.equals(PAYWAY_OTHER)) {
							DiandianPaySDK
									.setDpayChannel(DiandianPaySDK.DEFAULT_CHANNEL);
						}
					}
				});
		// Cancel has no listener, so dismissing the dialog reports nothing to native code.
		builder.setNegativeButton("取消", null);
		builder.show();
	}
	
	/**
	 * called when a provider selected
	 * 
	 * @param payorder
	 */
	public static void onSelectedPayOrder(int payorder) {
		Log.i(TAG, "select payment:" + payorder);
		PaymentNativeExports.onProviderSelectedSafe(payorder);
	}

	/**
	 * Uses the product name and casts the price to float for the main overload.
	 */
	public void showProvidersAlert(int[] payorders, BuyInfo itemInfo) {
		showProvidersAlert(payorders, itemInfo.getProductName(),
				(float) itemInfo.getProductPrice());
	}

}
