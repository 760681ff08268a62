/*
 * Holds storage paths, file suffixes and server URLs, all computed from Android's Environment and
 * string concatenation when the class loads. A flag records whether external storage was mounted
 * at that moment.
 */
package com.lt.version.util;

import android.os.Environment;

public class JoyConstants {
	public static final boolean IS_DEBUG = false;

	public static int VERSIONCODE = 0;

	/* sd 卡路径 */
	public static final String SD_CARD_ROOT_PATH = android.os.Environment
			.getExternalStorageDirectory().getPath();
	public static final String PHONE_DATA_ROOT_PATH = android.os.Environment
			.getDataDirectory().getPath();

	public static final String DATA_ROOT_PATH = android.os.Environment
			.getDataDirectory().getPath();

	/* sd 卡是否存在 */
	public static boolean is_exists_sdCard = false;

	public static final String DEVICE_KEY_NAME = "dk.pro";

	/* joy 文件目录 */
	public static final String JOY_DIR_NAME = "sanguorx";
	public static final String JOY_SHARE_PERFERENCE = "joy_share";
	// 资源解析文件夹
	public static final String JOY_CACHE_NAME = "Cache";
	// 图片存放文件夹
	public static final String JOY_PIC_NAME = "Pic";
	// 应用存放文件夹
	public static final String JOY_APP_NAME = "App";

	public static final String JOY_PATH = SD_CARD_ROOT_PATH + "/"
			+ JOY_DIR_NAME + "/";
	/**
	 * Non-final, so it can be reassigned at runtime; with external root R it starts as
	 * R/sanguorx/Pic/, equal to JOY_PIC_SDCARD_PATH, which stays fixed.
	 */
	public static String JOY_PIC_PATH = SD_CARD_ROOT_PATH + "/" + JOY_DIR_NAME
			+ "/" + JOY_PIC_NAME + "/";
	public static String JOY_CACHE_PATH = SD_CARD_ROOT_PATH + "/"
			+ JOY_DIR_NAME + "/" + JOY_CACHE_NAME + "/";
	public static String JOY_APP_PATH = SD_CARD_ROOT_PATH + "/" + JOY_DIR_NAME
			+ "/" + JOY_APP_NAME + "/";
	public static final String JOY_PIC_SDCARD_PATH = JOY_PATH + JOY_PIC_NAME
			+ "/";
	public static final String JOY_APP_SDCARD_PATH = JOY_PATH + JOY_APP_NAME
			+ "/";
	public static final String JOY_CACHE_SDCARD_PATH = JOY_PATH
			+ JOY_CACHE_NAME + "/";

	/* 配置文件目录 */
	public static String CONFIG_DIR_NAME = "config";
	/**
	 * DEVICE_KEY_PATH is built from this value at class load, so changing it later does not move
	 * the device key path.
	 */
	public static String CONFIG_DIR_PATH = JOY_PATH + CONFIG_DIR_NAME + "/";

	// SD卡内设备key名称
	public static final String DEVICE_KEY_PATH = CONFIG_DIR_PATH
			+ DEVICE_KEY_NAME;

	/* sd 卡存储路径 */
	public static String STORE_DIR = null;
	public static String ConfigAppend = ".ini";
	/**
	 * Appended to a full file name to form a companion file's name; DownThread's filter checks for
	 * name.apk plus this suffix.
	 */
	public static String SuspendAppend = ".sus";

	public static final String SERVER_ROOT_URL = "http://10.80.10.182:8020/";

	public static final String SERVER_VERSION_URL = SERVER_ROOT_URL;

	public static final String FORUM_ROOT_URL = "http://10.80.10.182:8020/forum";
	public static String GAME_URL = SERVER_ROOT_URL + "?c=game&a=list";
	public static String USER_START_APP = SERVER_ROOT_URL + "?c=app2&a=start";

	public static final int MAX_DENSITY = 240;

	static {
		// Static initializers run in textual order, so this block overwrites the false assigned
		// above; the value is not refreshed if storage is mounted or removed later.
		is_exists_sdCard = Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState());
	}

	public static String DEAMON_SERVICE = "com.lt.version.service.VersionService";

}
