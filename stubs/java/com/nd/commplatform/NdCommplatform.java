// Stand-in for the 91 platform SDK (com.nd.commplatform): nobody is signed in, so every coin payment is refused.
package com.nd.commplatform;

import android.content.Context;

import com.wali.g.sdk.OnPlatformBackground;

public class NdCommplatform {
	/** No user is signed in to the platform. */
	public static final int ERROR_NOT_LOGINED = -11;

	private static NdCommplatform instance = null;
	private OnPlatformBackground onPlatformBackground;

	public static synchronized NdCommplatform getInstance() {
		if (instance == null) {
			instance = new NdCommplatform();
		}
		return instance;
	}

	public void setOnPlatformBackground(OnPlatformBackground listener) {
		onPlatformBackground = listener;
	}

	public int ndUniPayForCoin(String serial, int count, String desc, Context ctx) {
		return ERROR_NOT_LOGINED;
	}
}
