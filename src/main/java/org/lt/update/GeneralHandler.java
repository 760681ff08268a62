/*
 * Turns the update screen's message codes into UI changes and flow control on the UpdateActivity.
 * One handler is kept in a static field, created by the first getHandler call; each call replaces
 * the static activity, so messages act on the activity passed in most recently. Phase codes reset
 * the title, progress bar and text. Error codes stop the update logic and show a notice, while
 * StartGame and Install leave the activity. Messages with data carry a String array under the
 * "ltmessage" key.
 */
package org.lt.update;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.lt.game.sgcards.GameEngine;
import com.lt.version.util.AndroidOSUtil;
import com.ltgame.game.sgcards.c360.R;

import java.io.File;

/**
 *         更新Activity的的消息处理类
 */
public class GeneralHandler extends Handler{

	/**
	 * Values of Message.what; each must stay distinct because handleMessage switches on them.
	 */
	public final static int CheckApkVersion = 0;
	public final static int ReleaseAssets   = 1;
	public final static int CheckResource   = 2;
	public final static int ReleaseResource = 3;
	public final static int DiskFull  		= 4;
	public final static int NoSDcard  		= 5;
	public final static int NetworkError	= 6;
	public final static int NoNetWork 		= 7;
	public final static int Progress  		= 8;
	public final static int StartGame 		= 9;
	public final static int Install           = 10;
	public final static int Downloading       = 11;
	public final static int ZipBroken         = 12;
	public final static int NetworkErrorWait = 13;
	public final static int ErrorAndRetry     = 14;
	public final static int ResourceCheck     = 15;
	public final static int ResourceDownQuery = 16;
	

	
	private static UpdateActivity activity = null;

	private static GeneralHandler mHandler = null;

	private GeneralHandler(UpdateActivity updateActivity) {
		setActivity(updateActivity);
	}

	public static UpdateActivity getActivity() {
		return activity;
	}

	static GeneralHandler getHandler(UpdateActivity updateActivity) {

		// Only the first call creates the handler, binding it to that caller thread's Looper;
		// later calls only swap the activity.
		if (mHandler == null) {
			mHandler = new GeneralHandler(updateActivity);
		}
		setActivity(updateActivity);
		return mHandler;
	}

	public static void setActivity(UpdateActivity updateActivity) {
		activity = updateActivity;
	}

	@Override
	public void handleMessage(final Message msg) {
		
		super.handleMessage(msg);
		switch (msg.what) 
		{
			case StartGame:
			{
				Log.i("MSG_START_GAME", "启动游戏 ");

				Intent intent = new Intent(getActivity(), GameEngine.class);
				// CLEAR_TOP closes activities above an existing GameEngine in the task instead of
				// stacking a new one on top.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				getActivity().startActivity(intent);
				getActivity().finish();
				
				Log.i("GameLogoActivity", "activity end -- 3");

			}
			break;
	
			case ErrorAndRetry:
			{
			    getActivity().stopLogic();
				getActivity().notifyRetry();
				
			}
			break;
	
			case ZipBroken:
			{
			    getActivity().stopLogic();
				// Element 0 is the path of the broken archive, deleted before the update logic
				// restarts.
				String serverfile[] = msg.getData().getStringArray("ltmessage");
				String filename = serverfile[0];
				File zipfile = new File(filename);
				if (zipfile.exists()) {
					zipfile.delete();
				}
				getActivity().startLogic();
				
			}
			break;
	  		
			case CheckApkVersion:
			{
				getActivity().titleView.setText(R.string.check_apk);
				getActivity().pBar.setProgress(0);
				getActivity().progressView.setText("");
				
			}
			break;
			case Downloading:
			{
            	getActivity().titleView.setText(R.string.downloading);
                getActivity().pBar.setProgress(0);
                getActivity().progressView.setText("");
	            
	        }
	        break;
			case ReleaseAssets:
			{
				getActivity().titleView.setText(R.string.extract_apk);
				getActivity().pBar.setProgress(0);
				getActivity().progressView.setText("");
				
			}
			break;
			case CheckResource:
			case ResourceCheck:
			{
				getActivity().titleView.setText(R.string.check_res);
				getActivity().pBar.setProgress(0);
				getActivity().progressView.setText("");
				
			}
			break;
	
			case ReleaseResource:
			{
            	getActivity().titleView.setText(R.string.extract_res);
                getActivity().pBar.setProgress(0);
                getActivity().progressView.setText("");
			}
	            
	        break;
			
			case DiskFull:
			{
				getActivity().stopLogic();
				getActivity().notifyDiskFull();
				
			}
			break;
			case NetworkError:
			{
				getActivity().stopLogic();
				getActivity().notifyNetworkError();
				
			}
			break;
			case NoNetWork:
			{
				getActivity().stopLogic();
				getActivity().notifyNoNetwork();
				
			}
			break;
		
			case Progress:
			{
				try {
					// Element 0 is shown as text and element 1 is parsed as the bar value,
					// matching what Cocos2dxAssetsManager posts; a malformed message is only
					// logged.
					getActivity().progressView.setTextScaleX(0.7f);
					getActivity().progressView.setText(""+ msg.getData().getStringArray("ltmessage")[0]);
					getActivity().pBar.setProgress(Integer.parseInt(msg.getData().getStringArray("ltmessage")[1]));
					
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
			break;
			
			case ResourceDownQuery: {
				String param[] = msg.getData().getStringArray("ltmessage");
				String allMsg = param[0];
				
				getActivity().notifyDownInfo(allMsg);
			}
			break;
			
			// Element 0 is the package path handed to the installer, after which the activity
			// finishes; the case then falls through to default, which only breaks.
			case Install: {
				String param[] = msg.getData().getStringArray("ltmessage");
				String apkPath = param[0];
				
		        AndroidOSUtil.callInstall(getActivity(),
		                apkPath,
		                PathAndUrl.RESOURCES_PATH);
		        getActivity().finish();
				
			}
			default: break;
		}
		
	}
}
