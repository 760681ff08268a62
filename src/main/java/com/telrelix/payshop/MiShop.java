/*
 * Sends a purchase to the MiCommplatform online payment SDK and reports the outcome to the game
 * through a Handler. pay builds the buy info from the UserData singleton plus a Bundle of role
 * details, and the SDK listener's result codes become texts posted by callBack. The posted Message
 * has arg1 0 for cancel, 1 after an SDK success or failure, and 2 when the order could not be
 * built. pay itself always returns false.
 */
package com.telrelix.payshop;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.telrelix.Tools.R;
import com.telrelix.Tools.Resource;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnCardPayProcessListener;
import com.xiaomi.gamecenter.sdk.OnPayProcessListener;
import com.xiaomi.gamecenter.sdk.entry.CardBuyInfo;
import com.xiaomi.gamecenter.sdk.entry.CardType;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfoOnline;

public class MiShop extends PayShop{
	
	private static String TAG="MISHOP";

	/**
	 * Created anew in each pay call, before the argument check; callBack shows it only for result
	 * 1 and dismisses it from the delay thread.
	 */
	private ProgressDialog dialog;
	
	/**
	 * Stored by pay only after the argument check passes; until then callBack drops every message,
	 * and a later failed check reuses the handler of an earlier call.
	 */
	private Handler mHandler;
	
	public MiShop(){		
		Resource drawableRes = R.getResource("drawable");
		Resource stringRes = R.getResource("string");
		shopIcon = R.getResourceValue(drawableRes,"payment_mi");
		shopNameId = R.getResourceValue(stringRes,"mi_name");
	}

	@Override
	public boolean enterShop(Context ac) {
		return true;
	}
	

	@Override
	public boolean pay(Context context, int goodsID, String userName, String userCode, Handler hanlder, int hanlerMsgID, int HanlerFailMsgID) {
		try {
			dialog = new ProgressDialog(context);
			dialog.setMessage("请稍后");
			dialog.setCancelable(false);
			if (context != null && hanlder != null && goodsID >= 0) {				
				mHandler = hanlder;				
				Goods goods = goodsList.get(goodsID);									
				MiBuyInfoOnline miBuyInfo = new MiBuyInfoOnline();
				miBuyInfo.setCpOrderId(UserData.getInstant().getOrderId());//订单编号 
				miBuyInfo.setCpUserInfo(UserData.getInstant().getUid()); // 额外参数
				// The second channel parameter is parsed as the coin amount; a non-numeric value
				// or an array shorter than two throws, and the catch below reports result 2.
				miBuyInfo.setMiBi(Integer.parseInt(UserData.getInstant().getChannelParam()[1]));//米币数量
				String[] gameData=UserData.getInstant().getGameData();
				Bundle mBundle = new Bundle();
				// Present game data is read by position: 0 balance, 1 vip, 2 level, 3 role name, 4
				// role id, 5 server name.
				if(gameData!=null&&gameData.length>=1){
					mBundle.putString("balance", gameData[0]); // 游戏中剩余货币数量
					mBundle.putString("vip", gameData[1]); // 用户vip等级
					mBundle.putString("lv",gameData[2]); // 用户游戏等级
					mBundle.putString("roleName",gameData[3]);// 用户游戏角色名称
					mBundle.putString("roleId",gameData[4]); // 用户游戏角色id
					mBundle.putString("serverName",gameData[5]);// 服务器名称
					mBundle.putString("partyName", " "); // 帮派、公会
					Log.i(TAG, "money: "+gameData[0]+" VIP: "+gameData[1]+" LV: "+gameData[2]+" ROLENAME: "+gameData[3]+" SERNAME: "+gameData[5]);
				}else{
					mBundle.putString("balance", "0"); // 游戏中剩余货币数量
					mBundle.putString("vip", "0"); // 用户vip等级
					mBundle.putString("lv","0"); // 用户游戏等级
					mBundle.putString("roleId","0"); // 用户游戏角色id
					mBundle.putString("roleName","错误");// 用户游戏角色名称
					mBundle.putString("partyName", "错误"); // 帮派、公会
					mBundle.putString("serverName","错误");// 服务器名称
				}
				// Overwrites roleId from either branch, so the SDK always receives the uid as role
				// id.
				mBundle.putString("roleId",UserData.getInstant().getUid()); // 用户游戏角色id
				Log.i(TAG, "ROLEID: "+UserData.getInstant().getUid());
				String[] channelParam=UserData.getInstant().getChannelParam();
				if(channelParam.length>=4){
					// A fourth channel parameter, when present, replaces the party name; otherwise
					// the blank or placeholder value stays.
					mBundle.putString("partyName", channelParam[3]); // 帮派、公会
					Log.i(TAG, " PARTY_NAME: "+channelParam[3]);
				}
				// The context is cast to Activity; any other Context throws ClassCastException,
				// which the catch reports as result 2.
				MiCommplatform.getInstance().miUniPayOnline((Activity) context, miBuyInfo, mBundle,
						new OnPayProcessListener() {
							@Override
							public void finishPayProcess(int code) {
								// Code 0 reports success, -12 and -18004 report cancel with result
								// 0, and -18003 reports failure; any other code posts no message.
								if (code == 0) {
									callBack("支付成功，请稍后返回游戏查询充值结果",1);
								} else if (code == -12 ||code == -18004) {
									callBack("取消支付",0);
								} else if (code == -18003) {
									callBack("支付失败",1);
								}
							}
						});
			}else {
				callBack("获取订单信息失败，请稍后再试",2);
			}
		} catch (Exception e) {
			e.printStackTrace();
			callBack("获取订单信息失败，请稍后再试",2);
		}
		return false;
	}

