/*
 * Runs a payment without its own screens. A caller gets the singleton with the current activity,
 * then calls startCharge or startCharge1. Either one shows a non-cancelable progress dialog and
 * posts buyer parameters to a server on a background thread. A usable reply is stored through
 * UserData.initBuyerData, and the payment config is loaded from the assets file. The thread then
 * sends a result code to mHandler, which closes the dialog and either shows an error toast or goes
 * on: start() pays through the single configured shop, and start1() pays through CMGEntry using
 * values from setPayString.
 */
package com.telrelix.paymentnoui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.telrelix.Tools.NetworkManager;
import com.telrelix.Tools.PaymentConfig;
import com.telrelix.payshop.Goods;
import com.telrelix.payshop.PayShop;
import com.telrelix.payshop.ShopManager;
import com.telrelix.payshop.UserData;
import com.telrelix.paytype.cmgpaylib.CMGEntry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONObject;

public class PaymentNoUI
{
	private Activity mActivity;
	private ProgressDialog mDialog;
	/**
	 * Result codes sent from the worker threads to mHandler.
	 */
	public static final int MSG_RET_INITDATE_OK = 1;
	public static final int MSG_RET_NETERROR = 2;
	public static final int MSG_RET_DATAERROR = 3;
	public static final int MSG_RET_PAY = 4;
	private static final String CFG_FILE_NAME = "joy_net_payment.chg";
	private static final String TAG = "PaymentNoUI";

	/**
	 * getInstance replaces mActivity on every call, so dialogs, toasts and network calls use the
	 * most recently passed activity.
	 */
	private static PaymentNoUI mInstance = null;
	
	/**
	 * These statics are shared across calls; setPayString fills goodsname, cpname, gamename, total
	 * and money, and start1 fills goodChargePt and number.
	 */
	private static String goodsname = null;
	private static String cpname = null;
	private static String gamename = null;
	private static String total = null;
	private static float money;
	private static String goodChargePt = null;
	private static String number = null;
	
	protected static int goodsId;
	
	/**
	 * One fixed segment per price tier, indexed by the 0 to 5 result of getgoodid.
	 */
	public static String[] sendmes = { "0000603930011001000000000000000000",
		"0000603930021001000000000000000000",
		"0000603930031001000000000000000000",
		"0000603930041001000000000000000000",
		"0000603930051001000000000000000000",
		"0000603930061001000000000000000000" };
	
	private PaymentNoUI()
	{
		
	}

	public static PaymentNoUI getInstance(Activity act)
	{
		if (mInstance == null)
		{
			mInstance = new PaymentNoUI();
		}
		mInstance.mActivity = act;
		return mInstance;
	}

