/*
 * Stand-in for China Unicom's UniPay SDK (a billing service, not rebuilt here): where UniPay
 * confirms payments.
 */
package com.unipay.tools;

public class MultimodeConfig {

	private static String sCallbackUrl;

	public static void setCallbackUrl(String url) {
		sCallbackUrl = url;
	}
}
