/*
 * Holds one static Handler, set publicly, that VivoActivity reads to report payment results.
 */
package com.telrelix.paytype.vivolib;

import android.os.Handler;

public class VivoHelper  {
     private static  Handler mHandler;

	static Handler getmHandler() {
		return mHandler;
	}
	public static void setmHandler(Handler mHandler) {
		VivoHelper.mHandler = mHandler;
	}
	

}
