/*
 * Pay-shop entry whose pay validates its arguments and keeps the context and handler, reporting
 * through callBack, which posts a Message with arg1 as result and obj as text.
 */
package com.telrelix.payshop;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.telrelix.Tools.R;
import com.telrelix.Tools.Resource;
import com.nearme.gamecenter.open.api.ApiCallback;

public class OPPOShop extends PayShop{
	
	private static final String TAG = "OPPOShop";
	
	private Context mContext;

	private Handler mHandler;
	
	/**
	 * SDK callback that sends result 1 for both success and failure, so the handler can tell them
	 * apart only by the text in obj.
	 */
	private ApiCallback kebiPayment = new ApiCallback(){       	    
	    @Override
		public void onSuccess(String resultMsg,int resultCode) {
	    	callBack("支付成功",1);
		}
		@Override
		public void onFailure(String resultMsg,int resultCode){
			callBack("支付失败",1);
		}
	};
	
	public OPPOShop(){
		Resource drawableRes = R.getResource("drawable");
		Resource stringRes = R.getResource("string");
		shopIcon = R.getResourceValue(drawableRes,"payment_oppo");
		shopNameId = R.getResourceValue(stringRes,"oppo_name");
	}

	@Override
	public boolean enterShop(Context ac) {
		return true;
	}

	@Override
	public boolean pay(Context context, int goodsID, String userName, String usercode,
			Handler hanlder, int hanlerMsgID, int HanlerFailMsgID) {
		try {
			if (context != null && goodsID >= 0 && hanlder!=null) {
				mContext = context;
				mHandler = hanlder;
				Goods goods = goodsList.get(goodsID);			
			}else{
				// Invalid arguments or an exception post an empty text with result 1; callBack
				// rejects only null, so the empty string is still delivered if a handler was
				// stored earlier.
				callBack("", 1);
			}
		} catch (Exception e) {
			e.printStackTrace();
			callBack("", 1);
		}
		return false;
	}
	
	private void callBack(String msg,int result){
		if (mHandler != null&&msg!=null) {
			Message msgResult = new Message();
			msgResult.arg1 = result;
			msgResult.obj = msg;
			msgResult.setTarget(mHandler);
			msgResult.sendToTarget();
		}
	}
}
