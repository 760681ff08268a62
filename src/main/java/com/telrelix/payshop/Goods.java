/*
 * Holds one configured good: its amount as a float, name, description, charge point and four
 * reserve strings. All fields are private and are set only by the constructor.
 */
package com.telrelix.payshop;

/**
 * One amount a shop sells, as configured.
 */
public class Goods {
	private float money;
	private String name;
	private String desc;
	private String chargePt;
	private String reserve1;
	private String reserve2;
	private String reserve3;
	private String reserve4;

	/**
	 * Arguments are stored exactly as passed, in this order, with no checks, so null values are
	 * kept.
	 */
	public Goods(float money, String name, String desc, String chargePt,
			String reserve1, String reserve2, String reserve3, String reserve4) {
		this.money = money;
		this.name = name;
		this.desc = desc;
		this.chargePt = chargePt;
		this.reserve1 = reserve1;
		this.reserve2 = reserve2;
		this.reserve3 = reserve3;
		this.reserve4 = reserve4;
	}

	public float getMoney() {
		return money;
	}

	public String getName() {
		return name;
	}

	public String getDesc() {
		return desc;
	}

	public String getChargePt() {
		return chargePt;
	}

	public String getReserve1() {
		return reserve1;
	}

	public String getReserve2() {
		return reserve2;
	}
}
