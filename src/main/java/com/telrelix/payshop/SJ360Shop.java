/*
 * Runs a two-step payment. pay shows a modal progress dialog and, on a worker thread, posts the
 * app, instance, user and reserve values from UserData to the reserve1 URL. The reply text goes to
 * payHandler, which parses a user id, token, order id and user name into fields, builds the pay
 * intent from them and the chosen goods, and launches it through Matrix. The caller hears every
 * outcome only as messages from callBack, including what mPayCallback reads from the launched
 * screen.
 */
package com.telrelix.payshop;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.telrelix.Tools.NetworkManager;
import com.telrelix.Tools.R;
import com.telrelix.Tools.Resource;
import com.qihoo.gamecenter.sdk.activity.ContainerActivity;
import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;
import com.qihoo.gamecenter.sdk.matrix.Matrix;

import org.json.JSONException;
import org.json.JSONObject;

public class SJ360Shop extends PayShop {
	private final static String TAG = "SJ360Shop";
	/**
	 * These four are set only by payHandler from the order reply, and getPayIntent reads them, so
	 * they hold the values of the latest successful parse.
	 */
	private String mUserId = null;
	private String mAccessToken = null;
	private String mOrderId = null;
	private String mUserName = null;

	/**
	 * Set in pay and read by getPayIntent for the charge point and reserve values, so pay must run
	 * before any intent is built.
	 */
	private Goods goods;
	/**
	 * Caller's handler from the latest pay call that passed the input check; callBack sends
	 * nothing while it is null.
	 */
	private Handler mHandler;
	private ProgressDialog dialog;
	private Context mContext;

	public SJ360Shop() {
		Resource drawableResource = R.getResource("drawable");
		Resource stringResource = R.getResource("string");
		shopIcon = R.getResourceValue(drawableResource, "payment_sj360");
		shopNameId = R.getResourceValue(stringResource, "sj360_name");
	}

	@Override
	public boolean enterShop(Context context) {
		return true;
	}

	@Override
	public boolean pay(Context context, int goodsId, String cardId, String password,
			Handler handler, int hanlerMsgID, int HanlerFailMsgID) {
		try {
			// Bad input returns false at once after a code-1 message, and no request thread is
			// started.
			if (context == null || goodsId < 0 || handler == null) {
				Log.e(TAG, "something is null");
				dismiss();
				callBack("参数有误，请稍后再试", 1);
				return false;
			}
			// Kept in fields because payHandler and getPayIntent run later and read these instead
			// of the pay parameters.
			goods = goodsList.get(goodsId);
			mHandler = handler;
			mContext = context;

			dialog = new ProgressDialog(context);
			dialog.setMessage("正在获取订单信息,请稍后");
			// Not cancelable, so it stays up until dismiss() runs on the reply or on a request
			// failure.
			dialog.setCancelable(false);
			dialog.show();
			// The blocking request runs off the calling thread; payHandler was created during
			// construction, so the reply is handled on the constructing thread's looper.
			new Thread() {
				public void run() {
					try {
						NetworkManager netPost = new NetworkManager(context);

						netPost.resetNetPost();
						netPost.addUrlNameValuePair("appId", UserData
								.getInstant().getAppId());
						netPost.addUrlNameValuePair("instantid", UserData
								.getInstant().getInstId());
						netPost.addUrlNameValuePair("userid", UserData
								.getInstant().getUid());
						netPost.addUrlNameValuePair("reserve", UserData
								.getInstant().getReserveArg());

						// Blocks this worker until the reply arrives; any exception here dismisses
						// the dialog and sends code 1.
						String json = netPost.SendAndWaitResponse(reserve1);
						Log.i(TAG, "appId = " + UserData.getInstant().getAppId() + 
								"instantid=" + UserData.getInstant().getInstId() + 
								"userid = " + UserData.getInstant().getUid() + "reserve:"
								+ UserData.getInstant().getReserveArg() + "url = "+ reserve1);
						Log.i(TAG, "resp received");

						// The raw reply travels as msg.obj; payHandler calls toString on it, so a
						// null reply ends in its outer catch with code 1.
						Message msg = new Message();
						msg.obj = json;
						msg.setTarget(payHandler);
						msg.sendToTarget();
					} catch (Exception e) {
						dismiss();
						e.printStackTrace();
						callBack("无法获取订单信息,请重试", 1);
					}
				}
			}.start();
		} catch (Exception e) {
			e.printStackTrace();
			callBack("参数有误，请稍后再试", 1);
		}
		// Returns false even when the request has started; results arrive later as handler
		// messages.
		return false;
	}

	private Handler payHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				// Dismissed first so the dialog closes on every path, parse failures included.
				dismiss();
				
