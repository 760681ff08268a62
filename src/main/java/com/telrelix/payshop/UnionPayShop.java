/*
 * Registers its icon and name resources but carries no payment: enterShop accepts every context,
 * and pay returns false without sending any message.
 */
package com.telrelix.payshop;

import android.content.Context;
import android.os.Handler;

import com.telrelix.Tools.R;
import com.telrelix.Tools.Resource;

public class UnionPayShop extends PayShop {

	/**
	 * Resolved in field initializers, which run before the constructor body reads them.
	 */
	private Resource drawableResource = R.getResource("drawable");
	private Resource stringResource = R.getResource("string");

	public UnionPayShop() {
		shopIcon = R.getResourceValue(drawableResource, "unionpay");
		shopNameId = R.getResourceValue(stringResource, "unionpay_name");
	}

	@Override
	public boolean enterShop(Context context) {
		return true;
	}

	@Override
	public boolean pay(Context context, int goodsId, String cardId,
			String password, Handler handler, int hanlerMsgID, int HanlerFailMsgID) {
		return false;
	}
}
