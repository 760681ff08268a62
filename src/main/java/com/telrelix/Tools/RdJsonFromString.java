package com.telrelix.Tools;

import org.json.JSONException;
import org.json.JSONObject;

public class RdJsonFromString {

	// Throws IllegalArgumentException when the text is not a payment config.
	public PaymentCfgData readCfgFile(String szJsonString) {
		try {
			return new PaymentCfgData(new JSONObject(szJsonString));
		} catch (JSONException e) {
			throw new IllegalArgumentException("bad payment config", e);
		}
	}
}
