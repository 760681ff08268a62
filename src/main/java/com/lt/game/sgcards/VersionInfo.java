/*
 * Stores the resource type chosen by the GL probe in the private "version_info" preferences under
 * "resType", and reads this app's version name and code from PackageManager. The resource-type
 * methods are static and need a Context on each call. The version methods belong to the lazily
 * created singleton, which keeps no state of its own.
 */
package com.lt.game.sgcards;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * The APK's version and the resource type the GL probe chose, kept in SharedPreferences.
 */
public class VersionInfo {
	private static final String PREF_NAME = "version_info";
	private static final String KEY_RES_TYPE = "resType";
	private static VersionInfo instance = null;

	public static VersionInfo getInstance() {
		if (instance == null) {
			instance = new VersionInfo();
		}
		return instance;
	}

	// An unset type reads back as the text "null".
	public static String getResourceType(Context context) {
		return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
				.getString(KEY_RES_TYPE, "null");
	}

	public static void setResourceType(Context context, String type) {
		SharedPreferences.Editor editor = context.getSharedPreferences(
				PREF_NAME, Context.MODE_PRIVATE).edit();
		editor.putString(KEY_RES_TYPE, type);
		// commit() writes before it returns, so a getResourceType call made right after this one
		// reads the new value.
		editor.commit();
	}

	public String getApkVersion(Context context) {
		return getPackageInfo(context).versionName;
	}

	public String getApkVersionCode(Context context) {
		// versionCode is an int and is returned as decimal text, so 12 becomes "12".
		return String.valueOf(getPackageInfo(context).versionCode);
	}

	private PackageInfo getPackageInfo(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			// The lookup is always for this app's own package name. The checked
			// NameNotFoundException is rethrown unchecked, so callers need no throws clause.
			throw new IllegalStateException(e);
		}
	}
}