	// result 1 shows the progress dialog and delivers the message after a short delay
	private void callBack(final String msg,final int result) {
		if (mHandler != null&&msg!=null) {
			if(result==1){
				// Gives the current thread a message queue so the dialog can be shown from the
				// listener's thread; Looper.loop below then keeps that thread running its queue
				// while the worker thread waits.
				Looper.prepare();
				dialog.show();
				new Thread(){
					public void run() {
						try {
							// Holds the dialog for 1.5 seconds before the result is posted; an
							// interrupt only cuts the wait short.
							Thread.sleep(1500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						dialog.dismiss();
						Message msgResult = new Message();
						msgResult.arg1 = result;
						msgResult.obj = msg;
						msgResult.setTarget(mHandler);
						msgResult.sendToTarget();
					}
				}.start();
				Looper.loop();
			}else{
				Message msgResult = new Message();
				msgResult.arg1 = result;
				msgResult.obj = msg;
				msgResult.setTarget(mHandler);
				msgResult.sendToTarget();
			}
		}
	}

	/**
	 * Fills a MiBuyInfoOnline from the order ID, uid and goods price; the int cast drops
	 * fractions, so 6.9 becomes 6 coins.
	 */
	private void payByAliPay(Context context,Goods goods) {		
		MiBuyInfoOnline miBuyInfoOnline = new MiBuyInfoOnline();
		miBuyInfoOnline.setCpOrderId(UserData.getInstant().getOrderId());
		miBuyInfoOnline.setCpUserInfo(UserData.getInstant().getUid());
		miBuyInfoOnline.setMiBi((int)goods.getMoney());
	}


	private void payByCard(Context context, Goods goods,String userName,String userCode) {
		CardType cardType = CardType.valueOf(this.reserve2);
		CardBuyInfo cardBuyInfo = new CardBuyInfo(userName, userCode, UserData
				.getInstant().getOrderId(), UserData.getInstant().getUid(),
				cardType, (int) goods.getMoney());
		MiCommplatform.getInstance().miCardPay((Activity) context, cardBuyInfo,
				new OnCardPayProcessListener() {
					@Override
					public void finishCardPayProcess(int code) {
						// Only code 0 yields result 1 with the delayed dialog; each listed error
						// code and any unknown code yield result 0 with a matching text.
						switch (code) {
						case -20006:
							callBack("充值失败，创建充值订单错误",0);
							break;
						case -20005:
							callBack("充值失败，金额错误",0);
							break;
						case -20004:
							callBack("充值失败，卡号或密码错误",0);
							break;
						case -20003:
							callBack("充值失败",0);
							break;
						case -20002:
							callBack("充值失败，卡密未填写",0);
							break;
						case -20001:
							callBack("充值失败，未填写卡号",0);
							break;
						case -20000:
							callBack("充值失败",0);
							break;
						case -18003:
							callBack("充值失败",0);
							break;
						case 0:
							callBack("支付成功，请稍后进入游戏查询充值结果",1);
							break;
						default:
							callBack("充值失败",0);
						}

					}
				});
	}
}
