/*
 * Static bridge between native game code and channel SDKs: it keeps login-state flags, branches on
 * the constant gamePlat, and posts messages to GameEngine.mGamePlatformUIHandler to show or hide
 * the progress lock, start a login on the main thread or show a toast. With gamePlat fixed at
 * GAME_PLATFORM_360, only the 360 branches reach GamePlatform_360. Login runs in two passes: a
 * CALL_FROM_CPP call only posts a message, while a call with any other type marks the login view
 * open and starts the SDK login. isLogining blocks overlapping attempts until quitLogVIew clears
 * it.
 */
package com.lt.game.platform;

import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.util.Log;

import com.lt.game.sgcards.GameEngine;
import com.lt.version.util.DeviceUtil;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class GamePlatform {

	/**
	 * Refreshed from GameEngine.gameContext at the top of most methods, so it follows the engine's
	 * current context; the 360 login branch hands it to GamePlatform_360.
	 */
	public static Context gameActivityContext;

	// 0 -- cpp调用
	// 1 -- 主线程调用
	public static final int CALL_FROM_CPP = 0;
	public static final int CALL_FROM_MAINTHREAD = 1;

	/**
	 * Every switch in this class compares against this compile-time constant, so only
	 * GAME_PLATFORM_360 cases and default branches ever run; retargeting a channel means changing
	 * this value and rebuilding.
	 */
	public static final int gamePlat = GamePlatform.GAME_PLATFORM_360;

	public static final int GAME_PLATFORM_SELF = 0;
	public static final int GAME_PLATFORM_DX = 1;
	public static final int GAME_PLATFORM_UC = 2;
	public static final int GAME_PLATFORM_YD = 3;
	public static final int GAME_PLATFORM_DL = 4;
	public static final int GAME_PLATFORM_91 = 5;
	public static final int GAME_PLATFORM_SINA = 6;
	public static final int GAME_PLATFORM_JF = 7;

	public static final int GAME_PLATFORM_360 = 9;

	public static final int GAME_PLATFORM_SKY = 10;

	public static final int GAME_PLATFORM_BD = 11;

	public static final int GAME_PLATFORM_QQ = 12;
	public static final int GAME_PLATFORM_JULE = 13;

	public static final int GAME_PLATFORM_XM = 18;
	public static final int GAME_PLATFORM_OPPO = 19;
	public static final int GAME_PLATFORM_PAIDOG = 21;
	public static final int GAME_PLATFORM_JIAY = 22;
	public static final int GAME_PLATFORM_GB = 23;
	public static final int GAME_PLATFORM_WANDOUJIA = 24;
	public static final int GAME_PLATFORM_JT = 25;
	public static final int GAME_PLATFORM_BR = 29;
	public static final int GAME_PLATFORM_WA = 40;
	public static final int GAME_PLATFORM_NEWSKY = 41;
	public static final int GAME_PLATFORM_AZ = 43;
	public static final int GAME_PLATFORM_UUC = 45;
	public static final int GAME_PLATFORM_YOUMENG = 42;
	public static final int GAME_PLATFORM_DW = 50; // 当乐
	public static final int GAME_PLATFORM_TOM = 51; // 汤姆
	public static final int GAME_PLATFORM_LED = 52; // 乐点
	public static final int GAME_PLATFORM_JINLI = 53;
	public static final int GAME_PLATFORM_VIVO = 54;
	public static final int GAME_PLATFORM_HUAWEI = 55;
	public static final int GAME_PLATFORM_LENOVO = 56;

	public static final int GAME_PLATFORM_JY = 20;

	public static final int HANDLER_NETREQ_ADD_FRIEND = 1;
	public static final int LOGINVIEW_TYPE_NORMAL = 0; // 普通登录
	public static final int LOGINVIEW_TYPE_LOGININSDK = 1; // 如果可以直接获取用户登录信息（待完善）

	public static int coverLogin = -1;
	/** keyevent 捕获键值 */
	public static int keyValue;

	/** 登录弹出框类型 */
	private static int loginViewType = LOGINVIEW_TYPE_LOGININSDK;

	/** 是否已经登录 */
	private static boolean islogin = false;

	/** 是否正在登录中 */
	private static boolean isLogining = false;

	/**
	 * Gates the progress lock in PlatformLogin and platformReLogin. Trace: a native call sees
	 * true, locks, sets false and posts its message; the main-thread call then sees false, skips a
	 * second lock and sets true again for the next round.
	 */
	private static boolean firstEntey = true; // 是否是第一次登陆，过滤掉重复登录

	/**
	 * Latched by platformInitCover so its body runs once per process; nothing shown resets it.
	 */
	private static boolean isEnterCover = false;

	private static String TAG = "GamePlatform";

	public static void DisplayFloatButton(int visible) // 显示平台右下角浮动按钮
	{
		gameActivityContext = GameEngine.gameContext;
	}

	public static void ExitSDK() {
		gameActivityContext = GameEngine.gameContext;
	}

	public static void OnEntergameOver() {
		switch (gamePlat) {
		case GAME_PLATFORM_SELF:
			break;
		case GAME_PLATFORM_UC:
			quitLogVIew();
			break;
		case GAME_PLATFORM_360:
			break;
		case GAME_PLATFORM_JULE:
			break;
		case GAME_PLATFORM_DW:
			break;
		default:
			break;
		}
	}

	/* 客户端登录 */
	public static void PlatformLogin() {
		// Defaults to CALL_FROM_CPP, so a native caller only schedules the login on the main
		// thread instead of running it.
		PlatformLogin(CALL_FROM_CPP);
	}

	/*****************************************************************************************************
	 * 客户端登录 (必需)
	 */
	public static void PlatformLogin(int type) {

		// While a login view is open (isLogining set by enterLogVIew) a repeat request is only
		// logged: no lock, no message, no SDK call.
		if (isLogining) {
			Log.i(TAG, "PlatformLogin loging Repeat, Fail");
		} else {
			if (firstEntey) // 仅当第一次登陆是再进行登录动画
				GamePlatform.lockGameWithProgress();

			if (type == CALL_FROM_CPP) {
				firstEntey = false;
				loginSDKFromMainThread();
			} else {
				// Main-thread pass: islogin is set before the SDK reports anything, so a later
				// PlatformLogout goes through even if the SDK login is cancelled.
				firstEntey = true;
				GamePlatform.islogin = true;
				GamePlatform.enterLogVIew();

				Log.i(TAG, "PlatformLogin");
				gameActivityContext = GameEngine.gameContext;
				switch (gamePlat) {
				case GAME_PLATFORM_SELF:
					break;
				case GAME_PLATFORM_UC:
					break;
				case GAME_PLATFORM_360:
					// GamePlatform_360.login only opens the SDK login screen and returns;
					// isLogining and the progress lock are dropped right after, and
					// GamePlatform_360's login callback locks the screen again itself.
					GamePlatform_360.getInstance().login(
							GamePlatform.gameActivityContext);
					GamePlatform.quitLogVIew();
					GamePlatform.unlockGameProgress();
					break;
				case GAME_PLATFORM_JULE:

					break;
				case GAME_PLATFORM_DW:
					break;
				default:
					break;
				}
				Log.i(TAG, "PlatformLogin over");
			}
		}
	}

	/*****************************************************************************************************
	 * 客户端登录 直接信息登录
	 */
	public static int PlatformLoginByParam(String accessToken) {
		// No branch changes isSuccess, so this always returns 0; it also calls enterLogVIew with
		// no matching quitLogVIew, so later PlatformLogin calls are refused until something clears
		// isLogining.
		int isSuccess = 0;

		if (isLogining) // LoginView没有关闭
		{
			return isSuccess;
		}
		if (firstEntey) {
			GamePlatform.lockGameWithProgress();
		}
		GamePlatform.enterLogVIew();

		gameActivityContext = GameEngine.gameContext;
		switch (gamePlat) {
		case GAME_PLATFORM_SELF:
			break;
		default:
			break;
		}

		return isSuccess;
	}

	public static void PlatformLogout()// (必需)
	{
		Log.i(TAG, "logout");
		// islogin is set only by the main-thread login pass or enterLogin; without it logout is
		// skipped.
		if (!islogin) {
			Log.i(TAG, "not login, quit logout");
			return; // 没有登陆，既不注销
		}

		Log.i(TAG, "BD PlatformLogout");
		// Cleared before the SDK call, so a second PlatformLogout returns early instead of logging
		// out twice.
		GamePlatform.islogin = false;

		gameActivityContext = GameEngine.gameContext;
		switch (gamePlat) {
		case GAME_PLATFORM_SELF:
			break;
		case GAME_PLATFORM_UC:
			break;
		case GAME_PLATFORM_360:
			GamePlatform_360.getInstance().logout();
			break;
		case GAME_PLATFORM_JULE:

			break;
		case GAME_PLATFORM_DW:
			break;
		default:
			break;
		}
	} // logout()

	public static void openForum() {

	}

	public static boolean isLogining() {
		return isLogining;
	}

	public static void postDataToUCServer(int type, String new_grade,
			int new_dayLevel, int new_money, String new_orderId)// 充值信息和角色升级信息(必需)
	{

		gameActivityContext = GameEngine.gameContext;
		switch (gamePlat) {
		default:
			break;
		}
	}

	/*****************************************************************************************************
	 * 使用平台唯一标识进行用户识别
	 */
	public static String getPlatformUserSID() {

		gameActivityContext = GameEngine.gameContext;
		switch (gamePlat) {
		case GAME_PLATFORM_SELF:
			return "";
		case GAME_PLATFORM_91:
			return "";
		default:
			return "";
		}

	}

	public static void autoLoginInCover() {
		Log.e(TAG, "cui has auto login for sdk");
		gameActivityContext = GameEngine.gameContext;
		switch (gamePlat) {
		case GAME_PLATFORM_UC:
			break;
		case GAME_PLATFORM_DW:
			break;
		default:
			break;
		}
	}

	public static int getPlatform() { // 获取游戏平台
		return gamePlat;
	}

	public static void onSDKPause() {
		switch (gamePlat) {
		case GAME_PLATFORM_YD:
			break;
		}
	}

	public static void onSDKResume() {
		switch (gamePlat) {
		case GAME_PLATFORM_YD:
			break;
		}
	}

	public static void enterPlatformVIPPurchase() {
		gameActivityContext = GameEngine.gameContext;
		switch (gamePlat) {
		case GAME_PLATFORM_SELF:
			break;
		case GAME_PLATFORM_YD:
			break;
		default:
			break;
		}

	}

	public static void platformInitCover2() {
		gameActivityContext = GameEngine.gameContext;
		switch (gamePlat) {
		case GAME_PLATFORM_SELF:
			break;
		case GAME_PLATFORM_UC:
			break;
		case GAME_PLATFORM_YD:
			break;
		case GAME_PLATFORM_JULE:

			break;
		case GAME_PLATFORM_DW:
			break;
		default:
			break;
		}
	}

	/**
	 * Reports GamePlatform_360.m_status on 360, which stays -1 until an anti-addiction query
	 * returns a non-zero status; every other platform gets -1.
	 */
	public static int getStatus() {
		switch (gamePlat) {
		case GAME_PLATFORM_360:
			return GamePlatform_360.getInstance().m_status;

		default:
			return -1;
		}
	}

	public static void platformLoginCallBack(int requestCode, int resultCode,
			Intent data) {

		switch (gamePlat) {
		case GAME_PLATFORM_UC:
			break;
		default:
			break;
		}
	}

	public static void platformReLogin() {
		// Same two-pass scheme as PlatformLogin: the no-argument form is the native entry and only
		// posts a message.
		platformReLogin(CALL_FROM_CPP);
	}

	/**
	 * Unlike PlatformLogin, the main-thread pass neither sets islogin nor calls the SDK on 360; it
	 * only marks the login view open.
	 */
	public static void platformReLogin(int type) // login后，切换账号
	{
		if (isLogining) {
			return;
		}

		if (firstEntey) {
			GamePlatform.lockGameWithProgress();
		}
		if (type == CALL_FROM_CPP) {
			firstEntey = false;
			reLoginSDKFromMainThread();
		} else {
			firstEntey = true;
			enterLogVIew();
			gameActivityContext = GameEngine.gameContext;
			switch (gamePlat) {
			case GAME_PLATFORM_SELF:
				break;
			case GAME_PLATFORM_UC:
				break;
			case GAME_PLATFORM_360:

				break;
			case GAME_PLATFORM_JULE:

				break;
			case GAME_PLATFORM_DW:
				break;
			default:
				break;
			}
		}
	}

	/**
	 * 切换帐号
	 */
	private static void reLoginSDKFromMainThread() {
		GameEngine.mGamePlatformUIHandler
				.sendEmptyMessage(GameEngine.MSG_LOGIN_PLATREFORM);
	}

	public static void activeUser() {
	}

	public static void reSetkeyValue() {
		// -1 is the value for no captured key; getKeyValue reports it until a new key value is
		// stored in keyValue.
		keyValue = -1;
	}

	public static int getKeyValue() {
		return keyValue;
	}

	public static void platformInitCover()
	{
		if (!isEnterCover) {
			isEnterCover = true;
			gameActivityContext = GameEngine.gameContext;
			switch (gamePlat) {
			case GAME_PLATFORM_SELF:
				break;
			case GAME_PLATFORM_360:
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Goes through the UI handler, so it can be called from any thread; the text travels in
	 * Message.obj.
	 */
	public static void errorMsgToast(String msg) {
		Message currentmsg = Message.obtain(GameEngine.mGamePlatformUIHandler,
				GameEngine.MSG_TOAST_STRING, msg);
		currentmsg.sendToTarget();
	}

	public static void errorMsgToast(int resId) {
		Message msg = Message.obtain(GameEngine.mGamePlatformUIHandler,
				GameEngine.MSG_TOAST_STRINGID);
		msg.arg1 = resId;
		msg.sendToTarget();
	}

	public static void applyForAppFriendInfos() // 查找添加好友
	{
		gameActivityContext = GameEngine.gameContext;
	}

	/**
	 * Appends three device fields to the caller's list in place; EnterGameRun calls it first, so
	 * IMEI, channelId and androidId precede appId and code in the login POST body.
	 */
	public static void addUserPhoneInfo(Context context, List<NameValuePair> nvps){
		nvps.add(new BasicNameValuePair("IMEI", DeviceUtil.getIMEI(context)));
		nvps.add(new BasicNameValuePair("channelId", DeviceUtil.getChannelId(context)));
		nvps.add(new BasicNameValuePair("androidId", DeviceUtil.getAndroidId(context)));
	}
	
	
    /*get friend info*/
    native public static void nativeAddFirend(String[] friendinfo);///< get friend info
    /*on enter game ,and register PAYCODE_EVENT*/
    native public static void nativePlatformEnterGame(String loginJson);

    native public static void nativeInitPlatformVIPInfo(int vipType, int vipLevel);

	public static void initPlatformVIPInfo(int vipType, int vipLevel) {
		nativeInitPlatformVIPInfo(vipType, vipLevel);
	}
	
	/**
	 * Whatever the platform, the back key ends by clearing isLogining, which lets a new
	 * PlatformLogin through.
	 */
	public static void onReturnKeyDowm() {
		switch (gamePlat) {
		case GAME_PLATFORM_SELF:
			break;
		case GAME_PLATFORM_YD:
			break;
		default:
			break;
		}
		quitLogVIew();
	}

	public static void setCoverLogin(int cover) {
		coverLogin = cover;
	}

	public static int getCoverLogin() {
		return coverLogin;
	}

	public static void enterGame(String loginJson) {
		// GamePlatform_360 passes the raw login-server response here once the anti-addiction check
		// lets the player in.
		nativePlatformEnterGame(loginJson);
	}

	public static void exitGame() {
		nativeExitGame();
	}
	
	native public static void nativeExitGame();

	/**
	 * quitLogVIew and enterLogVIew are the only writers of isLogining, so every login guard in
	 * this class depends on them being paired.
	 */
	public static void quitLogVIew() {
		isLogining = false;
	}

	public static void enterLogVIew() {
		isLogining = true;
	}

	public static void enterLogin() {
		islogin = true;
	}

	/** 锁屏，并弹出提示性滚动光棒 */
	public static void lockGameWithProgress() {
		// Posts rather than touching views, so worker threads such as GamePlatform_360's login
		// thread can lock the screen.
		GameEngine.mGamePlatformUIHandler
				.sendEmptyMessage(GameEngine.MSG_PROGRESS_OPEN);
	}

	/** 解屏，同时隐藏滚动光棒 */
	public static void unlockGameProgress() {
		GameEngine.mGamePlatformUIHandler
				.sendEmptyMessage(GameEngine.MSG_PROGRESS_CLOSE);
	}

	public static void pauseApp() {
		GameEngine.mGamePlatformUIHandler
				.sendEmptyMessage(GameEngine.MSG_CLOSE_PAUSEAPP);
	}

	public static int getLoginViewType() {
		return loginViewType;
	}

	/** 登录迅速切换账号平台 */
	public static void enterUserCenter() {
		gameActivityContext = GameEngine.gameContext;
		switch (gamePlat) {
		case GAME_PLATFORM_360:
			// doSwitchAccount builds its intent from the GamePlatform_360 instance's own ctx, set
			// by init or login, not from gameActivityContext.
			GamePlatform_360.getInstance().doSwitchAccount();
			break;
		default:
			break;
		}
	}

	public static void runSwapInMainThread(int scrWidth, Message Msg) {
	}

	/**
	 * 登录sdk，所有爆渠道类全放该函数中
	 */
	private static void loginSDKFromMainThread() {
		// The only step of the CALL_FROM_CPP login pass after the lock: it posts
		// MSG_LOGIN_PLATFORM and returns at once.
		GameEngine.mGamePlatformUIHandler
				.sendEmptyMessage(GameEngine.MSG_LOGIN_PLATFORM);
	}

	public static void postRank(int rank_index, int score) // 斗地主和斗牛不一样
	{
		gameActivityContext = GameEngine.gameContext;
		switch (gamePlat) {
		case GAME_PLATFORM_BR:
			break;
		case GAME_PLATFORM_WA:
			break;
		default:
			break;
		}
	}

	public static void postAchievement(int id) // 斗地主和斗牛不一样
	{
		gameActivityContext = GameEngine.gameContext;
		switch (gamePlat) {
		case GAME_PLATFORM_WA:
			break;
		default:
			break;
		}
	}
}
