package com.telrelix.paymentui;

/**
 * The charge call the game engine makes.
 */
public interface JNICharge {
	void callChargeActivity(String payIndex, String goodsName, String payMoney,
			String callbackInfo);
}
