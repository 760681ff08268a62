// Stand-in for the AnZhi user center SDK (com.anzhi.usercenter.sdk): takes no payment, only logs that none was made.
package com.anzhi.usercenter.sdk;

import android.content.Context;
import android.util.Log;

public class AnzhiUserCenter {
	private static final String TAG = "AnzhiUserCenter";
	private static AnzhiUserCenter instance = null;

	public static synchronized AnzhiUserCenter getInstance() {
		if (instance == null) {
			instance = new AnzhiUserCenter();
		}
		return instance;
	}

	public void pay(Context ctx, int id, float price, String desc, String orderId) {
		// 调用方不监听结果，这里只记下未付款
		Log.i(TAG, "支付未完成: id=" + id + " price=" + price + " desc=" + desc + " orderId=" + orderId);
	}
}
