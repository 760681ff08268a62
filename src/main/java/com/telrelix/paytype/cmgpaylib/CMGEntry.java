/*
 * Drives one purchase through the GameInterface billing library. The full constructor stores the
 * context, names, handler, order ID and goods index. startCharge maps the index to a billing code,
 * calls doBilling and shows the result as a toast. startCharge1 instead shows a confirmation
 * dialog whose buttons go to separate listener objects. getMessage1 builds that dialog's text and
 * keeps the per-item names and counts in static fields.
 */
package com.telrelix.paytype.cmgpaylib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import cn.cmgame.billing.api.GameInterface;

public class CMGEntry{
	public static String tip = "";
	public static String goodnameinfo[]; //存储道具信息数组
	public static String totalinfo[];
	private Handler mHandler;
	private Context context;
	private String goodsName;
	private String cpName;
	private String gameName;
	private String ordId;
	int goodsId;
	public CMGEntry() {
		super();
	}

	public CMGEntry(Context context, String goodsName, String cpName,
			String gameName, Handler handler, String ordid,int goodId) {
		super();
		this.context = context;
		this.goodsName = goodsName;
		this.cpName = cpName;
		this.gameName = gameName;
		mHandler = handler;
		ordId = ordid;
		this.goodsId = goodId;

	}

public void startCharge(String total, float money, String goodID, String number) {
	
		
     	// Result codes 1 and 2 close the host screen, so context must be an Activity. Any other
     	// code counts as a cancel and leaves the screen open. Every outcome shows a short toast.
     	GameInterface.IPayCallback payCallback = new GameInterface.IPayCallback() {

     		@Override
     		public void onResult(int resultCode, String billingIndex, Object obj) {
     			String result = "";
     			switch (resultCode) {
     			case 1:
     				result = "购买成功！";
     				((Activity) context).finish();
     				break;
     			case 2:
     				result = "购买失败！";
     				((Activity) context).finish();
     				break;
     			default:
     				result = "购买取消！";
     				break;
     			}
     			Toast.makeText(context, result, Toast.LENGTH_SHORT).show();
     		}

     	};
     	String goodIdStr = "";
     	// Goods indices 0–5 map to codes "001"–"006". Any other index leaves the code empty, and
     	// the empty code is still passed to doBilling.
     	switch (goodsId) {
        case 0:
        	goodIdStr = "001";
            break;
        case 1:
        	goodIdStr = "002";
            break;
        case 2:
        	goodIdStr = "003";
        	break;
        case 3:
        	goodIdStr = "004";
        	break;
        case 4:
        	goodIdStr = "005";
        	break;
        case 5:
        	goodIdStr = "006";
        	break;

}
     	
		GameInterface.doBilling(context, true, true,goodIdStr, ordId, payCallback);
		Log.e("startCharge", "ordId:"+ordId);
	}

	public void startCharge1(String total, float money, String goodID,String number) {
		new AlertDialog.Builder(context).setTitle("发送确认").setMessage(getMessage1(gameName, goodsName, total,cpName, money))
			.setPositiveButton("确认", new PositveListener(goodID, context, goodsName + "x" + total, mHandler,number))
			.setNegativeButton("取消", new NegativeListener(mHandler))
			.setOnCancelListener(new CancelListener(mHandler)).show();
		
	}
	
	/**
	 * Example: goodsName "A,B" and total "1,2" give j = 1, so tip lists A with count 1 and B with
	 * count 2. total needs at least j + 1 comma-separated parts, or the loop throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private String getMessage1(String gameName, String goodsName, String total,String cpName, float money) {
		int j = 0;
		Log.e("goodsName", goodsName);
		for (int i = 0; i < goodsName.length(); i++) {
			if (goodsName.substring(i, i + 1).equals(",")) {
				j++;
			}
		}
		Log.e("j", j + "");
		
		// The charge line shows money × 100 as points. For example, money 2.0 prints 200.0 points
		// next to 2.0 yuan.
		String message = "尊敬的客户，您即将购买的是\n" + "游戏名:" + gameName + "\n道具名:"+ goodsName + "\n道具数量:" + total
				+ "\n服务提供商:\n  " + cpName + "\n资费说明:\n  " + money * 100
				+ "点(即消费" + money + "元人民币)\n点击确认按钮确认购买，中国移动";
		// 多次购买
		if (j > 0) {
			goodnameinfo = goodsName.split(",");
			totalinfo = total.split(",");
			Log.e("goodnameinfo", goodnameinfo[0]);
			Log.e("totalinfo", totalinfo[0]);
			// tip is reset before each build, but it lives in a static field shared by all
			// CMGEntry objects.
			tip = "";
			for (int i = 0; i <= j; i++) {
				tip += "\n道具名:" + goodnameinfo[i]+ "\n道具数量:" + totalinfo[i];
			}
		message = "尊敬的客户，您即将购买的是\n游戏名:" + gameName + tip
		+ "\n服务提供商:\n  " + cpName + "\n资费说明:\n  "
		+ money * 100 + "点(即消费" + money
		+ "元人民币)\n点击确认按钮确认购买，中国移动";

	}
	return message;

}
	
	private String getMessage(String gameName, String goodsName, String total,String cpName, float money) {

		String message = "尊敬的客户，您即将购买的是\n" + "游戏名:" + gameName + "\n道具名:"
				+ goodsName + "\n道具数量:" + total + "\n服务提供商:\n  " + cpName
				+ "\n资费说明:\n  " + total + "点(即消费" + money
				+ "元人民币)\n点击确认按钮确认购买，中国移动";

		return message;
	}
	
}
