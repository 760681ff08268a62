/*
 * Starts an AmigoPayer payment on a background thread, using the string stored as the platform
 * reserve in UserData as the order. The thread first creates the platform instance, payer and
 * result callback in initJinLiPay, then openJinLiPay runs the payer's check and pays if it passes;
 * when check does not pass, GnUiListener.onComplete runs openJinLiPay again. The handler gets a
 * message, with arg1 1, only for invalid input or an exception before the thread starts; the
 * payment outcome only reaches the log through payEnd.
 */
package com.telrelix.payshop;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.gionee.gsp.AmigoPayer;
import com.gionee.gsp.GnCommplatform;
import com.gionee.gsp.GnException;
import com.gionee.gsp.service.account.sdk.listener.IGnUiListener;
import com.telrelix.Tools.R;
import com.telrelix.Tools.Resource;

import org.json.JSONObject;

public class JinLiShop extends PayShop {
	private String Tag = "JinLiShop";
	private AmigoPayer mAmigoPayer;// 金立支付器
	private AmigoPayer.MyPayCallback mMyPayCallback;// 金立支付的回调处理器
	private GnCommplatform mGnCommplatform;// 金立平台

	private Context mContext;
	private Handler mHandler;
	/**
	 * Written by the worker thread in pay and read by openJinLiPay; it stays null until the first
	 * pay starts its thread.
	 */
	private String orderInfo = null;// 支付订单信息

	public JinLiShop() {
		Resource drawble_resource = R.getResource("drawable");
		Resource string_resource = R.getResource("string");
		shopIcon = R.getResourceValue(drawble_resource, "payment_uucun");// 支付的图标
		shopNameId = R.getResourceValue(string_resource, "uucun_name");// 支付的名称
	}

	@Override
	public boolean enterShop(Context context) {
		Log.d(Tag, "enterShop");
		return true;
	}

	@Override
	public boolean pay(final Context context, int goodsId, String cardId,
			String password, Handler handler, int hanlerMsgID, int HandlerFailMsgID) {
		Log.d(Tag, "pay");

		try {
			if (context != null && goodsId >= 0 && handler != null) {
				mHandler = handler;
				mContext = context;

				// 执行支付
				new Thread(new Runnable() {

					@Override
					public void run() {
						orderInfo = UserData.getInstant().getPlatReserve();
						// Order matters: openJinLiPay dereferences mAmigoPayer and passes
						// mMyPayCallback, both of which initJinLiPay creates.
						initJinLiPay();
						openJinLiPay();
					}
				}).start();
			} else {
				callBack("订单信息错误，请稍后再试", 1);
			}
		} catch (Exception e) {
			e.printStackTrace();
			callBack("订单信息错误，请稍后再试", 1);
		}

		return false;
	}

	/**
	 * 初始化
	 */
	private void initJinLiPay() {
		mGnCommplatform = GnCommplatform.getInstance(mContext);
		// mContext must be an Activity here; any other Context makes this cast throw inside the
		// worker thread, outside pay's try block.
		mAmigoPayer = new AmigoPayer((Activity) mContext); // 获取支付对象时需传入Activity类对象
		mMyPayCallback = mAmigoPayer.new MyPayCallback() {
			@Override
			public void payEnd(String stateCode) {
				super.payEnd(stateCode);
				Log.d(Tag,
						" mSubmitButton.setOnClickListener: payEnd,stateCode="
								+ stateCode);
				if (isAppUpdate(stateCode)) {// 有新版本需要安装
				}
			}

			private boolean isAppUpdate(String stateCode) {
				return "6000".equals(stateCode) || "6003".equals(stateCode);
			}
		};

	}

	protected void openJinLiPay() {
		try {
			// When check returns false nothing is paid here; payment is attempted again only if
			// the listener's onComplete fires, which reruns this method from the top, including a
			// fresh check.
			if (mAmigoPayer.check(new GnUiListener())) {
				int AppicationIcon = R.getResourceValue(
						R.getResource("drawable"), "icon");
				mAmigoPayer.pay(this.orderInfo, mMyPayCallback,
						mAmigoPayer.getBitmap(AppicationIcon));
			}

		} catch (GnException e) {
			e.printStackTrace();

		} catch (Exception e) {
			e.printStackTrace();

		}
	}

	/*
	 * 检查完成后再次发起支付
	 */
	class GnUiListener implements IGnUiListener {

		@Override
		public void onError(Exception e) {

		}

		@Override
		public void onComplete(JSONObject result) {
			openJinLiPay();
		}

		@Override
		public void onCancel() {

		}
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
