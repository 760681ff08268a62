/*
 * Checks the query string Cocos2dxPhoneManager.getConfigUrl builds from the device, and what
 * getNetState reports, using Robolectric's shadows. setUp gives every test an Android id, a
 * connected Wi-Fi network and the right to read phone state. Each test then sets the telephony
 * values it needs before it builds a manager.
 */
package org.cocos2dx.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class Cocos2dxPhoneManagerTest {
	private Application app;
	private ConnectivityManager net;
	private ShadowTelephonyManager phone;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
		net = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// This connected TYPE_WIFI network is what the full string reports as netstate=WIFI.
		shadowOf(net).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		phone = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
		phone.setReadPhoneStatePermission(true);
	}

	@Test
	public void configUrlDescribesThePhone() {
		phone.setSimOperator("46001");
		phone.setDeviceId("860000000000001");
		phone.setSubscriberId("460010000000002");
		DisplayMetrics dm = app.getResources().getDisplayMetrics();
		Locale locale = Locale.getDefault();

		// The expected string fixes the field order. The screen is width*height*density from the
		// display metrics, and language and country come from the default locale. IMSI and IMEI
		// each appear twice, under upper- and lower-case keys, and channelId is fixed at 360.
		assertEquals("&screenType=" + dm.widthPixels + "*" + dm.heightPixels + "*" + dm.density
				+ "&operator=46001&language=" + locale.getLanguage() + "&country=" + locale.getCountry()
				+ "&IMSI=460010000000002&IMEI=860000000000001&imsi=460010000000002&imei=860000000000001"
				+ "&channelId=360&androidId=a1b2c3&netstate=WIFI",
				new Cocos2dxPhoneManager(app).getConfigUrl());
	}

	@Test
	public void missingPhoneInfoFallsBack() {
		// no SIM operator; no right to read the phone's ids: collection stops there
		phone.setDeviceId("860000000000001");
		phone.setReadPhoneStatePermission(false);
		String url = new Cocos2dxPhoneManager(app).getConfigUrl();
		// With no operator "CMCC" is sent; without the permission both ids are empty and netstate
		// stays blank, though Wi-Fi is still connected.
		assertTrue(url, url.contains("&operator=CMCC&") && url.contains("&IMEI=&imsi=&imei=&channelId=360&"));
		assertTrue(url, url.endsWith("&netstate="));

		shadowOf(net).setActiveNetworkInfo(null);
		// With no active network at all, getNetState gives "unknow".
		assertEquals("unknow", Cocos2dxPhoneManager.getNetState(app));
	}
}
