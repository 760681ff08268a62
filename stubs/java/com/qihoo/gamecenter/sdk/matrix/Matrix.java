// Stand-in for the 360 game SDK (com.qihoo.gamecenter.sdk): signs in with a new random token, reports an adult, leaves every payment unpaid.
package com.qihoo.gamecenter.sdk.matrix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Matrix {
	public static final int FUNC_LOGIN = 257;
	public static final int FUNC_SWITCH_ACCOUNT = 258;
	public static final int FUNC_REAL_NAME_REGISTER = 260;
	public static final int FUNC_PAY = 1025;
	public static final int FUNC_BBS = 2049;
	public static final int FUNC_QUIT = 2050;
	public static final int FUNC_ANTI_ADDICTION_QUERY = 2052;

	/**
	 * Empty here, whereas the real SDK sets itself up in init, so in this stub nothing has to run
	 * before the other calls.
	 */
	public static void init(Activity act) {
	}

	/** The int meta-data QHOPENSDK_APPID of the application, 0 when absent. */
	public static int getAppId(Context ctx) {
		try {
			ApplicationInfo info = ctx.getPackageManager().getApplicationInfo(
					ctx.getPackageName(), PackageManager.GET_META_DATA);
			if (info.metaData != null) {
				return info.metaData.getInt("QHOPENSDK_APPID", 0);
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return 0;
	}

	/** Opens the SDK screen, then answers at once on the callback. */
	public static void invokeActivity(Context ctx, Intent intent, IDispatcherCallback cb) {
		if (!(ctx instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		ctx.startActivity(intent);
		execute(ctx, intent, cb);
	}

	public static void execute(Context ctx, Intent intent, IDispatcherCallback cb) {
		if (cb != null) {
			cb.onFinished(answer(intent == null ? 0 : intent.getIntExtra("function_code", 0)));
		}
	}

	private static String answer(int functionCode) {
		JSONObject json = new JSONObject();
		try {
			switch (functionCode) {
			case FUNC_LOGIN:
			case FUNC_SWITCH_ACCOUNT:
				String token = UUID.randomUUID().toString().replace("-", "");
				json.put("errno", 0);
				json.put("data", new JSONObject().put("access_token", token));
				break;
			case FUNC_ANTI_ADDICTION_QUERY:
				// status 2: 成年
				JSONArray ret = new JSONArray().put(new JSONObject().put("status", 2));
				json.put("error_code", 0);
				json.put("content", new JSONObject().put("ret", ret));
				break;
			case FUNC_QUIT:
				// which 0: 留在游戏
				json.put("which", "0");
				break;
			case FUNC_PAY:
				json.put("error_code", -1);
				json.put("error_msg", "支付未完成");
				break;
			default:
				// 实名注册、论坛等界面：无返回内容
				break;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}
}
