/*
 * Stand-in for China Mobile MM's billing SDK (a billing service, not rebuilt here). Init always
 * succeeds; an order is answered unpaid (code 1, failed) unless a test's own call to
 * setBillingCode sets another answer, such as 102 (paid) or 401 (cancelled).
 */
package mm.purchasesdk;

import android.content.Context;

import java.util.HashMap;

public class Purchase {

	public static final int INIT_OK = 100;
	public static final int QUERY_OK = 101;
	public static final int ORDER_OK = 102;
	public static final int AUTH_OK = 104;
	public static final int BILL_CANCEL = 401;
	public static final int BILL_UNPAID = 1;

	private static final Purchase INSTANCE = new Purchase();

	private static int sBillingCode = BILL_UNPAID;
	private static int sOrderCount;

	public static Purchase getInstance() {
		return INSTANCE;
	}

	public static void setBillingCode(int code) {
		sBillingCode = code;
	}

	public static String getReason(int code) {
		switch (code) {
		case INIT_OK:
			return "初始化成功";
		case QUERY_OK:
			return "已购买";
		case ORDER_OK:
		case AUTH_OK:
			return "订购成功";
		case BILL_CANCEL:
			return "用户取消";
		default:
			return "订购失败";
		}
	}

	public void setAppInfo(String appId, String appKey) {
	}

	public void init(Context context, OnPurchaseListener listener) {
		listener.onInitFinish(INIT_OK);
	}

	public void order(Context context, String paycode, int count, String tradeId, OnPurchaseListener listener) {
		HashMap<String, String> info = new HashMap<String, String>();
		if (sBillingCode == ORDER_OK || sBillingCode == AUTH_OK) {
			info.put("OrderId", "MM" + (++sOrderCount));
			info.put("Paycode", paycode);
			info.put("TradeID", tradeId);
		}
		listener.onBillingFinish(sBillingCode, info);
	}

	public void query(Context context, String paycode, OnPurchaseListener listener) {
		listener.onQueryFinish(BILL_UNPAID, new HashMap<String, String>());
	}

	public void clearCache(Context context) {
	}
}
