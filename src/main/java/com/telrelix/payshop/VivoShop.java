/*
 * Starts a vivo payment for the current order. pay checks its inputs, then on a background thread
 * posts the order ID, amount and title to an order server. It hands the returned order number and
 * signature to VivoActivity, which carries on with the purchase. Failures at either stage reach
 * the caller's handler through callBack with arg1 = 1. pay returns false on every path, so callers
 * learn the outcome only through messages.
 */
package com.telrelix.payshop;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.telrelix.Tools.NetworkManager;
import com.telrelix.Tools.PaymentCfgData;
import com.telrelix.Tools.PaymentConfig;
import com.telrelix.Tools.R;
import com.telrelix.Tools.Resource;
import com.telrelix.paytype.vivolib.VivoActivity;
import com.telrelix.paytype.vivolib.VivoHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class VivoShop extends PayShop{
	private String Tag = "VivoShop";
	private Handler mHandler;
	private String url = "http://payments.example/vivo/getVivoOrderNum.php";	

	public VivoShop()
	{
    	Resource drawableResource = R.getResource("drawable");
    	Resource stringResource = R.getResource("string");
    	shopIcon = R.getResourceValue(drawableResource, "payment_uucun");
    	shopNameId = R.getResourceValue(stringResource, "uucun_name");
	}
	
	@Override
	public boolean enterShop(Context context) {
		Log.d(Tag,"vivo enterShop");
		return true;
	}
	
	@Override
	public boolean pay(final Context context, final int goodsId,String cardId,
			String password, Handler handler, int hanlerMsgID,int hanlerFailMsgID) {
		Log.d(Tag,"vivo pay");
		try {
			// If this check fails, callBack runs, but it reaches a handler only if an earlier call
			// stored one in mHandler.
			if (context != null&&goodsId >= 0 && handler != null) {
				mHandler = handler;
				VivoHelper.setmHandler(handler);
				final Goods goods = goodsList.get(goodsId);
				PaymentCfgData cfgData = PaymentConfig.getInstance().getPaymentCfgData();
				final String VivoAppID = cfgData.getReserve1();
				Log.i(Tag, "VIVOAppID : " + VivoAppID);
				
				// The amount, title and description all come from UserData's channelParam, so
				// initBuyerData must run first. For example, channelParam[1] "6" is sent as
				// "6.00".
				new Thread(new Runnable(){
					@Override
					public void run() {
			            String response = null;
						try {
							try {
								NetworkManager netPoster = new NetworkManager(context);
								netPoster.resetNetPost();
								netPoster.addUrlNameValuePair("orderId", UserData.getInstant().getOrderId());  
								netPoster.addUrlNameValuePair("orderAmount", UserData.getInstant().getChannelParam()[1]+".00");
								
								// goods is read only for logging; the amount sent is
								// channelParam[1], not goods.getMoney().
								Log.e(Tag, "money : " + goods.getMoney());
								netPoster.addUrlNameValuePair("orderTitle", UserData.getInstant().getChannelParam()[2]);
								netPoster.addUrlNameValuePair("orderDesc", UserData.getInstant().getChannelParam()[2]);
								netPoster.addUrlNameValuePair("myAppId", VivoAppID);
								
								Log.e(Tag, "vivo orderId:"+UserData.getInstant().getOrderId() );
								Log.e(Tag, "vivo orderAmount:"+Float.toString(goods.getMoney()));
								Log.e(Tag, "vivo myAppId:"+VivoAppID);
								if (url != null) {
									Log.i(Tag, "向服务器发送请求");
									response = netPoster.SendAndWaitResponse(url);
								} else {
									Log.e(Tag, "url为空");
								}
							} catch (Exception e) {
								e.printStackTrace();
							} 
							Log.e(Tag, "vivo response = "+response);
							if(response!=null)
							{
								// The response must be JSON holding vivoOrder and vivoSignature. A
								// missing key throws JSONException, which is caught below and
								// reported through callBack.
								JSONObject respJSON = new JSONObject(response);
								String vivoOrder = respJSON.getString("vivoOrder");
								String vivoSignature = respJSON.getString("vivoSignature");
								Intent intent = new Intent(context, VivoActivity.class);
								intent.putExtra("vivo_order",vivoOrder);  
								intent.putExtra("vivo_signature", vivoSignature);
								// The activity gets the same "N.00" yuan string that was sent to
								// the server, and channelParam[2] serves as both the name and the
								// description.
								intent.putExtra("vivo_money", UserData.getInstant().getChannelParam()[1]+".00");//单位是元
								intent.putExtra("vivo_Name",UserData.getInstant().getChannelParam()[2]);
								intent.putExtra("vivo_Namedesc",UserData.getInstant().getChannelParam()[2]);
								context.startActivity(intent);
							} else {
								callBack("订单信息错误，请稍后再试", 1);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							callBack("订单信息错误，请稍后再试", 1);
						}
					}
				}).start();
				
			}else {callBack("订单信息错误，请稍后再试", 1);}
			
		} catch (Exception e) {
			e.printStackTrace();
			callBack("订单信息错误，请稍后再试", 1);
		}
		return false;
	}
	
	/**
	 * Posts a Message with arg1 = result and obj = msg to the stored handler. It does nothing
	 * while no handler is stored or when msg is null.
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
}
