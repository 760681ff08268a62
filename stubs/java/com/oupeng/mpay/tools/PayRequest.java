// Stand-in for the Oupeng pay SDK (com.oupeng.mpay): builds and checks MD5-signed parameter strings for real.
package com.oupeng.mpay.tools;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

public class PayRequest {
	private static final String SIGN = "&sign=";

	private List<String> pairs = new ArrayList<String>();

	public void addParam(String key, Object value) {
		pairs.add(key + "=" + value);
	}

	/** "k=v&k=v...&sign=md5hex(k=v&k=v... + appKey)". */
	public String genSignedUrlParamString(String appKey) {
		StringBuilder data = new StringBuilder();
		for (String pair : pairs) {
			if (data.length() > 0) {
				data.append('&');
			}
			data.append(pair);
		}
		return data + SIGN + md5Hex(data + appKey);
	}

	public static boolean isLegalSign(String signValue, String appKey) {
		if (signValue == null) {
			return false;
		}
		int at = signValue.lastIndexOf(SIGN);
		if (at < 0) {
			return false;
		}
		String expected = md5Hex(signValue.substring(0, at) + appKey);
		return expected != null && expected.equalsIgnoreCase(signValue.substring(at + SIGN.length()));
	}

	private static String md5Hex(String s) {
		try {
			return String.format("%032x", new BigInteger(1,
					MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))));
		} catch (Exception e) {
			return null;
		}
	}
}
