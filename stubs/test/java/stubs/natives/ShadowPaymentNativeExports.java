/*
 * Stand-in for the game's native payment callbacks (libxmz, not in this repo): records each call.
 */
package stubs.natives;

import android.os.Bundle;

import com.cybelix.game.client.payment.PaymentNativeExports;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PaymentNativeExports.class)
public class ShadowPaymentNativeExports {

	@Implementation
	protected static void onPayFinished(int provider, int result, Bundle extras) {
		NativeCalls.record("onPayFinished", provider, result, extras);
	}

	@Implementation
	protected static void onPaymentProviderSelected(int provider) {
		NativeCalls.record("onPaymentProviderSelected", provider);
	}
}
