/*
 * Reads the channel id from manifest meta-data, the Android ID and the IMEI. Each method returns
 * "" when the value is null. The channel id and IMEI methods also return "" when their lookup
 * throws.
 */
package com.lt.version.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

/**
 * Device and channel identifiers; each answer is "" rather than null.
 */
public class DeviceUtil {

	// The channel id is the manifest's application meta-data "channelId".
	public static String getChannelId(Context context) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			// toString() turns a numeric meta-data value into text as well, so
			// android:value="1001" comes back as "1001".
			if (info.metaData != null && info.metaData.get("channelId") != null) {
				return info.metaData.get("channelId").toString();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	public static String getAndroidId(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		return id == null ? "" : id;
	}

	public static String getIMEI(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			// getDeviceId throws SecurityException when the phone-state permission is missing, and
			// the catch below turns that into "".
			String imei = tm.getDeviceId();
			return imei == null ? "" : imei;
		} catch (Exception e) {
			return "";
		}
	}
}
