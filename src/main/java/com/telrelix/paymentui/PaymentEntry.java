/*
 * Runs the start of a charge off the UI thread. onCreate shows a non-cancelable progress dialog
 * and starts a thread. The thread posts the order form, parses the reply, stores the buyer data
 * and loads the payment config, then sends a single result code to mHandler. On the UI thread, the
 * handler dismisses the progress dialog and routes by code and shop count. With no shops it shows
 * a toast and finishes; with one shop it opens that shop's order screen; with several it opens the
 * PaymentuiActivity list. Each of these screens is hosted inside this ActivityGroup through
 * startSubActivity.
 */
package com.telrelix.paymentui;

import android.app.ActivityGroup;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Window;
import android.widget.Toast;

import com.telrelix.Tools.NetworkManager;
import com.telrelix.Tools.PaymentConfig;
import com.telrelix.Tools.Tools;
import com.telrelix.paymentnoui.PaymentNoUI;
import com.telrelix.payshop.PayConstant;
import com.telrelix.payshop.PayShop;
import com.telrelix.payshop.ShopManager;
import com.telrelix.payshop.UserData;

import java.util.Map;

import org.json.JSONObject;

/**
 * The payment screens' group: asks the order server for an order, loads the payment config,
 * then shows the single shop's order screen, or the shop list when there are several.
 */
public class PaymentEntry extends ActivityGroup {
	public static final String PAY_INDEX = "payIndex";
	public static final String GOODS_NAME = "goodsName";
	public static final String PAY_MONEY = "payMoney";
	public static final String CALLBACK_INFO = "callbackInfo";
	private static final String CFG_FILE_NAME = "joy_net_payment.chg";
	private static final String TAG = "PaymentEntry";
	/**
	 * Assigned in onCreate before the worker thread starts, so it is set by the time the handler
	 * receives the thread's message.
	 */
	private ProgressDialog mProgress;

	/**
	 * The Handler is constructed with the activity, on the UI thread, so handleMessage runs there
	 * even though the worker thread sends the message.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			mProgress.dismiss();
			// Shops are looked up only for the success code, and here on the UI thread, as
			// ShopManager requires for its first call after a config loads; every other code goes
			// to the error branch.
			Map<Integer, PayShop> shops = msg.what == PaymentNoUI.MSG_RET_INITDATE_OK ? ShopManager
					.getInstant().getShopMap() : null;
			if (shops == null || shops.isEmpty()) {
				// NETERROR shows the network-error text. Any other failure shows the data-error
				// text, and so does success when the shop map is null or empty.
				Toast.makeText(PaymentEntry.this,
						msg.what == PaymentNoUI.MSG_RET_NETERROR ? "网络错误，请稍后再试" : "数据错误，请稍后再试",
						Toast.LENGTH_LONG).show();
				finish();
			} else if (shops.size() == 1) {
				PayShop shop = shops.values().iterator().next();
				ShopManager.getInstant().setCurShop(shop);
				// With one shop, the shop list is skipped.
				startSubActivity(PaymentEntry.this, shop.getOrderName());
			} else {
				startSubActivity(PaymentEntry.this, PaymentuiActivity.class.getName());
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		final Intent intent = getIntent();
		mProgress = Tools.showProgress(this, null, "请稍后", true, false);
		new Thread() {
			@Override
			public void run() {
				// The worker thread reports only a result code; requestOrder catches every
				// exception itself.
				mHandler.sendEmptyMessage(requestOrder(intent.getStringExtra(PAY_INDEX),
						intent.getStringExtra(GOODS_NAME), intent.getStringExtra(PAY_MONEY),
						intent.getStringExtra(CALLBACK_INFO)));
			}
		}.start();
	}

	// The same order request and reply as PaymentNoUI.startCharge; answers its result codes.
	private int requestOrder(String payIndex, String goodsName, String payMoney,
			String callbackInfo) {
		try {
			// Joins three values with commas, so callbackInfo "u1", payMoney "6" and goodsName
			// "gold" give "u1,6,gold".
			String reserve = callbackInfo + "," + payMoney + "," + goodsName;
			NetworkManager netPoster = new NetworkManager(this);
			netPoster.resetNetPost();
			netPoster.addUrlNameValuePair("appId", getPackageName());
			netPoster.addUrlNameValuePair("instantid", payIndex);
			netPoster.addUrlNameValuePair("userid", callbackInfo);
			netPoster.addUrlNameValuePair("reserve", reserve);
			netPoster.addUrlNameValuePair("player_id", callbackInfo);
			netPoster.addUrlNameValuePair("deal_price", payMoney);
			netPoster.addUrlNameValuePair("deliver_type", "1");
			netPoster.addUrlNameValuePair("subject", goodsName);
			netPoster.addUrlNameValuePair("total_fee", payMoney);
			netPoster.addUrlNameValuePair("keyType", "sgwsol");
			String response = netPoster.SendAndWaitResponse(PayConstant.URL_ORDER_TELRELIX);
			Log.i(TAG, "response=" + response);
			// SendAndWaitResponse also returns null on a failed connection or a non-200 reply, so
			// these cases report DATAERROR, not NETERROR.
			if (response == null) {
				return PaymentNoUI.MSG_RET_DATAERROR;
			}
			// Non-JSON text, or a reply missing gold_name, gold_rate or orderId, throws here and
			// ends in the catch as NETERROR.
			JSONObject jsonObj = new JSONObject(response);
			String goldName = jsonObj.getString("gold_name");
			int goldRate = jsonObj.getInt("gold_rate");
			String orderId = jsonObj.getString("orderId");
			// A zero gold rate is rejected as a data error.
			if (goldRate == 0) {
				return PaymentNoUI.MSG_RET_DATAERROR;
			}
			// 可选的平台订单信息，缺失时为空串
			String orderInfo = "";
			// When out_order_no is present, api_key and submit_time must be present as well, or
			// getString throws and the result is NETERROR.
			if (jsonObj.has("out_order_no")) {
				JSONObject channelJson = new JSONObject();
				channelJson.put("out_order_no", jsonObj.getString("out_order_no"));
				channelJson.put("api_key", jsonObj.getString("api_key"));
				channelJson.put("submit_time", jsonObj.getString("submit_time"));
				orderInfo = channelJson.toString();
			}
			// Stored before the success code is returned, so the screens the handler opens can
			// read the buyer data.
			UserData.initBuyerData(callbackInfo, getPackageName(), payIndex, reserve,
					orderInfo, goldName, goldRate, 0f, orderId);
			// Only the config is loaded on this thread; its shops are built later, on the UI
			// thread, when the handler calls ShopManager.getInstant.
			PaymentConfig.getInstance().initData(CFG_FILE_NAME, this);
			return PaymentNoUI.MSG_RET_INITDATE_OK;
		} catch (Exception e) {
			e.printStackTrace();
			// Any exception, including a parse error or a failure to load the config, is reported
			// as a network error.
			return PaymentNoUI.MSG_RET_NETERROR;
		}
	}

	// Shows the named activity inside the group, in place of the one shown before.
	public static void startSubActivity(ActivityGroup group, String className) {
		Intent intent = new Intent().setClassName(group, className);
		// The class name is also the activity id. With CLEAR_TOP, LocalActivityManager recreates
		// an activity already started under that id instead of reusing it.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// The new activity's decor view replaces the group's current content, so only one payment
		// screen is shown at a time.
		group.setContentView(group.getLocalActivityManager().startActivity(className, intent)
				.getDecorView());
	}
}
