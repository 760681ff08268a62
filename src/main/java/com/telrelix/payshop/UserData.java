/*
 * Holds one process-wide set of buyer and order parameters and lets UI handlers wait until it is
 * filled. getInstant lazily creates the single object. initBuyerData fills it, splits the
 * comma-separated reserve argument into channelParam, and then messages every handler queued by
 * setWantData. The payment shops read the amount from channelParam[1] and the item title from
 * channelParam[2].
 */
package com.telrelix.payshop;

import android.os.Handler;

import java.util.ArrayList;

public class UserData {

	private static UserData buyer = null;

	String uid;
	String appId;
	String instId;
	String reserveArg;// 由',' 分割
	String platReserve;
	String currencyName;
	float exchange;
	float joyExchange;
	float accountJMGold;
	boolean isInitOK;
	String[] channelParam;
	String orderId;

	String[] m_gameData;
	/**
	 * Handlers that asked before initialization. They are added under the instance lock and never
	 * removed here, so every sendMsgToWanters call messages all of them again.
	 */
	private ArrayList<Wanter> waitHandlers = new ArrayList<Wanter>();

	private UserData() {
		clearData();
	}

	public static synchronized UserData getInstant() {
		if (buyer == null) {
			buyer = new UserData();
		}
		return buyer;
	}

	public void setGameData(String[] data) {
		m_gameData = data;
	}

	public String[] getGameData() {
		return m_gameData;
	}

	/**
	 * Example: reserveArg "x,6,Gold" gives channelParam {"x","6","Gold"}. A null reserveArg throws
	 * at the split before isInitOK is set, so no waiter is messaged.
	 */
	public static UserData initBuyerData(String uid, String appId,
			String instId, String reserveArg, String platReserve,
			String currencyName, float exchange, float joyex,String oid) {
		buyer = UserData.getInstant();
		buyer.uid = uid;
		buyer.appId = appId;
		buyer.instId = instId;
		buyer.reserveArg = reserveArg;
		buyer.platReserve = platReserve;
		buyer.currencyName = currencyName;
		buyer.exchange = exchange;
		buyer.joyExchange = joyex;
		buyer.accountJMGold = -1;
		buyer.orderId=oid;
		buyer.channelParam = reserveArg.split(",");

		// The flag is set under the lock that setWantData uses, so a handler is either queued
		// before this point and messaged below, or it sees the flag and is messaged at once.
		synchronized (buyer) {
			buyer.isInitOK = true;
		}
		buyer.sendMsgToWanters();
		return buyer;
	}

	public void sendMsgToWanters() {
		for (Wanter w : waitHandlers) {
			w.handler.sendEmptyMessage(w.handerMsgID);
		}
	}

	public void setWantData(Handler handler, int handlerMsg) {
		synchronized (this) {
			if (!isInitOK) {
				Wanter wanter = new Wanter(handlerMsg, handler);
				// Wanter equality compares only the handlers, so registering the same handler
				// again with another message ID is dropped and the first ID is kept.
				if (!waitHandlers.contains(wanter)) {
					waitHandlers.add(wanter);
				}
			} else {
				handler.sendEmptyMessage(handlerMsg);
			}
		}
	}

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public boolean isInitOK() {
		return isInitOK;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getInstId() {
		return instId;
	}

	public void setInstId(String instId) {
		this.instId = instId;
	}

	public String getCurrencyName() {
		return currencyName;
	}

	public void setCurrencyName(String currencyName) {
		this.currencyName = currencyName;
	}

	public float getExchange() {
		return exchange;
	}

	public void setExchange(float exchange) {
		this.exchange = exchange;
	}

	public float getAccountJMGold() {
		return accountJMGold;
	}

	public void setAccountJMGold(float accountJMGold) {
		this.accountJMGold = accountJMGold;
	}

	public float getJoyExchange() {
		return joyExchange;
	}

	public void setJoyExchange(float joyExchange) {
		this.joyExchange = joyExchange;
	}

	public String getReserveArg() {
		return reserveArg;
	}

	public void setReserveArg(String reserveArg) {
		this.reserveArg = reserveArg;
	}

	public String[] getChannelParam() {
		return channelParam;
	}

	public String getPlatReserve() {
		return platReserve;
	}

	public void clearData() {
		uid = null;
		appId = null;
		instId = null;
		currencyName = null;
		exchange = -1;
		joyExchange = -1;
		accountJMGold = -1;
		isInitOK = false;
	}

	class Wanter {

		public Handler handler;
		public int handerMsgID;

		public Wanter(int handlerMsgID, Handler handler) {
			this.handler = handler;
			this.handerMsgID = handlerMsgID;
		}

		@Override
		public boolean equals(Object o) {
			Wanter another = (Wanter) o;
			return this.handler.equals(another.handler);
		}
	}

}
