// Stand-in for the 360 game SDK (com.qihoo.gamecenter.sdk): the callback every SDK call answers on.
package com.qihoo.gamecenter.sdk.common;

public interface IDispatcherCallback {
	void onFinished(String data);
}
