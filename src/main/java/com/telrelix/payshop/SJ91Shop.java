/*
 * Starts a coin purchase through NdCommplatform. pay turns the second channel parameter into a
 * coin count, makes a random order number and calls ndUniPayForCoin with the game's order id. A
 * background listener is registered before that call. It is cleared again when the call fails or
 * when the platform reports that the user left its screen. Every outcome reaches the caller as a
 * code-1 message from callBack. checkBuyInfo builds an NdBuyInfo from the same UserData values,
 * showing a toast and returning null for each rejected field.
 */
package com.telrelix.payshop;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.telrelix.Tools.R;
import com.telrelix.Tools.Resource;
import com.nd.commplatform.NdCommplatform;
import com.nd.commplatform.entry.NdBuyInfo;
import com.wali.g.sdk.OnPlatformBackground;

import java.util.UUID;

public class SJ91Shop extends PayShop {

	private final static String TAG = "SJ91Shop";
	
	/**
	 * Set only after the input check passes, so rejected input is reported through a handler
	 * stored by an earlier call, if any.
	 */
	private Handler mHandler;

	public SJ91Shop() {
		Resource drawableResource = R.getResource("drawable");
		Resource stringResource = R.getResource("string");
		shopIcon = R.getResourceValue(drawableResource, "payment_91");
		shopNameId = R.getResourceValue(stringResource, "sj91_name");
	}

	@Override
	public boolean enterShop(Context context) {
		return true;
	}

	/**
	 * The listener unregisters itself before notifying, so a later background event sends no
	 * further notice until pay registers a new one.
	 */
	private OnPlatformBackground getBackground() {
		return new OnPlatformBackground() {
			public void onPlatformBackground() {
				Log.i(TAG, "用户退出了支付界面");
				NdCommplatform.getInstance().setOnPlatformBackground(null);
				callBack("您退出了支付界面，如付费完成请稍后查询充值结果", 1);
			}
		};
	}
	
	@Override
	public boolean pay(Context context, int goodsId, String cardId,
			String password, Handler handler, int hanlerMsgID, int HanlerFailMsgID) {
		try {
			if (context == null || goodsId < 0 || handler == null) {
				callBack("支付信息错误，请重试", 1);
				return false;
			}
			mHandler = handler;
			
			UUID uuid = UUID.randomUUID();
			// UUID text without its four dashes, giving a 32-character hex order number.
			final String out_order_no = uuid.toString().replace("-", "");
			int payMoney = Integer.parseInt(UserData.getInstant().getChannelParam()[1]);
			// Coin count is ten times the amount: a parameter of "6" buys 60. A non-numeric value
			// throws and is reported by the catch below.
			final int buyNum = 10 * payMoney;
			final String cpOrderId = UserData.getInstant().getOrderId();

			// Registered before the pay call so the listener is in place once the platform screen
			// opens.
			NdCommplatform.getInstance().setOnPlatformBackground(getBackground());
			int ret = NdCommplatform.getInstance().ndUniPayForCoin(out_order_no, buyNum, cpOrderId, context);
			// On 0 the listener stays registered. On -11 the user gets the not-logged-in message,
			// and any other value gets a generic error. Both of those clear the listener.
			switch (ret) {
			case 0:
				callBack("您已进入合作方支付界面，请在此完成充值", 1);
				break;
			case -11:
				callBack("您还没有登录！", 1);
				NdCommplatform.getInstance().setOnPlatformBackground(null);
				break;
			default:
				callBack("内部错误，请重试", 1);
				NdCommplatform.getInstance().setOnPlatformBackground(null);
				break;
			}
		} catch (Exception e) {
			callBack("内部错误，请重试", 1);
			e.printStackTrace();
		}
		
		// Returns false on every path; results arrive only as handler messages.
		return false;
	}

	/**
	 * Same contract as the other shops' callBack: msg as obj, result as arg1, and nothing sent
	 * when either the handler or msg is null.
	 */
	private void callBack(String msg, int result) {
		if (mHandler != null && msg != null) {
			Message message = new Message();
			message.arg1 = result;
			message.obj = msg;
			message.setTarget(mHandler);
			message.sendToTarget();
		}
	}

	/**
	 * Example: a parameter of "6" gives name 元宝, price 6.0, count "60" and a total of 360, so
	 * every check passes. A parameter of "1" gives name 月卡 with count 1. The description is the
	 * game order id from UserData.
	 */
	private NdBuyInfo checkBuyInfo(Context ctx)
	{
		UUID uuid = UUID.randomUUID();
		String out_order_no = uuid.toString().replace("-", "");
		String productId = "";
		String productName, price, count, desc;
		if(Integer.parseInt(UserData.getInstant()
				.getChannelParam()[1]) == 1)
			productName = "月卡";
		else
			productName = "元宝";
		price = UserData.getInstant()
				.getChannelParam()[1];
		if(Integer.parseInt(UserData.getInstant().getChannelParam()[1]) == 1)
			count = "1";
		else
		{
			int money = 
			Integer.parseInt(UserData.getInstant()
					.getChannelParam()[1]);
			money = money * 10;
			count = Integer.toString(money);
		}
		desc = UserData.getInstant().getOrderId();

		final String serial = out_order_no;
		final String name = productName;
		final String desription = desc;

		if (serial == null || serial.trim().equals("")) 
		{
			Toast.makeText(ctx, "订单号不能为空",Toast.LENGTH_SHORT).show();
			return null;
		}
		if (price == null || price.trim().equals("")) 
		{
			Toast.makeText(ctx, "商品单价不能为空",Toast.LENGTH_SHORT).show();
			return null;
		}
		double priceValue = Double.parseDouble(price);
		if (priceValue < 0.01) 
		{
			Toast.makeText(ctx, "商品单价不能小于0.01个91豆",Toast.LENGTH_SHORT).show();
			return null;
		}
		if (count == null || count.trim().equals("")) 
		{
			Toast.makeText(ctx, "商品个数不能为空",Toast.LENGTH_SHORT).show();
			return null;
		}
		int countValue = Integer.parseInt(count);
		if (countValue < 1) 
		{
			Toast.makeText(ctx, "所购买的商品个数不能小于1",Toast.LENGTH_SHORT).show();
			return null;
		}
		// The product is computed in double, so the 1000000 limit is checked without int overflow.
		if (priceValue * countValue > 1000000) 
		{
			Toast.makeText(ctx, "单笔交易额不能大于1000000个91豆",Toast.LENGTH_SHORT).show();
			return null;
		}
		NdBuyInfo mBuy = new NdBuyInfo();
		mBuy.setSerial(serial);
		Log.d(TAG, "91 订单号：" + serial);
		mBuy.setProductId(productId);
		mBuy.setProductName(name);
		mBuy.setProductPrice(priceValue);
		mBuy.setCount(countValue);
		mBuy.setPayDescription(desription);
		return mBuy;
	}
}
