/*
 * Drives the 360 channel through the SDK's Matrix class: the login screen's result goes through
 * procGotTokenInfoResult, and a token starts EnterGameRun on a new thread. That thread posts
 * device fields, appId and the token to the game's login server, keeps the raw reply in strResult,
 * reads the user id and posts MSG_REALNAMEREGISTER. doAntiAddictionQuery then checks the player's
 * status with userId and token, records it natively and passes strResult to
 * GamePlatform.enterGame, after a real-name screen when the status is 0. Static fields carry state
 * between these steps, and each intent is built from ctx, which init or login sets.
 */
package com.lt.game.platform;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.lt.game.sgcards.GameEngine;
import com.lt.version.util.HttpClientUtil;
import com.qihoo.gamecenter.sdk.activity.ContainerActivity;
import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;
import com.qihoo.gamecenter.sdk.matrix.Matrix;
import com.qihoo.psdk.QPushAgent;
import com.qihoo.stat.QHStatDo;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GamePlatform_360 {

	public static String TAG = "GamePlatform_360";
	private static GamePlatform_360 gameplatform_360 = null;
	/**
	 * Filled by EnterGameRun from content.user_data.id of the login reply and read by
	 * doAntiAddictionQuery; a failed parse leaves the previous value.
	 */
	public static String userId = null;

	/**
	 * Static, so the login and switch-account callbacks overwrite it and doAntiAddictionQuery
	 * reads whichever token came last; null after a failed or cancelled login.
	 */
	public static String token = null;

	public static int m_status = -1;

	/**
	 * Raw login-server reply, written by EnterGameRun only when the POST returns without throwing,
	 * so a failed request leaves the previous reply in place.
	 */
	private static String strResult = null;

	public static GamePlatform_360 getInstance() {
		if (gameplatform_360 == null) {
			gameplatform_360 = new GamePlatform_360();
		}
		return gameplatform_360;
	}

	private Context ctx = null;

	public void init(Activity activityContext) {

		ctx = activityContext;

		Matrix.init(activityContext);
		QPushAgent.init(ctx);
		QHStatDo.init(ctx);
	}

	public void login(Context contextIn) {

		ctx = contextIn;
		doSdkLogin(true);
	}

	public void logout() {

	}

	public void exit() {

		doQuit(true);
	}

	public void onGotTokenInfo(String tokenInfo) {
	}

	protected void doBBS(boolean isPortrait) {

		Intent intent = getBBSIntent(isPortrait);
		Matrix.invokeActivity(ctx, intent, new IDispatcherCallback() {
			@Override
			public void onFinished(String data) {
			}
		});
	}

	private Intent getBBSIntent(boolean isPortrait) {

		Bundle bundle = new Bundle();
		bundle.putBoolean("screen_orientation", isPortrait);
		bundle.putInt("function_code", 2049);

		Intent intent = new Intent(ctx, ContainerActivity.class);
		intent.putExtras(bundle);
		return intent;
	}

	/**
	 * The callback reads "which" as a string and parses it: 0 leaves the game running, 1 and 2
	 * finish the activity and end the process with System.exit. Only JSONException is caught, so a
	 * missing "which" is logged and nothing closes.
	 */
	protected void doQuit(boolean isPortrait) {

		Intent intent = getQuitIntent(isPortrait);
		Matrix.invokeActivity(ctx, intent, new IDispatcherCallback() {
			@Override
			public void onFinished(String data) {
				try {
					JSONObject json = new JSONObject(data);
					String which = json.getString("which");
					switch (Integer.parseInt(which)) {
					case 0:
						break;
					case 1:
						// 进入社区
						((Activity) ctx).finish();
						System.exit(0);
						doBBS(true);
						break;
					case 2:
						// 确定退出游戏
						((Activity) ctx).finish();
						System.exit(0);
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Same flow as the first login, except that GamePlatform.exitGame runs first to leave the
	 * current game natively, and a null token leaves the progress state untouched.
	 */
	public void doSwitchAccount() {

		Intent intent = getSwitchAccountIntent(true, true);
		Matrix.invokeActivity(ctx, intent, new IDispatcherCallback() {
			@Override
			public void onFinished(String data) {

				token = procGotTokenInfoResult(data);

				if (null != token)
				{
					/** 获得登录异步返回效果 */
					GamePlatform.exitGame();
					new Thread(new EnterGameRun(token, Integer
							.toString(Matrix.getAppId(ctx)), ctx)).start();
				}
			}
		});
	}

	protected static final String RESPONSE_TYPE_CODE = "code";

	private Intent getSwitchAccountIntent(boolean isScreenOrientationPortrait, boolean isLoginBgTransparent) {
		Bundle bundle = new Bundle();

		bundle.putBoolean("screen_orientation",
				isScreenOrientationPortrait);
		bundle.putBoolean("login_bg_transparent", isLoginBgTransparent);
		bundle.putString("response_type", RESPONSE_TYPE_CODE);
		bundle.putInt("function_code", 258);

		Intent intent = new Intent(ctx, ContainerActivity.class);
		intent.putExtras(bundle);
		return intent;
	}

	private Intent getQuitIntent(boolean isPortrait) {
		Bundle bundle = new Bundle();
		bundle.putBoolean("screen_orientation", isPortrait);
		bundle.putInt("function_code", 2050);

		Intent intent = new Intent(ctx, ContainerActivity.class);
		intent.putExtras(bundle);
		return intent;
	}

	private Intent getRealNameRegisterIntent(boolean isPortrait, String userId) {
		Bundle bundle = new Bundle();
		bundle.putBoolean("screen_orientation", isPortrait);
		bundle.putString("qihoo_user_id", userId);
		bundle.putInt("function_code",
				260);

		Intent intent = new Intent(ctx, ContainerActivity.class);
		intent.putExtras(bundle);
		return intent;
	}

	private Intent getLoginIntent(boolean isPortrait) {
		Bundle bundle = new Bundle();
		bundle.putBoolean("screen_orientation", isPortrait);
		bundle.putInt("function_code", 257);

		Intent intent = new Intent(ctx, ContainerActivity.class);
		intent.putExtras(bundle);
		return intent;
	}

	/**
	 * Returns the parsed token and also stores it in the static token. Trace:
	 * {"errno":0,"data":"{\"access_token\":\"abc\"}"} yields "abc"; errno -1, any other errno,
	 * empty data or unparsable JSON yield null. optString gives "" for a missing access_token,
	 * which the empty check turns into null while clearing isAccessTokenValid.
	 */
	private String procGotTokenInfoResult(String data) {

		// 登录失败或取消时不沿用上一次的token
		token = null;
		if (!TextUtils.isEmpty(data)) {

			try {
				JSONObject jsonObj = new JSONObject(data);
				int errno = jsonObj.optInt("errno");
				String msg = jsonObj.optString("data");
				switch (errno) {
				case -1:
					// token获取失败，游戏根据实际情况进行相应的错误提示
					return null;
				case 0:

					JSONObject object = new JSONObject(msg);
					token = object.optString("access_token");

					if ((token != null) && token.isEmpty()) {
						// token获取失败，游戏根据实际情况进行相应的错误提示
						GamePlatform_360.isAccessTokenValid = false;
						token = null;
					}
					break;
				default:
					if (!TextUtils.isEmpty(msg)) {
						// 登录失败。msg为错误详情，游戏根据实际情况进行相应的错误提示
					}
					break;

				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		return token;
	}

	/**
	 * Uses the static token that procGotTokenInfoResult just set rather than its return value. The
	 * lock is taken before branching: with a token the worker thread later unlocks it, without one
	 * it is released at once.
	 */
	private IDispatcherCallback mLoginCallback = new IDispatcherCallback() {

		@Override
		public void onFinished(String data) {

			// 通过SDK的登录接口获取到的用户数据，进行相应的处理，该方法在主线程中运行
			procGotTokenInfoResult(data);
			GamePlatform.lockGameWithProgress();
			if (token != null)
				new Thread(new EnterGameRun(token, Integer
						.toString(Matrix.getAppId(ctx)), ctx)).start();
			else
				GamePlatform.unlockGameProgress();
		}
	};

	protected void doSdkLogin(boolean isPortrait) {

		Intent intent = getLoginIntent(isPortrait);
		Matrix.invokeActivity(ctx, intent, mLoginCallback);
	}

	/**
	 * Only written false when an empty access_token arrives; nothing shown sets it back to true.
	 */
	protected static boolean isAccessTokenValid = true;

	/**
	 * Runs off the main thread; as an inner class it reads the outer instance's ctx for device
	 * info, and its code field carries the access token.
	 */
	class EnterGameRun implements Runnable {
		String token = null;
		String code = null;
		String strResult = null;
		String appId = null;

		public EnterGameRun(String tokenIn, String appIn, Context ctx) {
			code = tokenIn;
			appId = appIn;
		}

		private static final String URL_GAMEPLATFORM_360_LOGIN = "http://netgame.example/account360_v104/login";

		@Override
		public void run() {
			if (null != code) {
				/** 因为是本游戏专用参数 封装在GamePlatform 内部完成 */
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				GamePlatform.addUserPhoneInfo(ctx, params);
				params.add(new BasicNameValuePair("appId", appId));
				params.add(new BasicNameValuePair("code", code));

				// nativeAddLoginWait is balanced by nativeDelLoginWait only in
				// doAntiAddictionQuery's path where ret holds an entry.
				GamePlatform.lockGameWithProgress();
				GameEngine.nativeAddLoginWait();

				try {
					strResult = HttpClientUtil.postString(
							URL_GAMEPLATFORM_360_LOGIN + "?app_id="
									+ "YOUR_360_APP_ID" + "&access_token="
									+ code, params);
					// Copied to the static field so doAntiAddictionQuery can hand it to
					// GamePlatform.enterGame after this thread ends.
					GamePlatform_360.strResult = strResult; 
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				Log.d(TAG, "loginJson= " + strResult);
				GamePlatform.unlockGameProgress();
				/** 解析登录上来的UID进行接下来步骤的封装 */
				JSONObject jsonObject = null;
				try {
					jsonObject = new JSONObject(strResult);
					JSONObject okJsonObject = jsonObject.getJSONObject("content");
					JSONObject usdata = okJsonObject.getJSONObject("user_data");
					userId = usdata.getString("id");
				} catch (Exception e) {
					// 连不上登录服务器时strResult为null，也要继续发MSG_REALNAMEREGISTER
					e.printStackTrace();
				}

				GameEngine.mGamePlatformUIHandler
						.sendEmptyMessage(GameEngine.MSG_REALNAMEREGISTER);
			}
		}
	}

	/**
	 * With error_code 0 the status in content.ret[0] goes to native code and removes the login
	 * wait; 0 opens the real-name screen and enters the game once it returns, whatever its result,
	 * and any other value is kept in m_status and enters at once. A non-zero error_code or empty
	 * data does nothing, and an empty ret shows error_msg.
	 */
	public void doAntiAddictionQuery() {
		Intent intent = getAntiAddictionIntent(userId, token);
		Matrix.execute(ctx, intent, new IDispatcherCallback() {
			@Override
			public void onFinished(String data) {

				// 解析返回结果成功
				if (!TextUtils.isEmpty(data)) {
					try {
						JSONObject jsonObject = new JSONObject(data);
						int errcode = jsonObject.optInt("error_code");
						if (errcode != 0) {
							// 调用防沉迷查询失败
						} else {
							JSONObject contentObject = jsonObject.getJSONObject("content");
							if (contentObject != null) {
								JSONArray ret = contentObject.getJSONArray("ret");
								Log.d(TAG,"ret data = " + ret);
								if (ret != null && ret.length() > 0) {
									JSONObject retObjectone = ret.getJSONObject(0);
									int status = retObjectone.optInt("status");
									Log.d(TAG,"status = " + status);
									
									GameEngine.nativeSet360Adult(status);
									GameEngine.nativeDelLoginWait();
									if (status == 0) {// 未成年，进入防沉迷界面，需要实名认证
										Intent intentRegist = getRealNameRegisterIntent(true,userId);
										Matrix.invokeActivity(ctx,intentRegist,new IDispatcherCallback(){

													@Override
													public void onFinished(String result) {
														// 处理返回结果
														GamePlatform.enterGame(strResult);
													}
												});
									} else { //成年
										m_status = status;
										// 防沉迷查询成功
										GamePlatform.enterGame(strResult);
									}
								} else {
									// 解析返回内容
									Toast.makeText(
											ctx,
											jsonObject.optString("error_msg"),
											Toast.LENGTH_SHORT).show();
								}
							}
						}
					} catch (JSONException e) {
						// Reached when content or ret is missing or not the expected type; the
						// player sees a generic error toast and the game is not entered.
						Toast.makeText(ctx, "错误", Toast.LENGTH_LONG).show();
						e.printStackTrace();
					}
				}
			}
		});
	}

	private Intent getAntiAddictionIntent(String qihooId, String token) {
		Bundle bundle = new Bundle();
		bundle.putString("access_token", token);
		bundle.putString("qihoo_user_id", qihooId);
		bundle.putInt("function_code",
				2052);
		Intent intent = new Intent(ctx, ContainerActivity.class);
		intent.putExtras(bundle);
		return intent;
	}
}
