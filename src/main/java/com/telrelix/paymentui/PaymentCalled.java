/*
 * Starts PaymentEntry with the four charge values as string extras, under the keys that
 * PaymentEntry's onCreate reads back.
 */
package com.telrelix.paymentui;

import android.content.Context;
import android.content.Intent;

public class PaymentCalled {

	// Opens the payment screens for one charge.
	public static void startPayIndex(Context context, String payIndex, String goodsName,
			String payMoney, String callbackInfo) {
		Intent intent = new Intent(context, PaymentEntry.class);
		intent.putExtra(PaymentEntry.PAY_INDEX, payIndex);
		intent.putExtra(PaymentEntry.GOODS_NAME, goodsName);
		intent.putExtra(PaymentEntry.PAY_MONEY, payMoney);
		intent.putExtra(PaymentEntry.CALLBACK_INFO, callbackInfo);
		context.startActivity(intent);
	}
}
