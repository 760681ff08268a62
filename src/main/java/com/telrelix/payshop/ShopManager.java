package com.telrelix.payshop;

import com.telrelix.Tools.PaymentCfgData;
import com.telrelix.Tools.PaymentConfig;

import java.util.Map;

/**
 * The shops of the current payment config and the one the buyer chose. The shops hold
 * handlers, so the first call after a config is loaded must come from the UI thread.
 */
public class ShopManager {
	private static ShopManager instance = null;
	private PaymentCfgData cfgData;
	private Map<Integer, PayShop> shopMap;
	private PayShop curShop;

	// A newly loaded config gets new shops.
	public static ShopManager getInstant() {
		PaymentCfgData data = PaymentConfig.getInstance().getPaymentCfgData();
		if (instance == null || instance.cfgData != data) {
			instance = new ShopManager();
			instance.cfgData = data;
			instance.shopMap = PaymentConfig.getInstance().getAllUseableShops();
		}
		return instance;
	}

	// null when the config holds a bad entry.
	public Map<Integer, PayShop> getShopMap() {
		return shopMap;
	}

	public PayShop getCurShop() {
		return curShop;
	}

	public void setCurShop(PayShop curShop) {
		this.curShop = curShop;
	}
}