	/**
	 * The no-argument Handler binds to the looper of the thread that first builds the singleton.
	 * That thread needs a looper, and the worker threads' messages run on it.
	 */
	private Handler mHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			// Every result closes the dialog first, whether it leads to payment or to an error
			// toast.
			closeProgress();
			switch (msg.what)
			{
			case MSG_RET_INITDATE_OK:
				// 初始化数据，并开始支付
				try {
					Log.i(TAG, "data init ok, start pay");
					// Exceptions from ShopManager or start() are caught here and shown as an
					// initialisation error toast.
					ShopManager.getInstant();
					start();
				} catch (Exception e) {
					Toast.makeText(mActivity, "初始化错误，请稍后再试", Toast.LENGTH_LONG).show();
					e.printStackTrace();
				}
				break;
			case MSG_RET_NETERROR:
				// 获取渠道数据时网络错误
				Toast.makeText(mActivity, "网络错误，请稍后再试", Toast.LENGTH_LONG).show();
				break;
			case MSG_RET_DATAERROR:
				// 获取数据有误
				Log.e(TAG, "读取配置数据有误！");
				Toast.makeText(mActivity, "数据错误，请稍后再试", Toast.LENGTH_LONG).show();
				break;
			case MSG_RET_PAY:
				Log.i(TAG, "data init ok, start pay");
				start1();
				break;
			}
		}

	};
	
	protected String reserve1;
	protected String reserve2;
	protected String reserve3;
	protected String reserve4;
	
	protected ArrayList<Goods> goodsList = new ArrayList<Goods>();
	
	/**
	 * 开始计费流程<br>
	 * 
	 * @param appid
	 * @param instid
	 * @param uid
	 * @param reserve
	 */
	public void startCharge(final String appid, final String instid,
			final String uid, final String reserve, final String url, final String message)
	{	
		// A second call overwrites mDialog, so closeProgress dismisses only the newest dialog.
		mDialog = new ProgressDialog(mActivity);
		mDialog.setCancelable(false);
		mDialog.setMessage("请稍后");
		mDialog.show();
		
		new Thread()
		{

			@Override
			public void run()
			{
				// Starts as the network error code, so an exception thrown before a reply is
				// parsed is reported as a network error.
				int result = MSG_RET_NETERROR;
				try
				{
					if(null != url){
						
						NetworkManager netPoster = new NetworkManager(mActivity);
						netPoster.resetNetPost();
						netPoster.addUrlNameValuePair("appId", appid);
						netPoster.addUrlNameValuePair("instantid", instid);
						netPoster.addUrlNameValuePair("userid", uid);
						netPoster.addUrlNameValuePair("reserve", reserve);
						// reserve must be comma-separated with at least three parts. For example,
						// "p1,6,Gold" gives player_id p1, deal_price and total_fee 6, and subject
						// Gold. With fewer parts the index throws, and the outer catch reports a
						// network error.
						String[] paramList = reserve.split(",");
						netPoster.addUrlNameValuePair("player_id", paramList[0]);
						netPoster.addUrlNameValuePair("deal_price", paramList[1]);
						netPoster.addUrlNameValuePair("deliver_type", "1");
						netPoster.addUrlNameValuePair("subject", paramList[2]);
						netPoster.addUrlNameValuePair("total_fee", paramList[1]);
						netPoster.addUrlNameValuePair("keyType", "sgwsol");
						Log.i("PaymentNoUI", "向"+url+"发送请求:appId="+appid+",instantid="+instid+",uid="+uid+",reserve="+reserve);
						String response = netPoster.SendAndWaitResponse(url);
						if(null != response)
						{
							Log.i("PaymentNoUI", "response="+response);
							// org.json's getString and getInt throw when a key is missing, so a
							// reply without gold_name, gold_rate or orderId goes to the outer
							// catch as a network error. A gold_rate of 0 gives a data error
							// instead.
							JSONObject jsonObj = new JSONObject(response);
							String goldName = jsonObj.getString("gold_name");
							int goldRate = jsonObj.getInt("gold_rate");
							String orderId = jsonObj.getString("orderId");
							Log.i("PaymentNoUI", "goldName:"+goldName+";goldRate:"+goldRate+";orderId:"+orderId);
							
							// 可选的平台订单信息，缺失时为空串
							String orderInfo = "";
							// All three fields are needed together; if any one is missing, the
							// others are dropped as well and orderInfo stays empty.
							try{
								String out_order_no = jsonObj.getString("out_order_no");
								String api_key = jsonObj.getString("api_key");
								String submit_time = jsonObj.getString("submit_time");
								
								JSONObject channelJson = new JSONObject();
								channelJson.put("out_order_no", out_order_no);
								channelJson.put("api_key", api_key);
								channelJson.put("submit_time", submit_time);
								orderInfo = channelJson.toString();
								Log.i(TAG, "out_order_no="+out_order_no);
							}catch (Exception e)
							{
								
							}
							
							if(goldName != null && goldRate != 0 && orderId != null)
							{
								try{
									// Buyer data is stored before the config is loaded; an
									// exception from either step turns the result into a data
									// error.
									UserData.initBuyerData(uid, appid, instid, reserve, orderInfo, goldName, goldRate, 0f, orderId);
									
									PaymentConfig.getInstance().initData(CFG_FILE_NAME, mActivity);
									result = MSG_RET_INITDATE_OK;
								}catch (Exception e)
								{
									e.printStackTrace();
									result = MSG_RET_DATAERROR;
								}
							}
							else
							{
								result = MSG_RET_DATAERROR;
							}
						}
						else 
						{
							Log.e(TAG, "url为空");
							result = MSG_RET_DATAERROR;
						}
						
						// With a non-null url, the handler gets exactly one message, either here
						// or from the outer catch.
						Message msg = new Message();
						msg.what = result;
						mHandler.sendMessage(msg);
					}

				} catch (Exception e)
				{
					e.printStackTrace();
					Message msg = new Message();
					msg.what = result;
					mHandler.sendMessage(msg);
				}
			}

		}.start();

	}
	
	/**
	 * Follows startCharge's flow, but sends itemid instead of splitting reserve, stores an empty
	 * order info, and reports success as MSG_RET_PAY so that mHandler runs start1.
	 */
	public void startCharge1(final String appid, final String instid,
			final String uid, final String reserve, final String url, final String message, final String itemid)
	{	
		mDialog = new ProgressDialog(mActivity);
		mDialog.setCancelable(false);
		mDialog.setMessage("请稍后");
		mDialog.show();
		
		new Thread()
		{

			@Override
			public void run()
			{
				int result = MSG_RET_NETERROR;
				if(null == url){
					Log.e(TAG, "url为空");
				}
				
				try
				{
					if(null != url){
						NetworkManager netPoster = new NetworkManager(mActivity);
						netPoster.resetNetPost();
						netPoster.addUrlNameValuePair("appId", appid);
						netPoster.addUrlNameValuePair("instantid", instid);
						netPoster.addUrlNameValuePair("userid", uid);
						netPoster.addUrlNameValuePair("reserve", reserve);
						netPoster.addUrlNameValuePair("itemid", itemid);
						Log.i("PaymentNoUI", "向服务器发送请求");
						String response = netPoster.SendAndWaitResponse(url);
						if(null != response)
						{
							
						System.out.println(response);
						JSONObject jsonObj = new JSONObject(response);
						String goldName = jsonObj.getString("gold_name");
						int goldRate = jsonObj.getInt("gold_rate");
						String orderId = jsonObj.getString("orderId");
						Log.i("PaymentNoUI", "goldName:"+goldName+";goldRate:"+goldRate+";orderId:"+orderId);
						
						if(goldName != null && goldRate != 0 && orderId != null)
						{
							try{
								UserData.initBuyerData(uid, appid, instid, reserve, "", goldName, goldRate, 0f, orderId);
								
								PaymentConfig.getInstance().initData(CFG_FILE_NAME, mActivity);
								result = MSG_RET_PAY;
							}catch (Exception e)
							{
								e.printStackTrace();
								result = MSG_RET_DATAERROR;
							}
						}
						else
						{
							result = MSG_RET_DATAERROR;
						}
						}
						else 
						{
							Log.e(TAG, "url为空");
							result = MSG_RET_DATAERROR;
						}
						
						Message msg = new Message();
						msg.what = result;
						mHandler.sendMessage(msg);
					}

				} catch (Exception e)
				{
					e.printStackTrace();
					Message msg = new Message();
					msg.what = result;
					mHandler.sendMessage(msg);
				}
			}

		}.start();

	}	
	/**
	 * 关闭进度框
	 */
	private void closeProgress()
	{
		if (mDialog != null)
		{
			mDialog.dismiss();
		}
	}

	/**
	 * Given to shops and CMGEntry as their callback. It toasts msg.obj's text unless the text is
	 * empty or arg1 is 2.
	 */
	private Handler payHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			if (null != msg.obj && msg.arg1 != 2)
			{
				String strMsg = msg.obj.toString();

				if (!"".equals(strMsg))
				{
					Toast.makeText(mActivity, strMsg, Toast.LENGTH_LONG).show();
				}
			}
		}
	};

	/**
	 * 只有一种支付方式时直接进入该方式支付
	 */
	private void start()
	{
		// Pays only when exactly one shop is configured. With zero or several shops, it logs and
		// toasts a data error. When the single shop's enterShop returns false, the method returns
		// with no toast.
		if (ShopManager.getInstant().getShopMap().size() == 1)
		{
			Set<Integer> keys = ShopManager.getInstant().getShopMap().keySet();
			Iterator<Integer> it = keys.iterator();
			while (it.hasNext())
			{
				Integer key = it.next();
				PayShop shop = ShopManager.getInstant().getShopMap().get(key);
				if (shop.enterShop(mActivity))
				{
					
					shop.pay(mActivity, 0, "", "", payHandler, 0, 0);
				}				
			}
			return;
		}
		else
		{
			Log.e(TAG, "超过1种支付方式，模式错误");
		}
		Toast.makeText(mActivity, "数据错误，请稍后再试", Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Must run before a startCharge1 result arrives, because start1 reads these statics; money
	 * chooses the price tier.
	 */
	public static void setPayString(String goodsName, String cpName, String gameName, String Itemnum,float Money)
     {
            goodsname = goodsName;
            cpname = cpName;
            gamename = gameName;
            total = Itemnum;
            money = Money;
     }

	/**
	 * Maps an exact price to a tier: 1, 2, 5, 10, 20 and 30 give 0 to 5, so 10.0f gives 3. Any
	 * other price leaves goodsId at its previous value, which starts at 0.
	 */
	public static int getgoodid(Float price)
     {
            if (price.floatValue() == 1.0f) {
                   goodsId = 0;
            } else if (price.floatValue() == 2.0f) {
                   goodsId = 1;
            } else if (price.floatValue() == 5.0f) {
                   goodsId = 2;
            } else if (price.floatValue() == 10.0f) {
                   goodsId = 3;
            } else if (price.floatValue() == 20.0f) {
                   goodsId = 4;
            } else if (price.floatValue() == 30.0f) {
                   goodsId = 5;
            }
            return goodsId;
     }
	
	private void start1()
	{
            			goodsId = getgoodid(money);
                   		// The charge string is the fixed prefix, then the tier's sendmes segment,
                   		// then the order id left-padded to 16 characters.
                   		goodChargePt = "12710245624510060394" + sendmes[goodsId]+ parseOrderId(UserData.getInstant().getOrderId());
                   		number = "+86106588992";
                   		Log.e(TAG,"" + goodChargePt);
                   		Log.e(TAG,"" + number);
                        Log.e(TAG, "order==>" + parseOrderId(UserData.getInstant().getOrderId()));
                        
                        // CMGEntry receives the unpadded order id, while goodChargePt carries the
                        // padded one.
                        CMGEntry pay = new CMGEntry(mActivity, goodsname, cpname, gamename, payHandler, UserData.getInstant().getOrderId(), goodsId);
                        pay.startCharge1(total, money, goodChargePt, number);
            return;
	}

	/** 
    * 订单号不足16位时左侧补0
    * @param orderId 
    * @return 
    */
    private String parseOrderId(String orderId)
    {
    	// "12345" has 5 characters, so 11 zeros are prepended, giving "0000000000012345"; ids of
    	// 16 or more characters come back unchanged, never shortened.
    	if(orderId.length()<16){
    		int addCount=16-orderId.length();
    		for(int i=0;i<addCount;i++){
    			orderId="0"+orderId;
    		}
    		return orderId;
    	}else{
    		return orderId;
    	}
    }
}
