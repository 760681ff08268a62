/*
 * Handles the positive button of a purchase dialog. It first asks CMGHelper.isBought whether this
 * goods ID and number were already bought. If so, it shows a second dialog asking whether to buy
 * again: its positive button charges, while its negative button and cancel hand mHandler to
 * NegativeListener and CancelListener. Otherwise it charges at once. doCharge shows a progress
 * dialog that cannot be cancelled, passes it to a SendReceiver, and runs GameInterface.doBilling
 * on a new thread. An exception on either click path posts a message with arg1 = 1 to mHandler.
 */
package com.telrelix.paytype.cmgpaylib;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import cn.cmgame.billing.api.GameInterface;

public class PositveListener implements DialogInterface.OnClickListener {
	private String goodID;
	private String goodsName;

	private Context context;
	private Handler mHandler;
	private String number;

	/**
	 * Package-private; stores the five values so both click paths can read them later.
	 */
	PositveListener(final String goodID, final Context context,
			final String goodsName, final Handler mHandler,
			final String number) {
		this.goodID = goodID;
		this.context = context;
		this.goodsName = goodsName;
		this.mHandler = mHandler;
		this.number = number;
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		try {
			// An exception thrown here or while building the dialog lands in the catch below, not
			// in the dialog's listeners.
			if (CMGHelper.isBought(context, goodID, number)) {
				new AlertDialog.Builder(context).setTitle("").setMessage(
						"尊敬的客户，您刚刚购买道具名:\n" + goodsName + "\n"
								+ "您是否再次购买该道具？").setPositiveButton("",
						new RePositveListener()).setNegativeButton("",
						new NegativeListener(mHandler)).setOnCancelListener(new CancelListener(mHandler)).show();
			} else {
				doCharge();
			}
		} catch (final Exception e) {
			e.printStackTrace();
			// The message is aimed at mHandler with setTarget, so sendToTarget delivers it on
			// whatever thread that handler belongs to.
			Message message = new Message();
			message.arg1 = 1;
			message.obj = "";
			message.setTarget(mHandler);
			message.sendToTarget();
		}
	}

	/**
	 * Non-static inner class, so it reads the enclosing listener's mHandler and calls its
	 * doCharge.
	 */
	class RePositveListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(final DialogInterface dialog, final int which) {
			try {

				doCharge();
			} catch (final Exception e) {
				e.printStackTrace();
				Message message = new Message();
				message.arg1 = 1;
				message.obj = "";
				message.setTarget(mHandler);
				message.sendToTarget();
			}
		}
	}

	private void doCharge() {
		final ProgressDialog progressDialog = new ProgressDialog(context);
		progressDialog.setMessage("正在发送短信，请稍后");
		progressDialog.setCancelable(false);
		// The receiver gets the progress dialog and handler; no reference to it is kept here.
		new SendReceiver(progressDialog,
				mHandler, goodID, goodsName);
		progressDialog.show();
		final GameInterface.IPayCallback payCallback = new GameInterface.IPayCallback() {
			@Override
			public void onResult(final int resultCode, final String billingIndex,
					final Object obj) {
				String result = "";
				switch (resultCode) {
				case 1:
					result = "" + billingIndex
							+ "";
					break;
				case 2:
					result = "" + billingIndex
							+ "";
					break;
				default:
					result = "" + billingIndex
							+ "";
				}
			}
		};
		// Looper.prepare gives this worker thread a message queue, so code run on it can create a
		// Handler. Looper.loop then blocks, keeping the thread alive after doBilling returns.
		new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				Log.e("doCharge", "");
				GameInterface.doBilling(context, true, true, "000", cpName,
						payCallback);
				Looper.loop();
			}

		}.start();
	}

	private String cpName;
}
