// Stand-in for the Xiaomi game center SDK (com.xiaomi.gamecenter.sdk): the listener of its card payment.
package com.xiaomi.gamecenter.sdk;

public interface OnCardPayProcessListener {
	void finishCardPayProcess(int code);
}
