/*
 * Registers the icon and name resource ids for this payment option and forwards a purchase to
 * AnzhiUserCenter, using the amount, channel param index 3 and order id held by the UserData
 * singleton. Bad input or any exception posts a message with arg1 1 to the handler; pay returns
 * false in every case.
 */
package com.telrelix.payshop;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.anzhi.usercenter.sdk.AnzhiUserCenter;
import com.telrelix.Tools.R;
import com.telrelix.Tools.Resource;

public class AnZhiShop extends PayShop {

	private Handler mHandler;

	private String TAG = "AnZhiShop";

	public AnZhiShop() {
		Resource drawble_resource = R.getResource("drawable");
		Resource string_resource = R.getResource("string");
		shopIcon = R.getResourceValue(drawble_resource, "payment_anzhi");// 支付的图标
		shopNameId = R.getResourceValue(string_resource, "anzhi_name");// 支付的名称
	}

	@Override
	public boolean enterShop(Context context) {
		return true;
	}

	@Override
	public boolean pay(Context context, int id, String uid, String count,
			Handler handler, int hanlerMsgID, int HandlerFailMsgID) {
		try {
			if (context != null && id >= 0 && handler != null) {
				
				mHandler = handler;

				Log.i(TAG, "Money: "+ UserData.getInstant().getChannelParam()[1]
						+ "  Desc: "+UserData.getInstant().getChannelParam()[2]
								+"OrderID: "+UserData.getInstant().getOrderId());
				
				// The amount is channel param index 1 parsed as a float, so "6" becomes 6.0f; a
				// non-numeric or missing entry throws and lands in the catch below.
				AnzhiUserCenter.getInstance().pay(context, id,
						Float.parseFloat(UserData.getInstant().getChannelParam()[1]),
						UserData.getInstant().getChannelParam()[3],
						UserData.getInstant().getOrderId());
			} else {
				callBack("订单信息有误,支付失败", 1);
			}
		} catch (Exception e) {
			e.printStackTrace();
			callBack("订单信息有误,支付失败", 1);
		}
		return false;
	}

	/**
	 * mHandler is assigned only in pay's valid branch, so a message goes out only if some call has
	 * already stored a handler.
	 */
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
