/*
 * Activity that starts a UnionPay payment. onCreate shows a wait dialog and, on a worker thread,
 * posts the user's ids and a fixed order amount to the shop's reserve1 URL. A reply with a
 * non-zero status carries a transaction number tn in msg, which is passed with the shop's reserve2
 * value to UPPayAssistEx.startPayByJAR. Any other outcome shows an error toast on the UI thread
 * and returns to PaymentuiActivity. The plugin's answer comes back through onActivityResult, which
 * also returns to that screen.
 */
package com.telrelix.paymentui;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.telrelix.Tools.NetworkManager;
import com.telrelix.Tools.Tools;
import com.telrelix.payshop.PayShop;
import com.telrelix.payshop.ShopManager;
import com.telrelix.payshop.UserData;
import com.unionpay.UPPayAssistEx;
import com.unionpay.uppay.PayActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentOrderUnionPay extends Activity {

	private final String MERCHANT_SERVER = "http://203.0.113.76/merchant_server/SubmitOrder";
	private String unionpayUrl = "http://payment.example/unionpay/upayorder.php";
	private PayShop shop = null;
	private static final int CONNECT_TIMEOUT = 5000;
	private static final int READ_TIMEOUT = 5000;
	private static final String METHOD_POST = "POST";
	private static final int CACHE_SIZE = 1024;
	private String tn = null;
	private Context context = null;
	ProgressDialog mProgress = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		shop = ShopManager.getInstant().getCurShop();
		mProgress = Tools.showProgress(context, null, "请稍后", true, false);
		new Thread(new Runnable() {
			public void run() {
				NetworkManager netPoster = new NetworkManager(PaymentOrderUnionPay.this);
				netPoster.resetNetPost();
				UserData buyer = UserData.getInstant();
				netPoster.addUrlNameValuePair("uid", buyer.getUid());
				netPoster.addUrlNameValuePair("appId", buyer.getAppId());
				netPoster.addUrlNameValuePair("instId", buyer.getInstId());
				netPoster.addUrlNameValuePair("reserve", buyer.getReserveArg());
				// The amount is always the fixed string "1", whichever goods the user picked.
				netPoster.addUrlNameValuePair("orderAmount", "1");
				netPoster.addUrlNameValuePair("desc", "1块钱可以兑换100元宝");
				Log.i("onCreate", "uid : " + buyer.getUid() + "appId:"
						+ buyer.getAppId() + "instId" + buyer.getInstId());
				// Blocking request to the URL given by shop.getReserve1(); a null response marks a
				// failure.
				String response = netPoster.SendAndWaitResponse(shop
						.getReserve1());
				Log.i("onCreate", "response : " + response);
				Log.i("onCreate", "getReserve1 : " + shop.getReserve1());
				Log.i("onCreate", "getReserve2 : " + shop.getReserve2());
				if (response != null) {
					try {
						JSONObject respJSON = new JSONObject(response);
						int status = respJSON.getInt("status");
						// msg is read before the status check, so a reply without a msg object
						// throws JSONException and is also treated as a failure.
						JSONObject msgJSON = respJSON.getJSONObject("msg");
						if (status == 0) {
							// refused: reported below, as a missing reply is
							response = null;
						} else {
							Log.i("onCreate", "msg : " + msgJSON.toString());
							tn = msgJSON.getString("tn");
							Log.i("onCreate", "tn : " + tn);
							// tn identifies the order to the plugin, and shop.getReserve2() is
							// passed through as the plugin's last argument.
							UPPayAssistEx.startPayByJAR(
									(Activity) (PaymentOrderUnionPay.this
											.context), PayActivity.class, null,
									null, tn, shop.getReserve2());
							closeProgress();// 关闭等待页面
						}
					} catch (JSONException e) {
						e.printStackTrace();
						response = null;
					}
				}
				// A null response here covers three cases: no reply, status 0 and unparsable JSON.
				// The toast and the screen switch are posted to the UI thread.
				if (response == null) {
					// Toast 和界面跳转需在主线程执行
					runOnUiThread(new Runnable() {
						public void run() {
							closeProgress();
							Toast.makeText(context, "请求失败,请重试", Toast.LENGTH_LONG).show();
							PaymentEntry.startSubActivity((ActivityGroup) ((Activity) context).getParent(),
									"com.telrelix.paymentui.PaymentuiActivity");
						}
					});
				}
			}

		}).start();

	}

	void closeProgress() {
		try {
			if (mProgress != null) {
				mProgress.dismiss();
				mProgress = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Consumes no key and skips the superclass, so Back gets no default handling from this
	 * activity.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// When the plugin returns no intent, nothing happens and this screen stays.
		if (data == null) {
			return;
		}
		String msg = "";
		// pay_result is matched without regard to case against success, fail and cancel. The
		// message is only logged, and any other value leaves it empty. In every case the user is
		// sent back to PaymentuiActivity.
		final String payResult = data.getExtras().getString("pay_result");
		if (payResult.equalsIgnoreCase("success")) {
			msg = "支付成功！";
		} else if (payResult.equalsIgnoreCase("fail")) {
			msg = "支付失败！";
		} else if (payResult.equalsIgnoreCase("cancel")) {
			msg = "用户取消了支付";
		}
		PaymentEntry.startSubActivity((ActivityGroup) this.getParent(),
				"com.telrelix.paymentui.PaymentuiActivity");
		Log.i("onActivityResult", msg);
	}

	/**
	 * Sends content as the POST body in the platform's default charset and reads the whole reply
	 * in 1024-byte chunks. It returns null if any step throws, for example on the 5-second connect
	 * or read timeout. The streams and the connection are closed in finally.
	 */
	public static String post(String url, String content) {
		URL postUrl;
		String result = null;
		ByteArrayOutputStream baos = null;
		OutputStream outStream = null;
		InputStream inStream = null;
		HttpURLConnection httpConn = null;
		try {
			postUrl = new URL(url);
			httpConn = (HttpURLConnection) postUrl.openConnection();
			httpConn.setDoOutput(true);
			httpConn.setDoInput(true);
			httpConn.setUseCaches(false);
			httpConn.setRequestMethod(METHOD_POST);
			httpConn.setConnectTimeout(CONNECT_TIMEOUT);
			httpConn.setReadTimeout(READ_TIMEOUT);
			httpConn.connect();

			outStream = httpConn.getOutputStream();
			outStream.write(content.getBytes());
			outStream.flush();

			inStream = httpConn.getInputStream();

			byte[] cache = new byte[CACHE_SIZE];
			baos = new ByteArrayOutputStream();
			int count = 0;
			while ((count = inStream.read(cache)) != -1) {
				baos.write(cache, 0, count);
			}
			baos.flush();
			baos.close();
			result = baos.toString();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (outStream != null)
					outStream.close();
				if (inStream != null)
					inStream.close();
				if (httpConn != null)
					httpConn.disconnect();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	private static final int PAY_FAIL = 1;
	private static final int PAY_SUCCESS = 0;
	/**
	 * Its switch has only a default branch, so every message is ignored.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			default:
				break;
			}
		}
	};

}
