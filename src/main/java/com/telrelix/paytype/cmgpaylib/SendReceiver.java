package com.telrelix.paytype.cmgpaylib;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

/**
 * Hears whether the purchase SMS was sent: closes the sending progress, puts a sent purchase
 * into the cart for the recent-purchase check, and reports to the caller's handler.
 */
public class SendReceiver extends BroadcastReceiver {
	private ProgressDialog progressDialog;
	private Handler mHandler;
	private String goodID;
	private String goodsName;

	SendReceiver(ProgressDialog progressDialog, Handler handler, String goodID,
			String goodsName) {
		this.progressDialog = progressDialog;
		this.mHandler = handler;
		this.goodID = goodID;
		this.goodsName = goodsName;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		progressDialog.dismiss();
		boolean sent = getResultCode() == Activity.RESULT_OK;
		if (sent) {
			CMGHelper.putIntoCart(context, goodID, goodsName);
		}
		Message message = Message.obtain(mHandler);
		message.arg1 = sent ? 1 : 0;
		message.obj = sent ? "短信已发送，请等待扣费结果" : "短信发送失败";
		message.sendToTarget();
	}
}
