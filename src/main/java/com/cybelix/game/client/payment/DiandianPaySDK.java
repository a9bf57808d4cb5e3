/*
 * Runs a Dpay payment and reports the outcome to PaymentNativeExports.onPayFinishedSafe. payOrder
 * either asks the user for a channel or uses a preset one. payOrderImple then builds an Order from
 * the BuyInfo on a worker thread and passes it to Dpay. Dpay calls back into onPayFinished or
 * onPayUIDismissed. When the UI is dismissed, the order is polled on the payment server through
 * loadResource before the result is reported. The static channel field is shared by every instance
 * and is reset to auto mode after each order.
 */
package com.cybelix.game.client.payment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.http.AndroidHttpClient;
import android.text.TextUtils;
import android.widget.Toast;

import com.dolphin.dpaylib.Dpay;
import com.dolphin.dpaylib.Order;
import com.dolphin.dpaylib.OrderState;
import com.cybelix.game.android.app.CommonSettings;
import com.cybelix.game.android.utils.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class DiandianPaySDK implements Dpay.Callback {
	public static final String DEFAULT_CHANNEL = "default_dpay_mode";
	private static final String DPAY_AUTO_MODE = "auto_dpay_mode";
	/**
	 * payOrder reads this field to decide whether to show the chooser, and the dialog writes the
	 * picked channel into it.
	 */
	private static String DPAY_CHANNEL = DPAY_AUTO_MODE;
	public static final String PAY_ailiPay = "支付宝";
	public static final String PAY_phoneCardPay = "手机充值卡";
	public static final String PAY_otherPay = "其他（财付通、Q币卡，游戏卡）";

	private static final String TAG = DiandianPaySDK.class.getSimpleName();
    
	private static final String ACCOUNT_ID = "1";
	private final Activity mActivity;
	private Dpay mDpay = null;
	private String[] mProvidersName;

	public DiandianPaySDK(Activity activity) {
		mActivity = activity;
		String devId = CommonSettings.getSharedInstance().getDPayDevId();
		String appId = CommonSettings.getSharedInstance().getDPayAppId();
		mDpay = new Dpay(devId, appId, mActivity, this);
	}

	/**
	 * A signature may follow the first colon of the order ID. "A1:xyz:q" gives ID "A1" and sign
	 * "xyz:q". With no colon, the sign is empty.
	 */
	private Order createOrder(final BuyInfo buyInfo) {
		String[] text = buyInfo.getOrderId().split(":", 2);

		String orderId = text[0];
		String sign = "";

		if (text.length > 1)
			sign = text[1];

		final Order order = new Order();

		order.setId(orderId);
		order.setSign(sign);
		order.setUid(ACCOUNT_ID);
		order.setGoodsId(buyInfo.getProductId());
		order.setGoodsName(buyInfo.getProductName());
		order.setGoodsCount(buyInfo.getCount());
		order.setNote("");
		order.setOrderEndUrl("");
		// The amount is in hundredths: 0.99 × 3 × 100 = 297.0, rounded to 297.
		int money = (int) Math.round(buyInfo.getProductPrice() * buyInfo.getCount() * 100.0);
		order.setOriginalMoney(money);
		final String notifyUrl = CommonSettings.getSharedInstance()
				.getPaymentNotifyServer();
		String serverURL = notifyUrl + "/api/"
				+ CommonSettings.getSharedInstance().getPaymentNotifyAppId()
				+ "/diandian/confirmorder.text";
		order.setNotifyUrl(serverURL);

		return order;
	}

	/**
	 * A null or empty channel selects DEFAULT_CHANNEL, which payOrderImple expands to the full
	 * channel list.
	 */
	public static void setDpayChannel(String payChannel) {
		if (TextUtils.isEmpty(payChannel)) {
			DPAY_CHANNEL = DEFAULT_CHANNEL;
		} else {
			DPAY_CHANNEL = payChannel;
		}
	}
	
	/**
	 * In auto mode, the dialog maps the three labels to a channel and then orders. Cancelling the
	 * dialog places no order.
	 */
	public void payOrder(final BuyInfo buyInfo) {
		if (DPAY_CHANNEL.equals(DPAY_AUTO_MODE)) {
			
			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
			builder.setTitle("请选择支付方式");
			builder.setIcon(android.R.drawable.ic_dialog_info);
			mProvidersName = new String[] { PAY_ailiPay, PAY_phoneCardPay, PAY_otherPay };
			
			builder.setItems(mProvidersName, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							String providerName = mProvidersName[which];
							if (providerName.equals(PAY_ailiPay)) {
								setDpayChannel("alipayauto");
							} else if (providerName.equals(PAY_phoneCardPay)) {
								setDpayChannel("pay19-mobile");
							} else if (providerName.equals(PAY_otherPay)) {
									setDpayChannel(DEFAULT_CHANNEL);
							}
							payOrderImple(buyInfo);
						}
					});

			builder.setNegativeButton("取消", null);

			builder.show();
		} else {
			payOrderImple(buyInfo);
		}
	}
	
	private void payOrderImple(final BuyInfo buyInfo) {
		// The network check and order run off the calling thread. User feedback is posted back
		// through showToast.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if (!isMobileNetworkAvailable(mActivity)) {
						showToast( "现在没有连接到互联网，不能购买商品。。");
						// This early return skips the reset below, so a channel picked in the
						// dialog stays set for the next call.
						return;
					}
					Order order = createOrder(buyInfo);
					if (order != null) {
						
						// Default and auto mode offer all four channels. A specific pick offers
						// only that channel.
						if(DPAY_CHANNEL.equals(DEFAULT_CHANNEL) || DPAY_CHANNEL.equals(DPAY_AUTO_MODE)){
							mDpay.order(order, new String[] { "alipayauto",
									"tenpay", "pay19-mobile", "pay19-game" });
						}else{
							mDpay.order(order, new String[] { DPAY_CHANNEL });
						}
					} else {
						Log.e(TAG, "create order failed!");
					}
					// Resetting to auto mode makes the next payOrder show the chooser again.
					setDpayChannel(DPAY_AUTO_MODE);
				} catch (Exception e) {
					e.printStackTrace();
					showToast("购买失败");
				}
			}
			
		}).start();
	}

	@Override
	public void onPayUIDismissed(final Order order) {
		final Map<String, String> params = new HashMap<String, String>();
		// The server looks the order up by its ID under "sid". A failed or thrown check is
		// reported as cancelled, and a paid order as pending success.
		params.put("sid", order.getId());
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					boolean orderSuccess = onPayedHande(params);
					updateUserInfo(orderSuccess, true);
				} catch (Exception e) {
					e.printStackTrace();
					Log.e(TAG, e.getMessage());
					updateUserInfo(false, true);
				}
			}

		}).start();
	}

	/**
	 * 处理支付的订单信息
	 * 
	 * @param params
	 * @return 支付是否成功
	 */
	private boolean onPayedHande(Map<String, String> params) {
		// Makes up to three attempts and sleeps 2 s after each one that does not return. errCode 1
		// with status 1 returns true. Status 2 and any exception retry. Status 0, any other
		// status, or another errCode stops the loop and returns false.
		JSONObject orderJson = null;
		for (int i = 0; i < 3; i++) {
			try {
				/*
				 * 此处仅对支付状态做了检查
				 */
				orderJson = loadResource("checkorder", params);
				OrderState orderState = new OrderState(orderJson);
				if (orderState.getErrCode() == 1) {
					int status = orderState.getStatus();
					if (status == 1) {
						String msg = "付款成功！";
						if (orderState.getLeftMoney() != 0) {
							DecimalFormat df = new DecimalFormat("0.00");
							double remain = (double) orderState.getLeftMoney() / 100;
							msg += "余额：" + df.format(remain) + "元。";
						}
						return true;
					} else if (status == 0) {
						Log.d(TAG, "order failed: " + orderState.getFailMsg());
						break;
					} else if (status == 2) {
						Log.d(TAG, "付款中。。。");
					} else {
						Log.d(TAG, "order failed: " + "错误！未知的支付状态！");
						break;
					}
				} else {
					Log.d(TAG, "order failed: " + orderState.getErrDesc());
					break;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			try {
				Thread.sleep(2000L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * 支付完成回调函数
	 * 
	 * @param orderState
	 *            返回的订单状态
	 */
	@Override
	public void onPayFinished(OrderState orderState) {
		// Dpay calls this. errCode 1 reports pending success and anything else reports failure,
		// never cancellation.
		if (orderState.getErrCode() == 1) {
			updateUserInfo(true, false);
		} else {
			updateUserInfo(false, false);
			Log.d(TAG, orderState.getErrDesc());
		}
	}

	/**
	 * POSTs the parameters plus client=android as a UTF-8 form to the callback server URL with the
	 * action appended. It joins the response lines without line breaks and parses the result as
	 * JSON. IO and JSON errors are rethrown as RuntimeException, which onPayedHande catches so it
	 * can retry. The stream and client are closed on every path.
	 */
	private JSONObject loadResource(String action, Map<String, String> param) {
		AndroidHttpClient client = AndroidHttpClient.newInstance("android");
		InputStream inputStream = null;
		try {
			String baseURL = CommonSettings.getSharedInstance()
					.getPaymentCallBackServer();

			HttpPost post = new HttpPost(baseURL + action);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			if (param != null) {
				for (Map.Entry<String, String> e : param.entrySet()) {
					params.add(new BasicNameValuePair(e.getKey(), e.getValue()));
				}
			}
			params.add(new BasicNameValuePair("client", "android"));

			post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpResponse response = client.execute(post);
			inputStream = response.getEntity().getContent();

			BufferedReader bufferedReader = new BufferedReader(
					new InputStreamReader(inputStream));
			StringBuilder result = new StringBuilder("");
			String inputLine = "";
			while ((inputLine = bufferedReader.readLine()) != null) {
				result.append(inputLine);
			}

			return new JSONObject(result.toString());
		} catch (IOException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		} catch (JSONException je) {
			je.printStackTrace();
			throw new RuntimeException(je);
		} finally {
			try {
				if (inputStream != null)
					inputStream.close();
			} catch (Exception ignore) {
			}
			try {
				client.close();
			} catch (Exception ignore) {
			}
		}
	}

	/**
	 * Reports on a new thread. The result is cancelled only when orderCancelled is set and payment
	 * failed; otherwise it is pending success or failure according to orderSuccess.
	 */
	private void updateUserInfo(final boolean orderSuccess,
			final boolean orderCancelled) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (orderCancelled && !orderSuccess) {
					PaymentNativeExports.onPayFinishedSafe(PayOrderManager.PayOrder_Diandian, PayOrderManager.PayOrder_Result_Cancelled);
				} else {
					PaymentNativeExports.onPayFinishedSafe(PayOrderManager.PayOrder_Diandian, orderSuccess ? PayOrderManager.PayOrder_Result_PendingOK : PayOrderManager.PayOrder_Result_Failed);
				}
				Log.d(TAG, "GL2JNILib.onPay(PayOrderManager.PayOrder_Diandian, orderSuccess: %s);", String.valueOf(orderSuccess));
			}
		}).start();
	}

	/**
	 * Posts to the UI thread because payOrderImple calls this from a worker thread.
	 */
	private void showToast(final String msg) {
		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(mActivity, msg, Toast.LENGTH_LONG).show();
			}

		});
	}

	/**
	 * Returns true when either Wi-Fi or mobile data is available. A null NetworkInfo for a type
	 * counts as unavailable.
	 */
	public static boolean isMobileNetworkAvailable(Context con) {
		ConnectivityManager connMgr = (ConnectivityManager) con
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo wifiInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		NetworkInfo mobileInfo = connMgr
				.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

		return (wifiInfo != null && wifiInfo.isAvailable())
				|| (mobileInfo != null && mobileInfo.isAvailable());
	}
}
