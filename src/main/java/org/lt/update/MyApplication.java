/*
 * Holds process-wide update state: per-application fields for the first-stage flag, the main
 * thread loop and download info. Static flags record whether resources need updating (initially
 * true) and whether extraction has finished (initially false). finishApp shuts the whole process
 * down.
 */
package org.lt.update;

import android.app.Application;

import com.lt.game.platform.GamePlatform;
import com.lt.version.util.Ad;

import org.cocos2dx.lib.Cocos2dxHelper;

/**
 * 
 * @ClassName: MyApplication
 */
public class MyApplication extends Application {


	// 是否为游戏第一次进入
	private boolean firstStage = true;
	
	private UpdateActivity.MainThread loop = null;
	private Ad downInfo = null;
	// 是否需要更新(解压/资源)
	private static boolean needUpdateRes = true;
	// 是否解压结束
	private static boolean realseResEnd = false;
	
	
	@Override
	public void onCreate() {
		
		// super.onCreate runs only for the NEWSKY platform. Every other platform skips it.
		if (GamePlatform.getPlatform() == GamePlatform.GAME_PLATFORM_NEWSKY){
			super.onCreate();
		}
		else if (GamePlatform.getPlatform() == GamePlatform.GAME_PLATFORM_UUC){

		}
		
	}
	
	/**
	 * Order: platform SDK exit, this class's onTerminate, engine end, process termination, and
	 * finally System.exit(0).
	 */
	public void finishApp(){
		
		GamePlatform.ExitSDK();
		onTerminate(); 
        Cocos2dxHelper.end();
        Cocos2dxHelper.terminateProcess();
        System.exit(0);
	}
	
    @Override
    public void onTerminate() {  
        if (GamePlatform.getPlatform() == GamePlatform.GAME_PLATFORM_UUC) {

        }
    }

	public Ad getDownInfo() {
		return downInfo;
	}

	public UpdateActivity.MainThread getLoop() {
		return loop;
	}

	public boolean isFirstStage() {
		return firstStage;
	}

	public void setDownInfo(Ad downInfo) {
		this.downInfo = downInfo;
	}

	public void setFirstStage(boolean firstStage) {
		this.firstStage = firstStage;
	}

	public void setLoop(UpdateActivity.MainThread loop) {
		this.loop = loop;
	}

	public static boolean isNeedUpdateRes() {
		return needUpdateRes;
	}

	public static boolean isRealseResEnd() {
		return realseResEnd;
	}

	public static void setNeedUpdateRes(boolean needUpdateRes) {
		MyApplication.needUpdateRes = needUpdateRes;
	}

	public static void setRealseResEnd(boolean realseResEnd) {
		MyApplication.realseResEnd = realseResEnd;
	}

}
