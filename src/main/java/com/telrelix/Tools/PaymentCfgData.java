/*
 * Wraps a parsed payment config. The constructor eagerly builds one PayShopData for each entry of
 * "payShops", and each PayShopData builds one GoodData for each entry of "goodsData". A missing or
 * non-object section therefore throws JSONException during construction. The string getters read
 * lazily from the kept JSONObject through optString with a null default.
 */
package com.telrelix.Tools;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The payment config, read from JSON whose keys are the getters' names:
 * {"reserve1":…, "payShops":{"<id>":{"shop_class_name":…, …, "goodsData":{"<n>":{"good_money":…}}}}}.
 * A missing value reads as null.
 */
public class PaymentCfgData {
	private final JSONObject json;
	private final Map<String, PayShopData> payShops = new HashMap<String, PayShopData>();

	PaymentCfgData(JSONObject json) throws JSONException {
		this.json = json;
		JSONObject shops = json.getJSONObject("payShops");
		Iterator<String> keys = shops.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			// A HashMap keeps no order, so iterating the shops does not follow their order in the
			// JSON.
			payShops.put(key, new PayShopData(shops.getJSONObject(key)));
		}
	}

	public String getReserve1() {
		// optString also turns a non-string value into text, so 5 reads as "5".
		return json.optString("reserve1", null);
	}

	// Keyed by the shop id as written.
	public Map<String, PayShopData> getPayShops() {
		return payShops;
	}

	/**
	 * A config object whose getters read the keys of their names.
	 */
	public static class Entry {
		final JSONObject json;

		Entry(JSONObject json) {
			this.json = json;
		}

		String get(String key) {
			// This is the single read path for every getter of Entry, PayShopData and GoodData.
			return json.optString(key, null);
		}

		public String getReserve1() {
			return get("reserve1");
		}

		public String getReserve2() {
			return get("reserve2");
		}

		public String getReserve3() {
			return get("reserve3");
		}

		public String getReserve4() {
			return get("reserve4");
		}
	}

	public static class PayShopData extends Entry {
		/**
		 * Numeric keys sort by value, so goods "2" come before "10", unlike string order.
		 */
		private final Map<Integer, GoodData> goodsData = new TreeMap<Integer, GoodData>();

		PayShopData(JSONObject json) throws JSONException {
			super(json);
			JSONObject goods = json.getJSONObject("goodsData");
			Iterator<String> keys = goods.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				// A non-numeric goods key throws NumberFormatException rather than JSONException.
				goodsData.put(Integer.parseInt(key), new GoodData(goods.getJSONObject(key)));
			}
		}

		public String getShop_class_name() {
			return get("shop_class_name");
		}

		public String getShop_name() {
			return get("shop_name");
		}

		public String getOrder_class_name() {
			return get("order_class_name");
		}

		public String getDefault_goods_index() {
			return get("default_goods_index");
		}

		// In ascending goods number.
		public Map<Integer, GoodData> getGoodsData() {
			return goodsData;
		}

		public static class GoodData extends Entry {

			GoodData(JSONObject json) {
				super(json);
			}

			public String getGood_money() {
				return get("good_money");
			}

			public String getGood_name() {
				return get("good_name");
			}

			public String getGood_desc() {
				return get("good_desc");
			}

			public String getGood_chargept() {
				return get("good_chargept");
			}
		}
	}
}
