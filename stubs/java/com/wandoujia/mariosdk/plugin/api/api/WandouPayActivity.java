// Stand-in for the Wandoujia game SDK (com.wandoujia.mariosdk): its pay screen closes at once, cancelled.
package com.wandoujia.mariosdk.plugin.api.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class WandouPayActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent data = new Intent();
		data.putExtra("type", "pay");
		data.putExtra("status", "cancel");
		data.putExtra("message", "用户取消支付");
		data.putExtra("data", getIntent().getStringExtra("orderId"));
		setResult(RESULT_CANCELED, data);
		finish();
	}
}
