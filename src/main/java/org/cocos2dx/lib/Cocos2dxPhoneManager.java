/*
 * Collects device, locale, network and screen details once, at construction, and formats them as a
 * query-string fragment. The constructor fills the instance fields from system services and
 * DeviceUtil, then the static screenType shared by all instances. getConfigUrl joins the raw
 * values with a leading '&' so the result can follow an existing query. A failure while collecting
 * leaves the remaining fields at their defaults instead of throwing.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.lt.version.util.DeviceUtil;

import java.util.Locale;

public class Cocos2dxPhoneManager {
	/**
	 * Defaults to "CMCC" and is reset to it whenever the SIM operator comes back null or empty.
	 */
	public String operator = "CMCC";
	public String imei = "";
	public String imsi = "";
	public String country = "";
	public String language = "";
	public String channelId = "";
	public String androidId = "";
	public String netState = "";
	public String macAddress = "";
	/**
	 * Static, so every instance reports the value computed by the most recently constructed one.
	 */
	public static String screenType = "";
	private final static String defaultScreenType = "0-0";

	public Cocos2dxPhoneManager(Context context) {
		getPhoneConfig(context);
		getScreenType(context);
	}

	/**
	 * The IMSI and IMEI values are each emitted twice, under upper- and lower-case keys. Empty
	 * fields still produce their key, for example "&imei=".
	 */
	public String getConfigUrl() {
		String serverUrl = "&screenType=" + screenType + "&operator="
				+ operator + "&language=" + language + "&country=" + country
				+ "&IMSI=" + imsi + "&IMEI=" + imei + "&imsi=" + imsi
				+ "&imei=" + imei + "&channelId=" + channelId + "&androidId="
				+ androidId + "&netstate=" + netState;
		return serverUrl;
	}

	private void getPhoneConfig(Context context) {
		// One try covers every lookup. An exception at any step skips all later assignments, and
		// those fields keep their initial values.
		try {
			country = Locale.getDefault().getCountry();
			language = Locale.getDefault().getLanguage();
			channelId = DeviceUtil.getChannelId(context);
			androidId = DeviceUtil.getAndroidId(context);
			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			operator = tm.getSimOperator();

			if (operator == null || operator.equals("")) {
				operator = "CMCC";
			}
			imei = tm.getDeviceId();
			if (imei == null) {
				imei = "";
			}
			imsi = tm.getSubscriberId();
			if (imsi == null) {
				imsi = "";
			}
			WifiManager wifi = (WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wifi.getConnectionInfo();
			// May be null, since it is not defaulted the way imei and imsi are.
			macAddress = info.getMacAddress();

			netState = getNetState(context);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public String getAndroidId() {
		return androidId;
	}

	public String getChannelId() {
		return channelId;
	}

	public String getMacAddress() {
		return macAddress;
	}

	public String getimei() {
		return imei;
	}

	/**
	 * 获取网络状态
	 * 
	 * @param context
	 *            上下文对象
	 * @return return 网络状态, "unknow"为无网络或未知类型.
	 */
	public static String getNetState(Context context) {
		ConnectivityManager curManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = curManager.getActiveNetworkInfo();
		// Returned when there is no active network, when it is not connected, or when its type is
		// not in the switch.
		String curStatus = "unknow";
		if (netInfo != null && netInfo.isConnected()) {
			switch (netInfo.getType()) {
			case ConnectivityManager.TYPE_MOBILE: // 0
				curStatus = "MOBILE";
				break;
			case ConnectivityManager.TYPE_WIFI: // 1
				curStatus = "WIFI";
				break;
			case ConnectivityManager.TYPE_MOBILE_MMS: // 2
				curStatus = "MOBILE_MMS";
				break;
			case ConnectivityManager.TYPE_MOBILE_DUN: // 4
				curStatus = "MOBILE_DUN";
				break;
			case ConnectivityManager.TYPE_MOBILE_HIPRI: // 5
				curStatus = "MOBILE_HIPRI";
				break;
			case ConnectivityManager.TYPE_MOBILE_SUPL: // 3
				curStatus = "MOBILE_SUPL";
				break;
			case ConnectivityManager.TYPE_WIMAX: // 6
				curStatus = "WIMAX";
				break;
			default:
				break;
			}
		}
		return curStatus;
	}

	private void getScreenType(Context context) {
		try {
			WindowManager wm = (WindowManager) context
					.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			DisplayMetrics dm = new DisplayMetrics();
			display.getMetrics(dm);
			// Formats width*height*density. A 720x1280 display at density 2.0 gives
			// "720*1280*2.0".
			screenType = String.valueOf(dm.widthPixels) + "*"
					+ String.valueOf(dm.heightPixels) + "*" + dm.density;
		} catch (Exception e) {
			screenType = defaultScreenType;
		} catch (Error ex) {
			screenType = defaultScreenType;
		}
	}

}