				try {
					// getString throws JSONException when a key is missing, so a reply lacking any
					// of the four keys stops here with code 1.
					JSONObject jsonData = new JSONObject(msg.obj.toString());
					mUserId = jsonData.getString("userid");
					mAccessToken = jsonData.getString("token");
					mOrderId = jsonData.getString("orderId");
					mUserName = jsonData.getString("username");
					Log.e(TAG, "--My 360_Token received");
				} catch (JSONException e) {
					e.printStackTrace();
					callBack("无法获取订单信息,请重试", 1);
					return;
				}

				// Empty strings pass parsing, so this rejects an empty user id, token or order id;
				// an empty user name is still accepted.
				if (mUserId == null || mAccessToken == null || mOrderId == null ||
						mUserId.equals("") || mAccessToken.equals("") || mOrderId.equals("")) {
					Log.e(TAG, "userid/token/orderId is null");
					callBack("无法获取订单信息,请重试", 1);
				} else {
					Intent intent = getPayIntent(true);
					intent.putExtra("function_code", 1025);
					intent.putExtra("login_bg_transparent", true);
					// The launched screen reports back through mPayCallback.
					Matrix.invokeActivity(mContext, intent, mPayCallback);

					// 稍后通知调用方支付界面已打开
					new Thread() {
						// Sends code 2 with an empty text after a 1500 ms pause, without waiting
						// for the pay screen's result; an interrupt only cuts the pause short.
						public void run() {

							try {
								sleep(1500);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							callBack("", 2);
						}
					}
					.start();
				}
			} catch (Exception e) {
				e.printStackTrace();
				callBack("无法获取订单信息,请重试", 1);
			}
		}
	};

	/**
	 * Maps error_code from the screen's JSON reply: 0 and -2 send the order-submitted notice with
	 * code 1, -1 and 1 forward error_msg with code 0, and any other code or an unparsable reply
	 * sends nothing.
	 */
	protected IDispatcherCallback mPayCallback = new IDispatcherCallback() {
		@Override
		public void onFinished(String data) {
			Log.d(TAG, "mPayCallback, data is " + data);
			JSONObject jsonRes;
			try {
				jsonRes = new JSONObject(data);
				int errorCode = jsonRes.getInt("error_code");

				switch (errorCode) {
				case 0:
				case -2:
					callBack("您退出了支付界面,订单已提交,请稍后去360支付页面查询支付详情", 1);
					break;
				case -1:
				case 1:
					String errorMsg = jsonRes.getString("error_msg");
					callBack(errorMsg, 0);
					break;
				default:
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Amount is the second channel parameter times 100, so "6" becomes "600", and rate is the
	 * exchange value cut to an int, so 10.7 becomes "10". A non-numeric amount throws
	 * NumberFormatException, which payHandler's outer catch turns into code 1.
	 */
	protected Intent getPayIntent(boolean isFixed) {
		Bundle bundle = new Bundle();

		bundle.putString("access_token", mAccessToken);
		Log.e("ProtocolKeys.ACCESS_TOKEN", "***");
		bundle.putString("qihoo_user_id", mUserId);
		Log.e("ProtocolKeys.QIHOO_USER_ID", mUserId);
		bundle.putString(
				"amount",
				Integer.toString(Integer.parseInt(UserData.getInstant()
						.getChannelParam()[1]) * 100));
		Log.e("ProtocolKeys.AMOUNT:", UserData.getInstant().getChannelParam()[1]);
		bundle.putString("rate",""+(int)UserData.getInstant().getExchange());
		Log.e("ProtocolKeys.RATE:", ""+(int)UserData.getInstant().getExchange());
		bundle.putString("product_name", UserData.getInstant()
				.getCurrencyName());
		bundle.putString("product_id", goods.getChargePt());
		Log.e("ProtocolKeys.PRODUCT_ID", goods.getChargePt());
		bundle.putString("notify_uri", reserve2);
		bundle.putString("app_name", reserve3);
		bundle.putString("app_user_name", mUserName);
		bundle.putString("app_user_id", UserData.getInstant()
				.getUid());
		bundle.putString("app_ext_1", goods.getReserve1());
		bundle.putString("app_ext_2", goods.getReserve2());
		bundle.putString("app_order_id", mOrderId);
		
		Intent intent = new Intent(mContext, ContainerActivity.class);
		intent.putExtras(bundle);

		return intent;
	}

	/**
	 * Posts msg as obj and result as arg1 to the caller's handler. Here 1 marks failures and
	 * notices, 0 forwards an error text from the pay screen, and 2 signals that the pay screen was
	 * launched.
	 */
	private void callBack(String msg, int result) {
		if (mHandler != null && msg != null) {
			Message message = new Message();
			message.arg1 = result;
			message.obj = msg;
			message.setTarget(mHandler);
			message.sendToTarget();
		}
	}

	/**
	 * Does nothing when pay has not yet created a dialog.
	 */
	private void dismiss() {
		if (dialog != null) {
			dialog.dismiss();
		}
	}
}
