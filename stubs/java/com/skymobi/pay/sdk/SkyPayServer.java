// Stand-in for the Skymobi pay SDK (com.skymobi.pay.sdk): answers every payment as failed; signs for real.
package com.skymobi.pay.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import java.math.BigInteger;
import java.security.MessageDigest;

public class SkyPayServer {
	public static final int MSG_WHAT_TO_APP = 1000;
	/** msg_code 100 with pay_status 101: the payment failed. */
	public static final String PAY_FAILED = "msg_code=100&pay_status=101&pay_price=0&error_code=1";

	private static SkyPayServer instance = null;
	private Handler handler;

	public static synchronized SkyPayServer getInstance() {
		if (instance == null) {
			instance = new SkyPayServer();
		}
		return instance;
	}

	public int init(Handler h) {
		handler = h;
		return 0;
	}

	/** md5hex("k1=v1&k2=v2..." + password) over the key/value pairs in order. */
	public String getSignature(String password, Object[] keyValues) {
		StringBuilder data = new StringBuilder();
		for (int i = 0; i + 1 < keyValues.length; i += 2) {
			if (i > 0) {
				data.append('&');
			}
			data.append(keyValues[i]).append('=').append(keyValues[i + 1]);
		}
		data.append(password);
		try {
			return String.format("%032x", new BigInteger(1,
					MessageDigest.getInstance("MD5").digest(data.toString().getBytes("UTF-8"))));
		} catch (Exception e) {
			return null;
		}
	}

	public int startActivityAndPay(Activity act, String orderInfo) {
		if (handler == null) {
			return -1;
		}
		Message msg = handler.obtainMessage(MSG_WHAT_TO_APP, PAY_FAILED);
		handler.sendMessage(msg);
		return 0;
	}
}
