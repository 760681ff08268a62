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
			payShops.put(key, new PayShopData(shops.getJSONObject(key)));
		}
	}

	public String getReserve1() {
		return json.optString("reserve1", null);
	}

	// Keyed by the shop id as written.
	public Map<String, PayShopData> getPayShops() {
		return payShops;
	}

	public static class PayShopData {
		private final JSONObject json;
		private final Map<Integer, GoodData> goodsData = new TreeMap<Integer, GoodData>();

		PayShopData(JSONObject json) throws JSONException {
			this.json = json;
			JSONObject goods = json.getJSONObject("goodsData");
			Iterator<String> keys = goods.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				goodsData.put(Integer.parseInt(key), new GoodData(goods.getJSONObject(key)));
			}
		}

		public String getShop_class_name() {
			return json.optString("shop_class_name", null);
		}

		public String getShop_name() {
			return json.optString("shop_name", null);
		}

		public String getOrder_class_name() {
			return json.optString("order_class_name", null);
		}

		public String getDefault_goods_index() {
			return json.optString("default_goods_index", null);
		}

		public String getReserve1() {
			return json.optString("reserve1", null);
		}

		public String getReserve2() {
			return json.optString("reserve2", null);
		}

		public String getReserve3() {
			return json.optString("reserve3", null);
		}

		public String getReserve4() {
			return json.optString("reserve4", null);
		}

		// In ascending goods number.
		public Map<Integer, GoodData> getGoodsData() {
			return goodsData;
		}

		public static class GoodData {
			private final JSONObject json;

			GoodData(JSONObject json) {
				this.json = json;
			}

			public String getGood_money() {
				return json.optString("good_money", null);
			}

			public String getGood_name() {
				return json.optString("good_name", null);
			}

			public String getGood_desc() {
				return json.optString("good_desc", null);
			}

			public String getGood_chargept() {
				return json.optString("good_chargept", null);
			}

			public String getReserve1() {
				return json.optString("reserve1", null);
			}

			public String getReserve2() {
				return json.optString("reserve2", null);
			}

			public String getReserve3() {
				return json.optString("reserve3", null);
			}

			public String getReserve4() {
				return json.optString("reserve4", null);
			}
		}
	}
}
