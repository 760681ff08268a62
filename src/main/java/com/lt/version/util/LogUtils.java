/*
 * Passes debug messages straight to android.util.Log at debug level.
 */
package com.lt.version.util;

import android.util.Log;

public class LogUtils {

	public static void Debug(String tag, String msg) {
		Log.d(tag, msg);
	}
}
