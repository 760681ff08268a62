// Stand-in for the Wandoujia game SDK (com.wandoujia.mariosdk): opens its pay screen, which answers cancelled.
package com.wandoujia.mariosdk.plugin.api.api;

import android.app.Activity;
import android.content.Intent;

/**
 * init does nothing; pay opens WandouPayActivity with the order extras under request code 1.
 */
public class WandouGamesApi {
	public static final int PAY_REQUEST_CODE = 1;

	private long appKeyId;
	private String secretKey;

	private WandouGamesApi(long appKeyId, String secretKey) {
		this.appKeyId = appKeyId;
		this.secretKey = secretKey;
	}

	public static class Builder {
		private long appKeyId;
		private String secretKey;

		public Builder(Activity act, long appKeyId, String secretKey) {
			this.appKeyId = appKeyId;
			this.secretKey = secretKey;
		}

		public WandouGamesApi create() {
			return new WandouGamesApi(appKeyId, secretKey);
		}
	}

	public void init(Activity act) {
	}

	public void pay(Activity act, String currency, long moneyInFen, String orderId) {
		Intent intent = new Intent(act, WandouPayActivity.class);
		intent.putExtra("currency", currency);
		intent.putExtra("money", moneyInFen);
		intent.putExtra("orderId", orderId);
		act.startActivityForResult(intent, PAY_REQUEST_CODE);
	}
}
