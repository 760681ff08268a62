// Stand-in for the OPPO game center SDK (com.nearme.gamecenter.open.api): the result callback the game implements.
package com.nearme.gamecenter.open.api;

public abstract class ApiCallback {
	public abstract void onSuccess(String resultMsg, int resultCode);

	public abstract void onFailure(String resultMsg, int resultCode);
}
