package com.telrelix.paytype.cmgpaylib;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;

/**
 * Tells the caller's handler that the buyer cancelled the SMS purchase (arg1 0 with the text,
 * as the shops report a cancel).
 */
public class CancelListener implements DialogInterface.OnCancelListener {
	private Handler mHandler;

	CancelListener(Handler handler) {
		mHandler = handler;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		Message message = Message.obtain(mHandler);
		message.arg1 = 0;
		message.obj = "取消支付";
		message.sendToTarget();
	}
}
