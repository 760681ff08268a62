// Stand-in for the Xiaomi game center SDK (com.xiaomi.gamecenter.sdk): the card purchase the game fills in.
package com.xiaomi.gamecenter.sdk.entry;

public class CardBuyInfo {
	private String cardNo;
	private String password;
	private String orderId;
	private String userInfo;
	private CardType type;
	private int money;

	public CardBuyInfo(String cardNo, String password, String orderId, String userInfo,
			CardType type, int money) {
		this.cardNo = cardNo;
		this.password = password;
		this.orderId = orderId;
		this.userInfo = userInfo;
		this.type = type;
		this.money = money;
	}
}
