/*
 * Builds a charge order for one item of goodsList and hands it to CMGEntry, together with the
 * caller's handler and order id for reporting the result. Coin count, price and goods id are
 * derived from the Goods entry, the UserData singleton and the reserve fields; pay1 derives the
 * same values but only logs them. Both methods print and swallow exceptions and always return
 * false.
 */
package com.telrelix.payshop;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.telrelix.Tools.R;
import com.telrelix.Tools.Resource;
import com.telrelix.paytype.cmgpaylib.CMGEntry;

public class CMGShop extends PayShop {
	private static final String TAG = "CMGShop";

	public CMGShop() {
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
				// id is used as a list index, so an id past the end of goodsList throws and ends
				// in the catch with only a stack trace.
				Goods goods = goodsList.get(id);
				/**
				 * 传入订单信息
				 */
				String cmp_gameName = reserve1;
				String cmpName = UserData.getInstant().getCurrencyName();
				String cmp_orderId = UserData.getInstant().getOrderId();
				// Coin count is price times exchange rate, truncated by the int cast: 6.0 × 10
				// gives "60", while 1.5 × 3 = 4.5 gives "4".
				String cmp_gameCoinCount = (int) (goods.getMoney() * UserData
						.getInstant().getExchange()) + "";
				String cmpCpName = reserve2;
				// Example: reserve3 "AB", charge point "01" and order id "123" give
				// "AB010000000000000123", since the order id is padded to 16 characters.
				String cmpGoodsId = reserve3 +goods.getChargePt() + parseOrderId(UserData
						.getInstant().getOrderId()); // reserve3+计费点+16位定长的商户订单号

				float cmpGoodsPrice = goods.getMoney();

				String cmpsmsto = goods.getDesc();

				Log.i(TAG, "充值产品:" + cmpName + ";服务提供商:" + cmpCpName + ";游戏名称:"
						+ cmp_gameName);
				Log.i(TAG, "充值数量:" + cmp_gameCoinCount + ";总价:" + cmpGoodsPrice
						+ ";短信代码:" + cmpGoodsId + ";发送至:" + cmpsmsto);
				new CMGEntry(context, cmpName, cmpCpName, cmp_gameName, handler,cmp_orderId ,id)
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
	 * 只组装并输出订单参数，不发起支付
	 */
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
				 String cmp_gameCoinCount = (int) (goods.getMoney() * UserData.getInstant().getExchange()) + "";
				 String cmpCpName = reserve2;
				 String cmpGoodsId = reserve3 +goods.getChargePt() + parseOrderId(UserData
							.getInstant().getOrderId()); // reserve3+计费点+16位定长的商户订单号
				 float cmpGoodsPrice = goods.getMoney();
				 String cmpsmsto = goods.getDesc();
				 Log.i(TAG, "充值产品:" + cmpName + ";服务提供商:" + cmpCpName+ ";游戏名称:" + cmp_gameName);
				 Log.i(TAG, "充值数量:" + cmp_gameCoinCount + ";总价:" + cmpGoodsPrice+ ";短信代码:" + cmpGoodsId + ";发送至:" + cmpsmsto);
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
