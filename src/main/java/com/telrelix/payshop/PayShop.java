package com.telrelix.payshop;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

/**
 * One way to pay. PaymentConfig makes each shop from its class name and fills in the
 * configured values; the subclass sets its icon and name ids and pays.
 */
public abstract class PayShop {
	protected int shopID;
	protected String shopName;
	protected String orderName;
	protected String defaultGoodsIndex;
	protected int shopIcon;
	protected int shopNameId;
	protected List<Goods> goodsList = new ArrayList<Goods>();
	protected String reserve1;
	protected String reserve2;
	protected String reserve3;
	protected String reserve4;

	public abstract boolean enterShop(Context context);

	public abstract boolean pay(Context context, int goodsId, String cardId,
			String password, Handler handler, int hanlerMsgID, int hanlerFailMsgID);

	public void setShopID(int shopID) {
		this.shopID = shopID;
	}

	public void setShopName(String shopName) {
		this.shopName = shopName;
	}

	public String getShopName(Context context) {
		return context.getString(shopNameId);
	}

	public int getShopIconID() {
		return shopIcon;
	}

	// The class name of the shop's order screen.
	public String getOrderName() {
		return orderName;
	}

	public void setOrderName(String orderName) {
		this.orderName = orderName;
	}

	public String getDefaultGoodsIndex() {
		return defaultGoodsIndex;
	}

	public void setDefaultGoodsIndex(String defaultGoodsIndex) {
		this.defaultGoodsIndex = defaultGoodsIndex;
	}

	public List<Goods> getGoodsList() {
		return goodsList;
	}

	// null when the index is outside the goods list.
	public Goods getGoods(int index) {
		return index >= 0 && index < goodsList.size() ? goodsList.get(index) : null;
	}

	// The goods' names, in goods order, for the amount chooser.
	public List<String> getGoodsShowList() {
		List<String> names = new ArrayList<String>();
		for (Goods goods : goodsList) {
			names.add(goods.getName());
		}
		return names;
	}

	public String getReserve1() {
		return reserve1;
	}

	public void setReserve1(String reserve1) {
		this.reserve1 = reserve1;
	}

	public String getReserve2() {
		return reserve2;
	}

	public void setReserve2(String reserve2) {
		this.reserve2 = reserve2;
	}

	public void setReserve3(String reserve3) {
		this.reserve3 = reserve3;
	}

	public void setReserve4(String reserve4) {
		this.reserve4 = reserve4;
	}
}
