// Stand-in for the Gionee game SDK (com.gionee.gsp): answers every payment as cancelled.
package com.gionee.gsp;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.gionee.gsp.service.account.sdk.listener.IGnUiListener;

public class AmigoPayer {
	/** The user backed out of the pay screen. */
	public static final String STATE_CANCEL = "6001";

	private Activity activity;

	public AmigoPayer(Activity activity) {
		this.activity = activity;
	}

	public class MyPayCallback {
		public void payEnd(String stateCode) {
		}
	}

	/** No account to check: pay may go on at once. */
	public boolean check(IGnUiListener listener) {
		return true;
	}

	public void pay(String orderInfo, MyPayCallback callback, Bitmap icon) throws GnException {
		if (orderInfo == null) {
			throw new GnException("orderInfo is null");
		}
		if (callback != null) {
			callback.payEnd(STATE_CANCEL);
		}
	}

	public Bitmap getBitmap(int resId) {
		return BitmapFactory.decodeResource(activity.getResources(), resId);
	}

	public void onResume() {
	}

	public void onDestroy() {
	}
}
