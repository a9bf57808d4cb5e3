/*
 * Drives the PaymentJavaExports entry points against stub billing SDKs, a stub game server and the
 * NativeCalls recorder. It checks which provider ids each SIM operator allows, the contents of the
 * chooser dialogs, and the provider id and result code each payment reports through onPayFinished.
 * setUp builds the game activity, starts the server and empties NativeCalls. tearDown puts every
 * stub back to its unpaid default, resets the Diandian channel to auto and clears the static
 * iapPayment field by reflection, so that no test sees another's state. click and result are
 * shared helpers that pick a dialog item and read one onPayFinished call.
 */
package com.cybelix.game.client.payment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.cybelix.gamexianmozhi.XMZClient;
import com.estore.ui.CTEStoreSDKActivity;
import com.unipay.unipay_sdk.UniPay;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import mm.purchasesdk.Purchase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

import stubs.natives.NativeCalls;
import stubs.servers.GameServer;

import static com.cybelix.game.client.payment.DiandianPaySDK.PAY_ailiPay;
import static com.cybelix.game.client.payment.DiandianPaySDK.PAY_otherPay;
import static com.cybelix.game.client.payment.DiandianPaySDK.PAY_phoneCardPay;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest {

	/**
	 * The success cases expect this pending-OK code.
	 */
	private static final int PAID = PayOrderManager.PayOrder_Result_PendingOK;
	/**
	 * These are the three Diandian channel entries, in the order the chooser lists them.
	 */
	private static final CharSequence[] DIANDIAN = { PAY_ailiPay, PAY_phoneCardPay, PAY_otherPay };

	private XMZClient game;
	private GameServer server;

	@Before
	public void setUp() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		game = Robolectric.buildActivity(XMZClient.class).setup().get();
		server = GameServer.start();
		NativeCalls.clear();
	}

	@After
	public void tearDown() throws Exception {
		Purchase.setBillingCode(Purchase.BILL_UNPAID);
		CTEStoreSDKActivity.setResultCode(CTEStoreSDKActivity.RESULT_UNPAID);
		UniPay.setPayResult(UniPay.RESULT_UNPAID);
		DiandianPaySDK.setDpayChannel("auto_dpay_mode");
		field(IAPPaySDK.class, "iapPayment").set(null, null);
		NativeCalls.clear();
	}

	@Test
	public void supportedProvidersFollowTheSimOperator() {
		ShadowTelephonyManager tm = shadowOf((TelephonyManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.TELEPHONY_SERVICE));
		String[] operators = { "46000", "46001", "46003", "310260" };
		// Provider 1 is in every set. Each operator adds a different second id, and the last
		// operator adds none.
		int[][] providers = { { 1, 6 }, { 1, 16 }, { 1, 7 }, { 1 } };
		for (int i = 0; i < operators.length; i++) {
			tm.setSimOperator(operators[i]);
			assertArrayEquals(providers[i], PaymentJavaExports.getDeviceSupportedProviders());
		}
	}

	@Test
	public void providerListPutsCarrierFirstAndChoiceReachesNative() throws Exception {
		// The carrier entry comes first and provider 1 is spread into its three Diandian entries,
		// so item 0 reports provider 6.
		PaymentJavaExports.selectProvider(new int[] { 6, 1 }, new BuyInfo("g1", "gem", 6, 1, "S1"));
		assertArrayEquals(new CharSequence[] { "手机话费支付", PAY_ailiPay, PAY_phoneCardPay, PAY_otherPay }, click(0));
		assertArrayEquals(new Object[] { 6 }, NativeCalls.await("onPaymentProviderSelected"));

		// Adding provider 13 inserts its entry after the carrier one. Item 3 is then
		// PAY_phoneCardPay, which reports provider 1 and stores the "pay19-mobile" channel.
		PaymentJavaExports.selectProvider(new int[] { 1, 6, 13 }, new BuyInfo("g1", "gem", 6, 1, "S1"));
		assertArrayEquals(new CharSequence[] { "手机话费支付", "奇虎支付(支付宝,充值卡)", PAY_ailiPay, PAY_phoneCardPay,
				PAY_otherPay }, click(3));
		assertArrayEquals(new Object[] { 1 }, NativeCalls.await("onPaymentProviderSelected"));
		assertEquals("pay19-mobile", field(DiandianPaySDK.class, "DPAY_CHANNEL").get(null));

		// With a channel already stored, paying through provider 1 reports Cancelled without any
		// dialog click.
		PaymentJavaExports.payByProvider(1, new BuyInfo("g1", "gem", 6, 1, "S1"));
		result(1, PayOrderManager.PayOrder_Result_Cancelled);
	}

	@Test
	public void mmInitsThenOrdersAndMapsBillingCodes() {
		BuyInfo info = new BuyInfo("300001|KEY|30000100001", "gem", 6, 1, "M1");
		// Each row is a stub billing code and its expected result: unpaid gives 1, 401 gives 2,
		// and 104 and 102 both give PAID. r keeps the last call so its extras can be read.
		int[][] cases = { { Purchase.BILL_UNPAID, 1 }, { 401, 2 }, { 104, PAID }, { 102, PAID } };
		Object[] r = null;
		for (int[] c : cases) {
			Purchase.setBillingCode(c[0]);
			PaymentJavaExports.payByProvider(6, info);
			r = result(6, c[1]);
		}
		// The third onPayFinished argument is a Bundle. This one comes from the 102 case.
		Bundle extras = (Bundle) r[2];
		assertEquals("M1", extras.getString("order_id"));
		assertTrue(extras.getString("receipt").startsWith("MM"));
		assertEquals("mmarket", extras.getString("pay_channelId"));
	}

	@Test
	public void telecomStoreResultReachesNativeThroughTheGameActivity() {
		int[][] cases = { { CTEStoreSDKActivity.RESULT_UNPAID, 1 }, { 0, PAID }, { 1, PAID } };
		for (int[] c : cases) {
			CTEStoreSDKActivity.setResultCode(c[0]);
			PaymentJavaExports.payByProvider(7, new BuyInfo("KEY|APPID|CODE", "gem", 6, 1, "T1"));
			// Idling lets the posted start reach the game activity. The store activity is then
			// built from the captured intent so the stub can set its result, and that result is
			// handed back to the game.
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			Intent started = shadowOf(game).getNextStartedActivityForResult().intent;
			ShadowActivity store = shadowOf(Robolectric.buildActivity(CTEStoreSDKActivity.class, started).setup().get());
			shadowOf(game).receiveResult(started, store.getResultCode(), store.getResultIntent());
			result(7, c[1]);
		}
		PaymentJavaExports.payByProvider(7, new BuyInfo("KEY|APPID|CODE", "gem", 6, 1, "T2"));
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		// A cancelled result with no data intent reports 1, the same as the unpaid case.
		shadowOf(game).receiveResult(shadowOf(game).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		result(7, 1);
	}

	@Test
	public void uniPaySendsFenAndMapsResults() {
		int[][] cases = { { UniPay.RESULT_UNPAID, 2 }, { 3, 2 }, { 9, PAID }, { 1, PAID } };
		for (int[] c : cases) {
			UniPay.setPayResult(c[0]);
			// A price of 19.9 is sent as 1990, as checked below. Unpaid and 3 give 2; 9 and 1 give
			// PAID.
			PaymentJavaExports.payByProvider(16, new BuyInfo("APP|CP|PRM|VAC|CUSTOM", "gem", 19.9, 1, "U1"));
			result(16, c[1]);
		}
		assertEquals(1990, UniPay.getInstance().getLastPayValue().getMoney());
	}

	@Test
	public void diandianAsksChannelOrdersAndChecksTheOrder() {
		// Only the part before ":" in "D1:sign" goes into the checkorder request, as sid=D1.
		BuyInfo info = new BuyInfo("g1", "gem", 6, 1, "D1:sign");
		PaymentJavaExports.payByProvider(1, info);
		assertArrayEquals(DIANDIAN, click(0));
		result(1, PayOrderManager.PayOrder_Result_Cancelled);
		assertTrue(server.requests().get(0), server.requests().get(0).startsWith("POST /pay/checkorder sid=D1&"));

		// With status 1 stored for D1, the next attempt reports PAID.
		server.setOrderState("D1", "{\"errcode\":1,\"status\":1,\"leftmoney\":250}");
		PaymentJavaExports.payByProvider(1, info);
		click(0);
		result(1, PAID);
	}

	@Test
	public void diandianWithoutNetworkOnlyShowsAToast() {
		ConnectivityManager cm = (ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With both network types removed, the payment only shows a toast: nothing reaches native
		// code and no request reaches the server.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		PaymentJavaExports.payByProvider(1, new BuyInfo("g1", "gem", 6, 1, "D2"));
		click(1);
		assertNull(NativeCalls.await("onPayFinished"));
		assertEquals("现在没有连接到互联网，不能购买商品。。", ShadowToast.getTextOfLatestToast());
		assertTrue(server.requests().isEmpty());
	}

	@Test
	public void diandianChecksAPendingOrderThreeTimes() {
		// Status 2 keeps the order pending. The order is checked three times before result 2 is
		// reported, and the loop waits up to four times for that call.
		server.setOrderState("D3", "{\"errcode\":1,\"status\":2}");
		PaymentJavaExports.payByProvider(1, new BuyInfo("g1", "gem", 6, 1, "D3"));
		click(2);
		Object[] r = null;
		for (int i = 0; r == null && i < 4; i++) {
			r = NativeCalls.await("onPayFinished");
		}
		assertArrayEquals(new Object[] { 1, 2 }, new Object[] { r[0], r[1] });
		assertEquals(3, server.requests().size());
	}

	/**
	 * Idles 100 ms so that the dialog is shown, checks it is showing, clicks the item, and returns
	 * all items so labels can be compared.
	 */
	private CharSequence[] click(int item) {
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shown.isShowing());
		ShadowAlertDialog dialog = shadowOf(shown);
		dialog.clickOnItem(item);
		return dialog.getItems();
	}

	/**
	 * Only the first two arguments, provider and result, are compared; the whole array is returned
	 * for further checks.
	 */
	private static Object[] result(int provider, int result) {
		Object[] r = NativeCalls.await("onPayFinished");
		assertArrayEquals(new Object[] { provider, result }, new Object[] { r[0], r[1] });
		return r;
	}

	/**
	 * Reads private static fields; callers pass null as the target.
	 */
	private static Field field(Class<?> c, String name) throws NoSuchFieldException {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}
}
