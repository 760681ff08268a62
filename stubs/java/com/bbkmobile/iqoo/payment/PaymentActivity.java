// Stand-in for the vivo payment SDK (com.bbkmobile.iqoo.payment): its pay screen closes at once, cancelled.
package com.bbkmobile.iqoo.payment;

import android.app.Activity;
import android.os.Bundle;

public class PaymentActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_CANCELED);
		finish();
	}
}
