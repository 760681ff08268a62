/*
 * Records recent purchases in the "joy_cart" preferences and decides whether a purchase needs a
 * reminder. putIntoCart stores a time, a name and an extra parameter under a key cut from the
 * goods ID. Later, isBought reads that time. If the purchase is under five minutes old, it
 * searches the SMS inbox for a reply from the given number that mentions the key.
 */
package com.telrelix.paytype.cmgpaylib;

import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

public class CMGHelper {
	static final String PREFERENCE_NAME = "joy_cart";
	static final long OVER_TIME = 5*60*1000;

	static boolean isBought(Context context, String goodID, String number) {
		// The key is characters 20–31 of goodID, so goodID needs at least 32 characters.
		// putIntoCart also reads from index 54 onward.
		String goodIDSub = goodID.substring(20, 32);
		long commit_time = getTime(context, goodIDSub);
		if (commit_time == -1) {
			Log.i("isBought", "从未购买过该商品，无需提醒");
			return false;
		} else if (System.currentTimeMillis() - commit_time > OVER_TIME) {
			Log.i("isBought", "五分钟内未购买该商品，无需提醒");
			return false;
		} 
		return getSMS(context,goodIDSub,number);
	}

	static void putIntoCart(Context context, String goodID, String goodsName) {
		try {
			SharedPreferences preference = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_APPEND);
			SharedPreferences.Editor editor = preference.edit();
			String goodIDSub = goodID.substring(20, 32);
			String cpParam = goodID.substring(54);
			Log.i("putIntoCart", "清除该商品之前的购买信息，添加新信息");
			// The old entries are removed and rewritten, then saved together by the synchronous
			// commit below.
			editor.remove(goodIDSub);
			editor.remove(goodIDSub + "name");
			editor.remove(goodIDSub + "cp");
			editor.putLong(goodIDSub, System.currentTimeMillis());
			editor.putString(goodIDSub + "name", goodsName);
			editor.putString(goodIDSub + "cp", cpParam);
			Log.i("Cart", goodsName + "已加入购物车，ID为:" + goodIDSub + ";cpParam:" + cpParam);

			editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static long getTime(Context context, String goodIDSub) {
		// Returns the stored time, -1 when nothing is stored, or 0 if reading the preferences
		// throws.
		long commit_time = 0l;
		try {
			SharedPreferences cart = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_APPEND);
			commit_time = cart.getLong(goodIDSub, -1l);
			Log.i(goodIDSub, "commit_time:" + commit_time);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return commit_time;
	}
	private static boolean getSMS(Context context,String goodIDsub,String number){
		boolean needRemind = false;
		ContentProviderClient client = null;
        try {

        	Uri uri = Uri.parse("content://sms/inbox");
        	client = context.getContentResolver().acquireContentProviderClient(uri);
        	// Matches inbox messages newer than the stored time whose sender is number, or number
        	// without its first three characters.
        	Cursor query = client.query(uri, null, "date>? and (address=? or address=?)", 
        			new String[]{getTime(context,goodIDsub) + "",number,number.substring(3)}, null);
        	while (query.moveToNext()) {
        		Log.i("getSMS", "找到一条系统短信");
				final int bodyColumn = query.getColumnIndex("body");
				String body = query.getString(bodyColumn);
				if (body.contains(goodIDsub)) {
					Log.i("getSMS", "已收到短信回执，无需提醒");
					return false;
				} 
			} 
        	// Reached only when no message body contains the key. Any exception returns false
        	// instead, and finally releases the client on every path, including the early return.
        	needRemind = true;
	        Log.i("getSMS", "未收到短信回执，需要提醒");

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
        	if (client != null) {
        		client.release();
        	}
        }
        return needRemind;
	}

	static void sendSMS(Context context, SendReceiver receiver, String number, String goodIDsub) {
	}


}
