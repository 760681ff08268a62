// Stand-in for the Wandoujia pay SDK (com.wandoujia.sdk.plugin.paydef): the order the game fills in.
package com.wandoujia.sdk.plugin.paydef;

public class WandouOrder {
	private String subject;
	private String desc;
	private long money;
	private String outTradeNo;

	public WandouOrder(String subject, String desc, long money) {
		this.subject = subject;
		this.desc = desc;
		this.money = money;
	}

	public void setOut_trade_no(String outTradeNo) {
		this.outTradeNo = outTradeNo;
	}
}
