// Stand-in for the China Mobile game billing SDK (cn.cmgame.billing.api): answers every billing as cancelled.
package cn.cmgame.billing.api;

import android.content.Context;

public class GameInterface {
	/** 1 paid, 2 failed, anything else cancelled. */
	public interface IPayCallback {
		void onResult(int resultCode, String billingIndex, Object obj);
	}

	public static final int BILLING_CANCELLED = 3;

	public static void doBilling(Context ctx, boolean a, boolean b, String billingIndex,
			String cpParam, IPayCallback cb) {
		// 没有计费通道：用户未付款
		if (cb != null) {
			cb.onResult(BILLING_CANCELLED, billingIndex, null);
		}
	}
}
