/*
 * Reports whether external storage is mounted for reading and writing.
 */
package com.telrelix.util;

import android.os.Environment;

public class SysCaller {

	public static boolean hasSDCard() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
