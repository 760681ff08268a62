/*
 * Holds three helpers: a network check, lenient int parsing, and building request parameters from
 * Cocos2dxPhoneManager's config query string.
 */
package com.lt.version.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.cocos2dx.lib.Cocos2dxPhoneManager;

public class Utils {

	public static boolean IsNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	// 0 when the text is not a number.
	public static int String2Int(String s) {
		try {
			// trim() lets " 42 " parse to 42; a null value or non-numeric text falls into the
			// catch and gives 0.
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Adds the phone's basic info, under the names Cocos2dxPhoneManager.getConfigUrl uses, and
	 * the request flag.
	 */
	public static void combineBasicInfo(Context context, String flag,
			List<NameValuePair> params) {
		String query = new Cocos2dxPhoneManager(context).getConfigUrl();
		// Drops the query's first character, then splits on '&', so "?a=1&b=2" becomes a=1 and
		// b=2. A pair without '=' makes substring(0, -1) throw. Values are added as written, with
		// no URL decoding.
		for (String pair : query.substring(1).split("&")) {
			int eq = pair.indexOf('=');
			params.add(new BasicNameValuePair(pair.substring(0, eq), pair.substring(eq + 1)));
		}
		// The flag is always added after all of the phone info pairs.
		params.add(new BasicNameValuePair("flag", flag));
	}
}
