/*
 * Sends a Lenovo game payment request built from the UserData order id and the amount in channel
 * param index 1, then turns the asynchronous result into a handler message. arg1 is 1 only when
 * the result code is 1001 and the returned signature passes isLegalSign; every other outcome posts
 * arg1 0 with a text. pay returns false at once, with no message, when context or handler is null,
 * and otherwise returns false after starting the payment.
 */
package com.telrelix.payshop;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.telrelix.Tools.R;
import com.telrelix.Tools.Resource;
import com.lenovo.lsf.gamesdk.LenovoGameApi;

public class LenovoShop extends PayShop {
	private static String TAG = "MISHOP";
	private Handler mHandler;
	private Context mContext;

	public LenovoShop() {
		Resource drawble_resource = R.getResource("drawable");
		Resource string_resource = R.getResource("string");
		shopIcon = R.getResourceValue(drawble_resource, "payment_lenovo");// 支付的图标
		shopNameId = R.getResourceValue(string_resource, "lenovo_name");// 支付的名称
	}

	@Override
	public boolean enterShop(Context context) {
		return true;
	}

	@Override
	public boolean pay(Context context, int id, String uid, String count,
			Handler handler, int hanlerMsgID, int HandlerFailMsgID) {
		if (context == null || handler == null) {
			return false;
		}
		mContext = context;
		mHandler = handler;

		LenovoGameApi.GamePayRequest request = new LenovoGameApi.GamePayRequest();
		request.addParam("appid", "YOUR_LENOVO_APP_ID");
		request.addParam("exorderno", UserData.getInstant().getOrderId());

		// 按金额选择商品编号
		int money = Integer.parseInt(UserData.getInstant().getChannelParam()[1]);
		if (10 == money) {
			request.addParam("waresid", 1);
		} else if (50 == money) {
			request.addParam("waresid", 2);
		} else if (100 == money) {
			request.addParam("waresid", 3);
		} else if (200 == money) {
			request.addParam("waresid", 4);
		} else if (500 == money) {
			request.addParam("waresid", 5);
		} else if (1000 == money) {
			request.addParam("waresid", 6);
		} else if (30 == money) {
			request.addParam("waresid", 7);
		}
		request.addParam("price",money);
		request.addParam("cpprivateinfo", "123456");

		Log.e(TAG, "--lenovopay: price="
				+ Integer.parseInt(UserData.getInstant().getChannelParam()[1]));
		Log.e(TAG, "--lenovopay: exorderno=" + UserData.getInstant().getOrderId());
		Log.e(TAG, "--lenovopay: cpprivateinfo=123456");

		// context must be an Activity for this cast; the result arrives later through onPayResult,
		// not through pay's return value.
		LenovoGameApi.doPay(((Activity) context),
				"YOUR_LENOVO_APP_KEY",
				request, new LenovoGameApi.IPayResult() {
					public void onPayResult(int resultCode, String signValue,
							String resultInfo) {
						if (1001 == resultCode) {
							Log.e(TAG, "signValue = " + signValue);
							// A 1001 code without a signature is reported as a failure before any
							// verification is attempted.
							if (null == signValue) {
								Log.e(TAG,
										"--signValue is null, lenovopay fail");
								callBack("没有签名值，充值失败。",0);
								return;
							}
							// 进行签名校验
							boolean bislegalsign = LenovoGameApi.GamePayRequest
									.isLegalSign(
											signValue,
											"YOUR_LENOVO_APP_KEY");
							if (bislegalsign) {
								Log.e(TAG,
										"--islegalsign: true, lenovopay success");
								callBack("充值成功。",1);
							} else {
								Log.e(TAG,
										"--islegalsign: false, lenovopay success");
								callBack("支付成功，但是验证签名失败。",0);
							}
						} else if (1003 == resultCode) {
							callBack("取消支付。",0);
							Log.e(TAG, "--return cancel, lenovopay fail");
						} else {
							callBack("支付失败。",0);
							Log.e(TAG, "--return Error, lenovopay fail");
						}
					}
				});

		return false;
	}

	private void callBack(String payResult, int resultCode) {
		if (mHandler != null && payResult != null) {
			Message msgHandlePayRet = new Message();
			msgHandlePayRet.arg1 = resultCode;
			msgHandlePayRet.obj = payResult;
			msgHandlePayRet.setTarget(mHandler);
			msgHandlePayRet.sendToTarget();
		}
	}
}
