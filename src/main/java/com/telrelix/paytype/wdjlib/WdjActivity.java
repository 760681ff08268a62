/*
 * Activity that starts a Wandoujia payment as soon as it is created, using the amount and order id
 * from its launching intent. It closes when the payment screen returns. The SDK client is
 * initialised before pay is called. On return the SDK's parsed result is only logged and is not
 * passed back to any caller.
 */
package com.telrelix.paytype.wdjlib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.wandoujia.mariosdk.plugin.api.CallbackAdapter;
import com.wandoujia.mariosdk.plugin.api.api.WandouGamesApi;

public class WdjActivity extends Activity {
	private WandouGamesApi wandouGamesApi;
	
	private static final long appkey_id = 0L;
	private static final String key = "YOUR_WANDOUJIA_APP_KEY";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent in = this.getIntent();
		// A missing wdj_money extra yields -1, which is passed to pay unchanged.
		long wdj_money = in.getLongExtra("wdj_money", -1);
		String wdj_ordid = in.getStringExtra("wdj_ordid");
		String currency = "元宝";
		Log.i("WdjActivity", "wandoujia money:" + wdj_money);
	    wandouGamesApi = new WandouGamesApi.Builder(this, appkey_id, key).create();

		wandouGamesApi.init(this);
		wandouGamesApi.pay(this, currency, wdj_money, wdj_ordid);
	}
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("WdjActivity", "onActivityResult");
        // CallbackAdapter parses the returned intent. Its type, status, message and data are
        // logged only when it reports the result as handled.
        CallbackAdapter adapter = new CallbackAdapter(data);
        if (adapter.isHandled()) {
            Log.i("WdjActivity",
                    new StringBuilder()
                            .append(adapter.type)
                            .append(" --> ")
                            .append(adapter.status)
                            .append(" : ")
                            .append(adapter.message)
                            .append(" : ")
                            .append(adapter.data)
                            .toString());
        }
    	finish();
        super.onActivityResult(requestCode, resultCode, data);
    }
    
}
