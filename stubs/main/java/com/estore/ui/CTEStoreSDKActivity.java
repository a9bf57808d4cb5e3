/*
 * Stand-in for China Telecom's store payment screen (a billing service, not rebuilt here). It
 * closes at once with the result code in the "resultCode" extra: unpaid (-1) unless a test's own
 * call to setResultCode sets another, such as 0 (paid).
 */
package com.estore.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class CTEStoreSDKActivity extends Activity {

	public static final int RESULT_UNPAID = -1;

	private static int sResultCode = RESULT_UNPAID;

	public static void setResultCode(int resultCode) {
		sResultCode = resultCode;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent data = new Intent();
		data.putExtra("resultCode", sResultCode);
		setResult(RESULT_OK, data);
		finish();
	}
}
