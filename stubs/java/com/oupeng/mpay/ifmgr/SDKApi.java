// Stand-in for the Oupeng pay SDK (com.oupeng.mpay): answers every payment as cancelled.
package com.oupeng.mpay.ifmgr;

import android.app.Activity;

public class SDKApi {
	public static final int PAY_SUCCESS = 1001;
	public static final int PAY_FAIL = 1002;
	public static final int PAY_CANCEL = 1003;

	public static void startPay(Activity act, String signedParams, IPayResultCallback cb) {
		if (cb != null) {
			cb.onPayResult(PAY_CANCEL, null, "cancel");
		}
	}
}
