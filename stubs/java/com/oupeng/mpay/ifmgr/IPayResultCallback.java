// Stand-in for the Oupeng pay SDK (com.oupeng.mpay): the result callback the game implements.
package com.oupeng.mpay.ifmgr;

public interface IPayResultCallback {
	void onPayResult(int resultCode, String signValue, String resultInfo);
}
