/*
 * Hands payment to UCGameSDK. pay fills a PaymentInfo with the game order id as custom info and a
 * server id from the payment configuration. It then starts the SDK pay flow with payResultListener
 * and sends code 2 right away. The listener later turns the SDK status into a message for the
 * caller's handler; a successful order is only logged.
 */
package com.telrelix.payshop;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import cn.uc.gamesdk.UCCallbackListener;
import cn.uc.gamesdk.UCCallbackListenerNullException;
import cn.uc.gamesdk.UCGameSDK;
import cn.uc.gamesdk.info.OrderInfo;
import cn.uc.gamesdk.info.PaymentInfo;

import com.telrelix.Tools.PaymentCfgData;
import com.telrelix.Tools.PaymentConfig;
import com.telrelix.Tools.R;
import com.telrelix.Tools.Resource;

public class UCShop extends PayShop {
	private static final String TAG = "UCShop";
	/**
	 * Stored on each pay call with non-null input; both callBack and the listener read it.
	 */
	private Handler mHandler;

	public UCShop() {
		Resource drawableResource = R.getResource("drawable");
		Resource stringResource = R.getResource("string");
		shopIcon = R.getResourceValue(drawableResource, "payment_uc");
		shopNameId = R.getResourceValue(stringResource, "uc_name");
	}

	@Override
	public boolean enterShop(Context context) {
		return true;
	}

	@Override
	public boolean pay(Context context, int goodsId, String cardId,
			String password, Handler handler, int hanlerMsgID, int HanlerFailMsgID) {
		try {
			// A null context or handler returns true after trying a code-1 message, which only
			// reaches a handler stored by an earlier call.
			if (context == null || handler == null) {
				callBack("支付异常，请稍后再试", 1);
				return true;
			}
			mHandler = handler;
            
			PaymentCfgData paymentCfg = PaymentConfig.getInstance().getPaymentCfgData();
			// reserve1 of the payment config must parse as an integer. Otherwise
			// NumberFormatException is caught below, sending code 1 and returning false.
			int UCServerID = Integer.parseInt(paymentCfg.getReserve1());
			Log.i(TAG, "UC Server ID : " + UCServerID);
			PaymentInfo pInfo = new PaymentInfo();
			// 是否允许用户重复使用上次支付结果（true：可重复使用；false禁止重复使用）.
			pInfo.setAllowContinuousPay(true);
			// 透传参数，由游戏开发商定义具体内容
			pInfo.setCustomInfo(UserData.getInstant().getOrderId());
			// 充值服务器ID，取自支付配置
			pInfo.setServerId(UCServerID);
			// 角色ID
			pInfo.setRoleId("102");
			// 游戏角色名
			pInfo.setRoleName("游戏角色名");
			// 角色等级
			pInfo.setGrade("12");
			// 充值金额
			pInfo.setAmount(0.0f);
		
			try 
			{
				// A UCCallbackListenerNullException is swallowed, so code 2 is still sent after
				// it.
				UCGameSDK.defaultSDK().pay(context, pInfo, payResultListener);
			} 
			catch (UCCallbackListenerNullException e) 
			{
				// 回调为空时忽略
			}
			// Sent as soon as the SDK call returns, before any status reaches the listener.
			callBack("", 2);
		} catch (Exception e) {
			callBack("支付异常，请稍后再试", 1);
			e.printStackTrace();
			return false;
		}
		
		return true;
	}
	
	/**
	 * Status 0 with an order only logs its id, amount and pay way. -500 sends code 1. -11, -12 and
	 * -10 send code 0 with their texts, and any other status sends nothing.
	 */
	private UCCallbackListener<OrderInfo> payResultListener = new UCCallbackListener<OrderInfo>() 
	{
		@Override
		public void callback(int statudcode, OrderInfo orderInfo) {
			if (statudcode == 0 && orderInfo != null) {
				String ordereId = orderInfo.getOrderId();
				float orderAmount = orderInfo.getOrderAmount();
				int payWay = orderInfo.getPayWay();
				String payWayName = orderInfo.getPayWayName();
				System.out.print(ordereId + "," + orderAmount + "," + payWay + "," + payWayName);
				Log.i(TAG, "orderID:" + ordereId + ";amount:" + orderAmount + ";payWay:" + payWay + ";payWayName:"+ payWayName);
			}
			if(statudcode == -500)
			{
				callBack("您退出了支付界面,如果支付已经完成,请稍后进行查询", 1);
			}
			if(statudcode == -11)
			{
				callBack("您还没有登录", 0);
			}
			if(statudcode == -12)
			{
				callBack("网络故障，请确认您的网络是否正常后再试", 0);
			}
			if(statudcode == -10)
			{
				callBack("UCSDK未初始化", 0);
			}
		}
	};
	
	private void callBack(String msg, int result) {
		if (mHandler != null && msg != null) {
			Message message = new Message();
			message.arg1 = result;
			message.obj = msg;
			message.setTarget(mHandler);
			message.sendToTarget();
		}
	}
}
