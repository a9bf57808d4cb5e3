/*
 * Stand-in for China Mobile MM's billing SDK (a billing service, not rebuilt here): what the SDK
 * reports back to the game.
 */
package mm.purchasesdk;

import java.util.HashMap;

public interface OnPurchaseListener {

	void onInitFinish(int code);

	void onBillingFinish(int code, HashMap info);

	void onQueryFinish(int code, HashMap info);
}
