// Stand-in for the UnionPay SDK (com.unionpay): opens its pay screen, which answers cancelled.
package com.unionpay;

import android.app.Activity;
import android.content.Intent;

public class UPPayAssistEx {
	public static final int REQUEST_CODE = 10;

	public static int startPayByJAR(Activity act, Class<?> payActivity, String spId,
			String sysProvider, String tn, String mode) {
		Intent intent = new Intent(act, payActivity);
		intent.putExtra("tn", tn);
		intent.putExtra("mode", mode);
		act.startActivityForResult(intent, REQUEST_CODE);
		return 0;
	}
}
