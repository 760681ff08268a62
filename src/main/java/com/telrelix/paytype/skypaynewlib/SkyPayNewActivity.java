/*
 * Starts a payment through SkyPayServer from values passed in the launching intent. onCreate calls
 * init with a PayHandler so results come back to it. It then signs the order fields with the
 * merchant password, joins them into an &-separated key=value string and calls
 * startActivityAndPay. After that the activity finishes, whatever code comes back. PayHandler
 * later parses the result string and shows a toast for each status it recognises. Any exception in
 * onCreate is reported through callBack with state 1 to the handler held by SkyNewHelpler.
 */
package com.telrelix.paytype.skypaynewlib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.telrelix.Tools.R;
import com.telrelix.Tools.Resource;
import com.skymobi.pay.sdk.SkyPayServer;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class SkyPayNewActivity extends Activity {
	private static final String TAG = "SkyPayActivity";

	/**
	 * Stays null until onCreate calls getInstance; init must be called on it before getSignature
	 * and startActivityAndPay.
	 */
	private SkyPayServer mSkyPayServer = null;
	private PayHandler mPayHandler = null;
	private Resource layoutResource;
	private Resource menuResource;
	private Handler mHandler;

	public static final String STRING_CHARGE_STATUS = "";
	public static final String STRING_PAY_STATUS = "pay_status";
	public static final String STRING_PAY_PRICE = "pay_price";
	public static final String STRING_ERROR_CODE = "error_code";
	public static final String STRING_MSG_CODE = "msg_code";

	/* 支付信息参数 */
	public static final String ORDER_INFO = "orderInfo";
	/**
	 * These keys name the fields both in the getSignature array and in the orderInfo string, so
	 * the signed values and the sent values use the same names.
	 */
	public static final String ORDER_INFO_APP_NAME = "appName";
	public static final String ORDER_INFO_APP_VER = "appVersion";
	public static final String ORDER_INFO_ORDER_ID = "orderId";
	public static final String ORDER_INFO_CHANNEL_ID = "channelId";
	public static final String ORDER_INFO_PRODUCT_NAME = "productName";
	public static final String ORDER_INFO_PRICE = "price";
	public static final String ORDER_INFO_ORDER_DESC = "orderDesc";
	public static final String ORDER_INFO_NOTIFY_ADDRESS = "notifyAddress";
	public static final String ORDER_INFO_RESERVED1 = "reserved1";
	public static final String ORDER_INFO_RESERVED2 = "reserved2";
	public static final String ORDER_INFO_RESERVED3 = "reserved3";
	public static final String ORDER_INFO_CARD_TYPE_INDEX = "cardTypeIndex";
	public static final String ORDER_INFO_MERCHANT_ID = "merchantId";
	public static final String ORDER_INFO_APP_ID = "appId";
	public static final String ORDER_INFO_MERCHANT_SIGN = "merchantSign";
	public static final String ORDER_INFO_SKY_ID = "";
	public static final String ORDER_INFO_SYSTEM_ID = "systemId";
	public static final String ORDER_INFO_TOKEN = "token";
	public static final String ORDER_INFO_TEST_ENV = "testEnvironment";
	public static final String ORDER_INFO_PAY_TYPE = "payType";
	public static final String ORDER_INFO_PORTAL_ID = "portalId";
	public static final String ORDER_INFO_PAY_METHOD = "payMethod";

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			layoutResource = R.getResource("layout");
			menuResource = R.getResource("menu");
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			setContentView(R.getResourceValue(layoutResource,
					"activity_sky_pay"));
			// Used only by callBack. If SkyNewHelpler hands out null, callBack sends nothing.
			mHandler = SkyNewHelpler.getmHandler();

			Intent intent = getIntent();
			String order_id = intent.getStringExtra("orderId");
			intent.getStringExtra("compan");
			String gamename = intent.getStringExtra("gamename");
			intent.getStringExtra("app_Version");
			String merchant_Passwd = intent.getStringExtra("merchant_Passwd");
			String merchant_Id = intent.getStringExtra("merchant_Id");
			String channelId = intent.getStringExtra("channelId");
			String notifyUrl = intent.getStringExtra("notifyUrl");
			String app_Id = intent.getStringExtra("app_Id");
			String plantform = intent.getStringExtra("plantform");
			// Appends "00" to the price text, e.g. "6" becomes "600"; PayHandler divides reported
			// prices by 100 to turn them back. By Java string concatenation, a missing extra gives
			// "null00".
			String __price = intent.getStringExtra("price") + "00";

			mPayHandler = new PayHandler();
			mSkyPayServer = SkyPayServer.getInstance();
			// Codes 0, 1 and -1 each show a toast; any other return value shows nothing, and
			// onCreate continues either way.
			int nRet = mSkyPayServer.init(mPayHandler);
			if (0 == nRet) {
				Toast.makeText(this,
						"",
						Toast.LENGTH_LONG).show();
			} else if (1 == nRet) {
				Toast.makeText(this,
								"",
						Toast.LENGTH_LONG).show();
			} else if (-1 == nRet) {
				Toast.makeText(this,
						"",
						Toast.LENGTH_LONG).show();
			}

			String orderInfo = null;

			String passWord = merchant_Passwd;
			String orderId = order_id;
			String momath = __price;

			// The order is built and sent only when both merchant_Id and merchant_Passwd extras
			// are present. Otherwise a toast is shown and the activity stays open.
			if (merchant_Id != null && passWord != null) {
				String appId = app_Id;
				String merchantId = merchant_Id;
				String appName =  gamename;
				String reserved1 = "1";
				String reserved2 = "2";
				String reserved3 = "3";
				String payMethod = plantform;
				String payType = "0";
				// A fixed int that goes into the signature array as an Integer and into orderInfo
				// as its decimal text.
				int appVersion = 1400;
				String systemId = "";
				String price = momath;
				String orderDesc = "";
				String notifyAddress = notifyUrl;
				String notifyAddressEncode = null;
				// Encoded as UTF-8, a charset every Java platform provides. When the extra is
				// null, notifyAddressEncode stays null; it is still put into the signature array,
				// but the notify field is left out of orderInfo.
				if (notifyAddress != null) {
					try {
						notifyAddressEncode = URLEncoder.encode(notifyAddress,
								"utf-8");
					} catch (UnsupportedEncodingException e) {
					}
				}

				// getSignature takes the password and an array of alternating keys and values; the
				// order-ID, price and reserved values signed here are the ones written into
				// orderInfo below.
				String sign = mSkyPayServer.getSignature(passWord,
						new Object[] { ORDER_INFO_MERCHANT_ID, merchantId,
								ORDER_INFO_APP_ID, appId,
								ORDER_INFO_NOTIFY_ADDRESS, notifyAddressEncode,
								ORDER_INFO_APP_NAME, appName,
								ORDER_INFO_APP_VER, appVersion,
								ORDER_INFO_PAY_TYPE, payType, ORDER_INFO_PRICE,
								price, ORDER_INFO_ORDER_ID, orderId,
								ORDER_INFO_RESERVED1, reserved1,
								ORDER_INFO_RESERVED2, reserved2,
								ORDER_INFO_RESERVED3, reserved3 });

				Log.i("SkyMobiPayDemo", sign + "");

				// The reserved fields are written as the literals "1", "2" and "3", the same
				// values held in reserved1 to reserved3 and signed above; merchantSign carries the
				// signature.
				orderInfo = ORDER_INFO_APP_ID + "=" + appId + "&" + ORDER_INFO_APP_NAME
						+ "=" + appName + "&" + ORDER_INFO_APP_VER + "="
						+ appVersion + "&" + ORDER_INFO_MERCHANT_ID + "="
						+ merchantId + "&" + ORDER_INFO_MERCHANT_SIGN + "="
						+ sign + "&" + ORDER_INFO_PAY_TYPE + "=" + payType
						+ "&" + ORDER_INFO_ORDER_ID + "=" + orderId + "&"
						+ ORDER_INFO_PAY_METHOD + "=" + payMethod + "&"
						+ ORDER_INFO_PRICE + "=" + price + "&"
						+ ORDER_INFO_RESERVED1 + "=" + "1" + "&"
						+ ORDER_INFO_RESERVED2 + "=" + "2" + "&"
						+ ORDER_INFO_RESERVED3 + "=" + "3" + "&"
						+ ORDER_INFO_SYSTEM_ID + "=" + systemId;
				if (notifyAddressEncode != null) {
					orderInfo += "&" + ORDER_INFO_NOTIFY_ADDRESS + "="
							+ notifyAddressEncode;
				}
				if ("".equals(payMethod)) {
					orderInfo += "&" + ORDER_INFO_PRODUCT_NAME + "="
							+ "\u052a\ufffd\ufffd" + "&" + ORDER_INFO_ORDER_DESC + "=" + orderDesc;
				}
				
				// channelId is appended only when the extra exists. It is not part of the
				// signature array.
				if (channelId != null) {
					orderInfo += "&channelId" + "=" + channelId;
				}

				Log.i("SkyMobiPayDemo", "orderInfo:" + orderInfo);
				
				// Codes 0, 2, -1 and 1 each show a toast; finish runs after any of them, so this
				// screen closes once the pay activity is started.
				nRet = mSkyPayServer.startActivityAndPay(this, orderInfo);
				if (0 == nRet) {
					Toast.makeText(this,
							"",
							Toast.LENGTH_LONG).show();
				} else if (2 == nRet) {
					Toast.makeText(
							this,
							"",
							Toast.LENGTH_LONG).show();
				} else if (-1 == nRet) {
					Toast.makeText(this,
							"\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd",
							Toast.LENGTH_LONG).show();
				} else if (1 == nRet) {
					Toast.makeText(this,
									"",
							Toast.LENGTH_LONG).show();
				}
				finish();
			} else {
				Toast.makeText(this,
								"",
						Toast.LENGTH_LONG).show();
			}
		} catch (Exception e) {
			// The callBack comes before finish, so the shared handler is told of the failure even
			// though the activity is closing.
			callBack("", 1);
			finish();
			e.printStackTrace();
		}
	}

	/**
	 * Nothing is posted when the handler or info is null. Otherwise arg1 carries the state and obj
	 * carries the info.
	 */
	private void callBack(String info, int state) {
		if (mHandler != null && info != null) {
			Message mess = new Message();
			mess.arg1 = state;
			mess.obj = info;
			mess.setTarget(mHandler);
			mess.sendToTarget();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// finish is called and super.onKeyDown still runs, so default key handling also happens.
		if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
		    finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Created in onCreate on the main thread, so the no-argument Handler constructor binds it to
	 * that thread's looper. Only what == 1000 is handled.
	 */
	private class PayHandler extends Handler {
		@Override
		public void handleMessage(final Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1000:
				// 支付结果，格式为 key=value&key=value
				String retInfo = (String) msg.obj;
				Map<String, String> retMap = new HashMap<String, String>();
				// Splits on either '&' or '=', so "msg_code=100&pay_status=102" becomes [msg_code,
				// 100, pay_status, 102]. Even indexes are keys and the following odd index is the
				// value.
				String[] kvs = retInfo.split("&|=");
				for (int i = 0; i < kvs.length; i += 2) {
					retMap.put(kvs[i], kvs[i + 1]);
				}
				// Only msg_code 100 goes on to status checks; any other code shows error_code and
				// finishes.
				if (Integer.parseInt(retMap.get(STRING_MSG_CODE)) == 100) {
					// pay_status is checked first; the charge-status key is read only when
					// pay_status is absent.
					if (retMap.get(STRING_PAY_STATUS) != null) {
						int payStatus = Integer.parseInt(retMap
								.get(STRING_PAY_STATUS));
						int payPrice = Integer.parseInt(retMap
								.get(STRING_PAY_PRICE));
						// Defaults to 0 when error_code is absent, so the 101 toast still has a
						// number to show.
						int errcrCode = 0;
						if (retMap.get(STRING_ERROR_CODE) != null) {
							errcrCode = Integer.parseInt(retMap
									.get(STRING_ERROR_CODE));
						}
						// Status 102 with a positive price shows price / 100, e.g. 600 shows 6.
						// Status 101 shows the error code. Any other pay status leaves the
						// activity open.
						if (payStatus == 102 && payPrice > 0) {
							Toast.makeText(
									SkyPayNewActivity.this,
									""
											+ (payPrice / 100)
											+ "", Toast.LENGTH_LONG)
									.show();
							finish();
						} else if (payStatus == 101) {
							Toast.makeText(
									SkyPayNewActivity.this,
									""
											+ errcrCode,
									Toast.LENGTH_LONG).show();
							finish();
						}

					} else if (retMap.get(STRING_CHARGE_STATUS) != null) {
						int chargeStatus = Integer.parseInt(retMap
								.get(STRING_CHARGE_STATUS));
						int payPrice = Integer.parseInt(retMap
								.get(STRING_PAY_PRICE));
						// Statuses 201 to 204 each show a toast and finish; only 203 shows the
						// price, divided by 100. Other values leave the activity open.
						if (chargeStatus == 201) {
							Toast.makeText(SkyPayNewActivity.this,
									"",
									Toast.LENGTH_LONG).show();
							finish();
						} else if (chargeStatus == 203) {
							Toast.makeText(
									SkyPayNewActivity.this,
									""
											+ (payPrice / 100)
											+ "", Toast.LENGTH_LONG)
									.show();
							finish();
						} else if (chargeStatus == 202) {
							Toast.makeText(SkyPayNewActivity.this,
											"",
									Toast.LENGTH_LONG)
									.show();
							finish();
						} else if (chargeStatus == 204) {
							Toast.makeText(
									SkyPayNewActivity.this,
									"",
									Toast.LENGTH_LONG)
									.show();
							finish();
						}
					}
				} else {
					int errcrCode = Integer.parseInt(retMap
							.get(STRING_ERROR_CODE));
					Toast.makeText(SkyPayNewActivity.this,
							"" + errcrCode,
							Toast.LENGTH_LONG).show();
					finish();
				}
				break;
			default:
				break;
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

}
