package com.telrelix.paytype.skypaynewlib;

import android.os.Handler;

/**
 * Holds the handler that SkyPayNewActivity reports to; none is set on this channel.
 */
public class SkyNewHelpler {
	private static Handler mHandler;

	public static Handler getmHandler() {
		return mHandler;
	}
}
