// Stand-in for the Lenovo game SDK (com.lenovo.lsf.gamesdk): answers every payment as cancelled; checks signatures for real.
package com.lenovo.lsf.gamesdk;

import android.app.Activity;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;

public class LenovoGameApi {
	/** The user backed out of the pay screen. */
	public static final int PAY_CANCEL = 1003;

	public interface IPayResult {
		void onPayResult(int resultCode, String signValue, String resultInfo);
	}

	public static class GamePayRequest {
		private Map<String, Object> params = new LinkedHashMap<String, Object>();

		public void addParam(String key, Object value) {
			params.put(key, value);
		}

		/** signValue is "data&sign=md5hex(data + appKey)". */
		public static boolean isLegalSign(String signValue, String appKey) {
			if (signValue == null) {
				return false;
			}
			int at = signValue.lastIndexOf("&sign=");
			if (at < 0) {
				return false;
			}
			String data = signValue.substring(0, at);
			String sign = signValue.substring(at + "&sign=".length());
			String expected = md5Hex(data + appKey);
			return expected != null && expected.equalsIgnoreCase(sign);
		}
	}

	/**
	 * Shows no pay screen, unlike the real SDK: act, appKey and request are ignored, and the
	 * result arrives before doPay returns.
	 */
	public static void doPay(Activity act, String appKey, GamePayRequest request, IPayResult result) {
		if (result != null) {
			result.onPayResult(PAY_CANCEL, null, "cancel");
		}
	}

	static String md5Hex(String s) {
		try {
			return String.format("%032x", new BigInteger(1,
					MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))));
		} catch (Exception e) {
			return null;
		}
	}
}
