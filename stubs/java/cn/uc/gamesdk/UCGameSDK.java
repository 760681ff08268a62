// Stand-in for the UC game SDK (cn.uc.gamesdk): answers every payment as unpaid (user left the pay screen).
package cn.uc.gamesdk;

import android.content.Context;

import cn.uc.gamesdk.info.OrderInfo;
import cn.uc.gamesdk.info.PaymentInfo;

public class UCGameSDK {
	/** The user left the pay screen without a finished payment. */
	public static final int PAY_USER_EXIT = -500;

	private static UCGameSDK sdk = null;

	public static synchronized UCGameSDK defaultSDK() {
		if (sdk == null) {
			sdk = new UCGameSDK();
		}
		return sdk;
	}

	public void pay(Context ctx, PaymentInfo info, UCCallbackListener<OrderInfo> listener)
			throws UCCallbackListenerNullException {
		if (listener == null) {
			throw new UCCallbackListenerNullException("pay listener is null");
		}
		listener.callback(PAY_USER_EXIT, null);
	}
}
