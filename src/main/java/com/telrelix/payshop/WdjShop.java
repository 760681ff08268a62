/*
 * Opens the Wandoujia payment screen. pay converts the current order amount from yuan to fen and
 * starts WdjActivity with that amount and the UserData order ID, returning false without waiting.
 * It keeps the caller's handler and context. chargeHandlder acts only on a message whose obj
 * equals "success".
 */
package com.telrelix.payshop;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.telrelix.Tools.R;
import com.telrelix.Tools.Resource;
import com.telrelix.paytype.wdjlib.WdjActivity;
import com.wandoujia.sdk.plugin.paydef.WandouOrder;

public class WdjShop extends PayShop{
	private Handler mHandler;
	private Context mContext;
	private static final String TAG = "WdjShop";
	public WdjShop() {
		super();
    	Resource drawableResource = R.getResource("drawable");
    	Resource stringResource = R.getResource("string");
    	shopIcon = R.getResourceValue(drawableResource, "payment_wdj");
    	shopNameId = R.getResourceValue(stringResource, "wdj_name");
	}

	@Override
	public boolean enterShop(Context context) {
		return true;
	}
	
	private Handler chargeHandlder = new Handler()
    {

		@Override
        public void handleMessage(Message msg)
        {
            if ( msg.obj.equals("success"))
            {
            	Log.i("chargeHandlder", "即将进入豌豆荚游戏充值界面");
            	wdjpay();
            }
        }
    };
    
	private void wdjpay(){
	}

	@Override
	public boolean pay(Context context, int goodsId, String cardId,
			String password, Handler handler, int hanlerMsgID,
			int HanlerFailMsgID) {
		// reserve1 is parsed before any check and outside the try block, so a null or non-numeric
		// value throws out of pay.
		long appkey = Long.valueOf(reserve1);
		String sign = reserve2;
		
		mHandler = handler;
		mContext = context;
		if(context!=null&&handler!=null&&goodsId>=0)
		{
	    	try {
				Intent intent = new Intent(context,WdjActivity.class);
				// Example: channelParam[1] "6" gives 6.0 × 100 = 600 fen. The cast to long drops
				// any fraction.
				float fMoney = Float.parseFloat(UserData.getInstant().getChannelParam()[1]);
				long moneyInFen =(long)(fMoney*100); 
				intent.putExtra("wdj_money", moneyInFen);
				intent.putExtra("wdj_ordid", UserData.getInstant().getOrderId());
		    	Log.i(TAG,"wandoujia moneyInFen:" + moneyInFen);
		    	context.startActivity(intent);
	    	} catch (Exception e) {
	            e.printStackTrace();
	        }
		}
	    return false;	
	}
	private void wdjorder(int goodsId){
		float fMoney = Float.parseFloat(UserData.getInstant().getChannelParam()[1]);
		long moneyInFen =(long)(fMoney*100); 
		// The order is built from reserve4, the title in channelParam[2] and the amount in fen. It
		// is then tagged with the UserData order ID as its out-trade number.
		WandouOrder order = new WandouOrder(reserve4,UserData.getInstant().getChannelParam()[2],moneyInFen);
		Log.i(TAG,"reserve4 : "+reserve4 + " Param2 :"+UserData.getInstant().getChannelParam()[2] +  " moneyInFen : "+moneyInFen);
		order.setOut_trade_no(UserData.getInstant().getOrderId());
		Log.i(TAG,"orderID : " +UserData.getInstant().getOrderId());
	}
	private void callBack(String msg, int result) {
		if (mHandler != null&&msg!=null) {
			Message message = new Message();
			message.arg1 = result;
			message.obj = msg;
			message.setTarget(mHandler);
			message.sendToTarget();
		}
	}

}
