/*
 * Holds the integer ids for payment providers and payment results, a per-provider table of
 * callback and notify addresses, and the list of providers offered on this device.
 * getCallbackServer and getNotifyServer look up PAYORDER_CONFIGS by provider id and return null
 * when no entry exists for that id. getSupportedProviders decides the offered providers from the
 * device's carrier.
 */
package com.cybelix.game.client.payment;

import android.util.SparseArray;

import com.cybelix.game.android.app.AppUtils;

import java.util.ArrayList;
import java.util.regex.Pattern;

public final class PayOrderManager {
    public static final int PayOrder_CTEStore = 7;
    public static final int PayOrder_MMBilling = 6;
    public static final int PayOrder_NdStore = 2;
    public static final int PayOrder_Diandian = 1;
    public static final int PayOrder_MMSMSBilling = 12;
    public static final int PayOrder_QIHUBilling = 13;
    public static final int PayOrder_G3Billing = 14;
    public static final int PayOrder_LenovoStore = 15;
    public static final int PayOrder_UniconStore = 10;
    public static final int PayOrder_UniPay = 16;
    public static final int Provider_Not_Selected = 0;//NONE payordr 0
    public static final int PayOrder_Result_Failed = 1;
    public static final int PayOrder_Result_Cancelled = 2;
    public static final int PayOrder_Result_Unspecified = 3;
    public static final int PayOrder_Result_OK = 0;
    /**
     * Results split into a flag byte and a 24-bit status: Pending sets flag 0x01 in the top byte,
     * so (result & FlagMask) tests for it and (result & StatusMask) recovers the status; PendingOK
     * is Pending with OK's zero status.
     */
    public static final int PayOrder_Result_Pending = 0x01000000;
    public static final int PayOrder_Result_PendingOK = PayOrder_Result_Pending;

    public static final int PayOrder_Result_FlagMask    = 0xFF000000;
    public static final int PayOrder_Result_StatusMask  = 0x00FFFFFF;

    /**
     * Splits on a literal pipe; UniPaySDK uses it to take five fields out of one product id.
     */
    final static Pattern PRODUCT_ID_SPLITTER = Pattern.compile("\\|");

    static boolean USE_LAN_IP = false;
    /**
     * Keyed by the PayOrder_ ids; an id with no entry makes both getters return null.
     */
    final static SparseArray<PayOrderConfig> PAYORDER_CONFIGS = new SparseArray<PayOrderConfig>();

    // get callback for payment
    public static final String getCallbackServer(int payOrderId) {
        final PayOrderConfig config = PAYORDER_CONFIGS.get(payOrderId);
        return config != null ? config.callbackAddress : null;
    }

    // get notify callback for payment
    public static final String getNotifyServer(int payOrderId) {
        final PayOrderConfig config = PAYORDER_CONFIGS.get(payOrderId);
        return config != null ? config.notifyAddress : null;
    }

    // get order list supported by device
    public static final int[] getSupportedProviders() {
        // Diandian always comes first, and at most one carrier provider follows, checked in the
        // order mobile, unicom, telecom; e.g. a China Mobile device gets {1, 6}, and a device
        // matching no carrier gets {1}.
        ArrayList<Integer> providers = new ArrayList<Integer>();
        providers.add(PayOrderManager.PayOrder_Diandian);//添加点点支付
        if (AppUtils.isChinaMobile()) {
            providers.add(PayOrderManager.PayOrder_MMBilling);
        } else if (AppUtils.isChinaUnicon()) {
            providers.add(PayOrderManager.PayOrder_UniPay);
        } else if (AppUtils.isChinaTelcom()) {
            providers.add(PayOrderManager.PayOrder_CTEStore);
        }
        // Unboxes the list into a primitive array.
        int[] data = new int[providers.size()];
        for (int i = 0; i < providers.size(); ++i) {
            data[i] = providers.get(i);
        }
        return data;
    }

    // config for specified Pay Order
    static final class PayOrderConfig {
        final public String callbackAddress;
        final public String notifyAddress;
        PayOrderConfig(String callbackAddr, String notifyAddr) {
           callbackAddress = callbackAddr;
           notifyAddress = notifyAddr;
        }
    }
}
