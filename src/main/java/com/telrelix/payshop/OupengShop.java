/*
 * Starts a payment through the mpay SDK: pay looks up the goods and calls startPay, which signs
 * the request parameters with an app key and hands them to SDKApi. The result callback checks the
 * returned signature with the same key before reporting success. Every outcome, including invalid
 * arguments, reaches the game through callBack as a Message with arg1 1 and the text in obj.
 */
package com.telrelix.payshop;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.telrelix.Tools.R;
import com.telrelix.Tools.Resource;
import com.oupeng.mpay.ifmgr.IPayResultCallback;
import com.oupeng.mpay.ifmgr.SDKApi;
import com.oupeng.mpay.tools.PayRequest;

public class OupengShop extends PayShop{
	
	private static final String TAG = "OPPOShop";
	
	private Context mContext;

	private Handler mHandler;
	
	public OupengShop(){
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
				// Goods reserve1 is the ware id and must be numeric; the price goes in cents, so
				// money 6.5 gives 650; shop reserve1 is the notify address, goods reserve2 the app
				// id and shop reserve2 the signing key.
				startPay(Integer.parseInt(goods.getReserve1()),(int)(goods.getMoney()*100), reserve1, goods.getReserve2(),
						UserData.getInstant().getOrderId(), reserve2);
			}else{
				callBack("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u03e2\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u053a\ufffd\ufffd\ufffd\ufffd\ufffd", 1);
			}
		} catch (Exception e) {
			e.printStackTrace();
			callBack("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u03e2\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u053a\ufffd\ufffd\ufffd\ufffd\ufffd", 1);
		}
		return false;
	}
	

	/**
	 * Depends on mContext already being set by pay, since it is cast to Activity for the SDK call.
	 */
	public void startPay(int waresid,int price,String notifyurl,String appid,String exorderno,final String appkey){
		PayRequest req = new PayRequest();
		req.addParam("notifyurl",notifyurl);// 接受支付结果的通知地址
		req.addParam("appid",appid);// appID
		req.addParam("waresid",waresid);// 商品编号
		req.addParam("quantity",1); // 购买数量
		req.addParam("exorderno",exorderno);// 商户订单号
		req.addParam("price",price);// 现金交易金额，单位为分
		req.addParam("cpprivateinfo","123456");// cp私有信息
		String paramStr = req.genSignedUrlParamString(appkey);
		SDKApi.startPay((Activity)mContext, paramStr, new IPayResultCallback() {
			@Override
			public void onPayResult(int resultCode, String signValue, String resultInfo) {
				// 处理支付结果
				if (1001 == resultCode) {
					Log.e("xx","signValue = "+signValue);
					if(signValue==null){
						Log.e("xx","signValue is null ");
						Log.e("fang","\u00fb\ufffd\ufffd\u01e9\ufffd\ufffd\u05b5");
					}
					// A 1001 result counts as success only when the signature verifies against the
					// same key used to sign the request; otherwise it is reported as failure.
					boolean flag = PayRequest.isLegalSign(signValue,appkey);
					if (flag) {
						Log.e("payexample", "islegalsign: true");
						// 支付成功
						callBack("支付成功", 1);
					} else {
						// 支付结果签名错误，按支付失败处理
						Log.e("fang", "pay suc no sign");
						callBack("支付失败", 1);
					}
				} else if(1003 == resultCode){
					// 支付取消
					Log.e("fang", "return cancel");
					callBack("取消支付", 1);
				}else {
					// 其他支付结果为失败
					Log.e("fang", "return Error");
					callBack("支付失败", 1);
				}
			}
		});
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
