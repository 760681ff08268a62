/*
 * Builds a CMGEntry charge for one goodsList item, but pay first posts app, instance, user and
 * reserve values to the reserve4 URL and takes the order id from the JSON reply. The server order
 * id is used both as CMGEntry's order id and, zero-padded to 16 characters, inside the goods id
 * passed to startCharge1; pay1 instead uses the local UserData order id with startCharge. Failures
 * are only logged, and both methods always return false.
 */
package com.telrelix.payshop;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.telrelix.Tools.NetworkManager;
import com.telrelix.Tools.R;
import com.telrelix.Tools.Resource;
import com.telrelix.paytype.cmgpaylib.CMGEntry;

import org.json.JSONObject;

public class LTCMGShop extends PayShop {
	private static final String TAG = "CMGShop";

	public LTCMGShop() {
		Resource drawble_resource = R.getResource("drawable");
		Resource string_resource = R.getResource("string");
		shopIcon = R.getResourceValue(drawble_resource, "payment_cmg");// 支付的图标
		shopNameId = R.getResourceValue(string_resource, "cmg_name");// 支付的名称
	}

	@Override
	public boolean enterShop(Context context) {
		return true;
	}

	@Override
	public boolean pay(Context context, int id, String uid, String count,
			Handler handler, int hanlerMsgID, int HandlerFailMsgID) {
		try {
			if (context != null && id >= 0 && handler != null) {
				// id indexes goodsList directly; an out-of-range id throws and is only printed by
				// the catch.
				Goods goods = goodsList.get(id);
				UserData userData = UserData.getInstant();
				/**
				 * 传入订单信息
				 */
				String cmp_gameName = reserve1;
				String cmpName = UserData.getInstant().getCurrencyName();
				// Truncating cast: price 1.5 with exchange 3 gives 4.5, sent as "4".
				String cmp_gameCoinCount = (int) (goods.getMoney() * UserData
						.getInstant().getExchange()) + "";
				String cmpCpName = reserve2;
				float cmpGoodsPrice = goods.getMoney();

				// 向服务器请求订单ID
				NetworkManager networkManager = new NetworkManager(context);
				networkManager.resetNetPost();
				networkManager.addUrlNameValuePair("appId",
						userData.getAppId());
				networkManager.addUrlNameValuePair("instantid",
						userData.getInstId());
				networkManager.addUrlNameValuePair("userid",
						userData.getUid());
				networkManager.addUrlNameValuePair("reserve",
						userData.getReserveArg());
				Log.i(TAG, "向服务器发送请求");
				// The reply is parsed right after this call returns; a null reply skips charging
				// entirely, with no log line and no handler message.
				String response = networkManager.SendAndWaitResponse(reserve4);
				if (response != null) {
					System.out.println(response);
					// The reply must be a JSON object holding gold_name, gold_rate and orderId; a
					// missing key throws JSONException, which the outer catch prints. gold_name
					// and gold_rate are only logged.
					JSONObject obj = new JSONObject(response);
					String gongshi = obj.getString("gold_name");
					int beishu = obj.getInt("gold_rate");// 倍数
					String cmp_orderId = obj.getString("orderId");

					Log.i(TAG, "goldName:" + gongshi + ";goldRate:" + beishu
							+ ";orderId:" + cmp_orderId);

					// Example: server orderId "98765" is padded to "0000000000098765" and appended
					// after reserve3 and the charge point.
					String cmpGoodsId = reserve3+goods.getChargePt() + parseOrderId(cmp_orderId); // reserve3+计费点+16位定长的商户订单号
					String cmpsmsto = goods.getDesc();

					Log.i(TAG, "充值产品:" + cmpName + ";服务提供商:" + cmpCpName
							+ ";游戏名称:" + cmp_gameName);
					Log.i(TAG, "充值数量:" + cmp_gameCoinCount + ";总价:"
							+ cmpGoodsPrice + ";短信代码:" + cmpGoodsId + ";发送至:"
							+ cmpsmsto);

					new CMGEntry(context, cmpName, cmpCpName, cmp_gameName,
							handler, cmp_orderId, id).startCharge1(
							cmp_gameCoinCount, cmpGoodsPrice, cmpGoodsId,
							cmpsmsto);
				}
			} else {
				Log.e(TAG, "参数有误！请检查是否传递了空值");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 使用本地订单ID发起支付
	 * */
	public boolean pay1(Context context, int id, String uid, String count,
			Handler handler, int hanlerMsgID, int HandlerFailMsgID) {
		try {
			if (context != null && id >= 0 && handler != null) {
				Goods goods = goodsList.get(id);
				/**
				 * 传入订单信息
				 */
				String cmp_gameName = reserve1;
				String cmpName = UserData.getInstant().getCurrencyName();
				String cmp_gameCoinCount = (int) (goods.getMoney() * UserData
						.getInstant().getExchange()) + "";
				String cmpCpName = reserve2;
				String cmpGoodsId = reserve3 +goods.getChargePt() + parseOrderId(UserData
						.getInstant().getOrderId()); // reserve3+计费点+16位定长的商户订单号

				float cmpGoodsPrice = goods.getMoney();

				String cmpsmsto = goods.getDesc();

				Log.i(TAG, "充值产品:" + cmpName + ";服务提供商:" + cmpCpName + ";游戏名称:"
						+ cmp_gameName);
				Log.i(TAG, "充值数量:" + cmp_gameCoinCount + ";总价:" + cmpGoodsPrice
						+ ";短信代码:" + cmpGoodsId + ";发送至:" + cmpsmsto);

				// Unlike pay, this path needs no network round trip and calls startCharge rather
				// than startCharge1.
				new CMGEntry(context, cmpName, cmpCpName, cmp_gameName,
						handler, UserData.getInstant().getOrderId(), id)
						.startCharge(cmp_gameCoinCount, cmpGoodsPrice,
								cmpGoodsId, cmpsmsto);
			} else {
				Log.e(TAG, "参数有误！请检查是否传递了空值");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 订单ID左侧补零至16位
	 * */
	private String parseOrderId(String orderId) {
		if (orderId.length() < 16) {
			int length = 16 - orderId.length();
			for (int i = 0; i < length; i++) {
				orderId = "0" + orderId;
			}
		}
		return orderId;
	}

}
