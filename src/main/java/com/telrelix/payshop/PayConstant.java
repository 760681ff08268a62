/*
 * Holds the payment server roots and the endpoint URLs built from the active root, which starts as
 * the second one.
 */
package com.telrelix.payshop;

public class PayConstant {
	
	public static final int 	NanJingURL   = 0;
	public static final int 	HeFeiURL = 1;
	
	public static final String  NanJingURLStr = "http://test-nj.example/";	
	public static final String  HeFeiURLStr = "http://pay-hf.example:8080/";
	
	public final static boolean OP_HAS_JMPAY = true;
	
	public static int default_URL_ID = HeFeiURL;
	
	public static String URL_ROOT = HeFeiURLStr;
	
	/**
	 * Static fields initialise in declaration order, so these read URL_ROOT after it is set.
	 */
	public static String URL_PAYINFO = URL_ROOT + "pay/detail";
	public static String URL_ORDER_ALIPAY = URL_ROOT + "alipay/order";
	public static String URL_ORDER_SZF = URL_ROOT + "shenzhoufu/order";
	public static String URL_ORDER_TELRELIX = URL_ROOT + "joycurrency/order";	
	public static String URL_ACCOUNT_REMIND = URL_ROOT + "account/querycurrency";
	
	/**
	 * Rebuilds all five endpoints from the new root; paths are appended directly, so the root
	 * needs a trailing slash.
	 */
	public static void changeRoot(String rootUrlStr){
		URL_ROOT = rootUrlStr;
		URL_PAYINFO = URL_ROOT + "pay/detail";
		URL_ORDER_ALIPAY = URL_ROOT + "alipay/order";
		URL_ORDER_SZF = URL_ROOT + "shenzhoufu/order";
		URL_ORDER_TELRELIX = URL_ROOT + "joycurrency/order";
		URL_ACCOUNT_REMIND = URL_ROOT + "account/querycurrency";
	}

}
