/*
 * Starts the system package installer on the APK at dir + apkName, so dir must end with a
 * separator.
 */
package com.lt.version.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

public class AndroidOSUtil {

	// Opens the package installer on dir + apkName.
	public static void callInstall(Context context, String apkName, String dir) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(dir + apkName)),
				"application/vnd.android.package-archive");
		// NEW_TASK lets a non-Activity Context start the installer.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
