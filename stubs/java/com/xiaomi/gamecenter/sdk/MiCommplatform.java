// Stand-in for the Xiaomi game center SDK (com.xiaomi.gamecenter.sdk): answers every payment as cancelled or failed.
package com.xiaomi.gamecenter.sdk;

import android.app.Activity;
import android.os.Bundle;

import com.xiaomi.gamecenter.sdk.entry.CardBuyInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfoOnline;

/**
 * Singleton whose payments call a non-null listener at once: online cancelled, card failed.
 */
public class MiCommplatform {
	public static final int PAY_FAILED = -18003;
	public static final int PAY_CANCELLED = -18004;

	private static MiCommplatform instance = null;

	public static synchronized MiCommplatform getInstance() {
		if (instance == null) {
			instance = new MiCommplatform();
		}
		return instance;
	}

	public void miUniPayOnline(Activity act, MiBuyInfoOnline info, Bundle extra, OnPayProcessListener l) {
		if (l != null) {
			l.finishPayProcess(PAY_CANCELLED);
		}
	}

	public void miCardPay(Activity act, CardBuyInfo info, OnCardPayProcessListener l) {
		if (l != null) {
			l.finishCardPayProcess(PAY_FAILED);
		}
	}
}
