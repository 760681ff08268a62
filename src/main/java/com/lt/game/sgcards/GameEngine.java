/*
 * Hosts the Cocos2d-x game as the Android activity and connects it to Java services. Native code
 * and SDK callbacks post message codes to a static handler, which shows toasts and the progress
 * dialog, opens the picture picker, and starts platform login, the anti-addiction query or
 * sound-recorder work. onCreate loads the native library before the superclass runs, then
 * publishes the activity in the static instance, gameContext and mPayCallBack fields. The static
 * helpers read those fields, so they need onCreate to have run first. Picked or captured pictures
 * return through onActivityResult, which shrinks them with UploadPhoto and passes the path to
 * native code; purchases go through callChargeActivity.
 */
package com.lt.game.sgcards;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.Toast;

import cn.sharesdk.ShareSDKUtils;

import com.telrelix.paymentui.JNICharge;
import com.telrelix.paymentui.PaymentCalled;
import com.lt.game.platform.GamePlatform;
import com.lt.game.platform.GamePlatform_360;
import com.lt.game.soundrecorder.SGHBSoundRec;
import com.ltgame.game.sgcards.c360.R;

import java.io.File;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.lt.update.MyApplication;
import org.lt.update.PathAndUrl;

public class GameEngine extends Cocos2dxActivity implements JNICharge {
	public final static String TAG = "GameEngine";
	/**
	 * Set in onCreate; the handler's picture-dialog case dereferences it, so that message needs an
	 * activity to exist first.
	 */
	public static GameEngine instance = null;
	/**
	 * Context for toasts, the progress dialog and the shared preferences; exitGameAndRelease sets
	 * it back to null, so those static helpers need a live activity.
	 */
	public static Context gameContext = null;
	/**
	 * Single shared dialog: openProgress creates it only when it is null, and closeProgress
	 * dismisses and clears it, so repeated opens show one dialog.
	 */
	private static ProgressDialog mProgress = null;

	/**
	 * Message codes carried in the what field of messages sent to mGamePlatformUIHandler.
	 */
	public static final int MSG_LOGIN_PLATFORM = 100;
	public static final int MSG_PROGRESS_OPEN = 101;
	public static final int MSG_PROGRESS_CLOSE = 102;
	public static final int MSG_TOAST_STRINGID = 103;
	public static final int MSG_TOAST_STRING = 104;
	public static final int MSG_LOGIN_PLATREFORM = 105;
	public static final int MSG_LOGIN_PLATREFORM_NETERRO = 106;
	public static final int MSG_OPEN_HEAD_DIALOG = 107;
	public static final int MSG_OPPO_GAMECENTER = 108;
	public static final int MSG_OPPO_OPENFORUM = 109;
	public static final int MSG_CLOSE_PAUSEAPP = 111;
	public static final int MSG_REALNAMEREGISTER = 112;
	
	public static final int MSG_ONRESUME = 113;
	public static final int MSG_ONPAUSE = 114;
	
	public static final int MSG_FOR_REC = 115;
	
	/**
	 * Request code for the platform login activity; onActivityResult forwards results with this
	 * code to GamePlatform.platformLoginCallBack.
	 */
	public static final int PLATFORM_LOGIN = 1001;

	/**
	 * Guards gameLoadCheck so the native library is loaded at most once per process.
	 */
	private static boolean isLoadLib = false;

	public static native void nativeDelLoginWait();
	public static native void nativeAddLoginWait();
	public static native String nativeGetPlayerInfo();
	public static native void nativeSet360Adult(int adult);

	/**
	 * Each case reads its payload from a different field: MSG_TOAST_STRINGID takes a string
	 * resource id in arg1, MSG_TOAST_STRING takes a String in obj, and MSG_FOR_REC hands the whole
	 * message to the sound recorder.
	 */
	public static android.os.Handler mGamePlatformUIHandler = new android.os.Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_PROGRESS_OPEN:
				openProgress();
				break;
			case MSG_PROGRESS_CLOSE:
				closeProgress();
				break;
			case MSG_LOGIN_PLATREFORM:
				GamePlatform.platformReLogin(GamePlatform.CALL_FROM_MAINTHREAD);
				break;
			case MSG_LOGIN_PLATREFORM_NETERRO:
				Toast.makeText(gameContext, R.string.net_exception, Toast.LENGTH_SHORT).show();
				break;
			case MSG_TOAST_STRINGID:
				Toast.makeText(gameContext, msg.arg1, Toast.LENGTH_SHORT).show();
				break;
			case MSG_OPEN_HEAD_DIALOG:
				// The dialog starts camera or gallery activities whose results come back in
				// onActivityResult.
				instance.showPicturePicker(gameContext);
				break;
			case MSG_LOGIN_PLATFORM:
				GamePlatform.PlatformLogin(GamePlatform.CALL_FROM_MAINTHREAD);
				break;
			case MSG_REALNAMEREGISTER:
				GamePlatform_360.getInstance().doAntiAddictionQuery();
				break;
			case MSG_FOR_REC:
				SGHBSoundRec.getInstance().handleMsg(msg);
				
				break;
			case MSG_TOAST_STRING:
				String str = (String) msg.obj;
				Toast.makeText(gameContext, str, Toast.LENGTH_SHORT).show();
				break;
			}

		};
	};

	/**
	 * Posts a message instead of showing the dialog directly, so the dialog is built when the
	 * handler runs.
	 */
	public static void OpenImgFileDialog() {
		mGamePlatformUIHandler.sendEmptyMessage(MSG_OPEN_HEAD_DIALOG);
	}

	/**
	 * Does nothing while a dialog is already shown. The last two arguments make it indeterminate
	 * and not cancelable by the user, so only closeProgress removes it, whether called directly or
	 * from onPause.
	 */
	public static void openProgress() {
		if (mProgress == null) {
			mProgress = ProgressDialog.show(gameContext, null, "请稍后", true, false);
		}

	}

	/**
	 * An exception from dismiss is printed and swallowed, so callers such as onPause never see it.
	 */
	public static void closeProgress() {
		try {
			if (mProgress != null) {
				mProgress.dismiss();
				mProgress = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Returns the activity registered in onCreate as the payment bridge, or null before onCreate
	 * has run.
	 */
	public static JNICharge getObjInstant() {
		return mPayCallBack;
	}

	private static native void nativeCocosCloseGame();

	private static JNICharge mPayCallBack;

	/**
	 * Called first in onCreate, before the superclass sets up the engine; a later call, as when
	 * the activity is recreated in the same process, only logs.
	 */
	public static void gameLoadCheck(Context context) {
		if (isLoadLib == false) {
			isLoadLib = true;
			System.loadLibrary("helloworld");
			// Runs only on the first load, together with the library.
			PathAndUrl.setPicSaveDir(context);
		} else {
			Log.i(TAG, "load already");
		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		if (newConfig == null)
			return;
		super.onConfigurationChanged(newConfig);
		switch (GamePlatform.getPlatform()) {
		case GamePlatform.GAME_PLATFORM_SKY:

			break;
		}
	}

	/**
	 * Confirmation shown on Back for platforms that fall to the default branch; only the positive
	 * button tears the game down.
	 */
	protected void dialog() {
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
				this);
		builder.setMessage(R.string.isexit);
		// 确认退出
		builder.setPositiveButton(R.string.str_confirm,
				new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						exitGameAndRelease();
					}

				});
		builder.setNegativeButton(R.string.str_cancel,
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		android.app.AlertDialog alertdialog = builder.create();
		alertdialog.show();
	}

	/**
	 * The platform SDK and native engine are shut down before the activity finishes and the
	 * application-wide finishApp runs. gameContext is cleared last, so static helpers called
	 * afterwards no longer have a context.
	 */
	public void exitGameAndRelease() {
		GamePlatform.ExitSDK();
		nativeCocosCloseGame();
		Log.i(TAG, "GameEngine exitGameAndRelease");
		((Activity) gameContext).finish();
		((MyApplication) (getApplication()))
				.finishApp();
		Log.i(TAG, "GameEngine finish OK");
		gameContext = null;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		super.onKeyDown(keyCode, event);
		// Only the first Back press acts; auto-repeats are ignored. This build's platform is 360,
		// so the GamePlatform_360 exit flow runs and the confirm dialog is never reached. The
		// method returns false in every case.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			switch (GamePlatform.gamePlat) {
			case GamePlatform.GAME_PLATFORM_UC:
			case GamePlatform.GAME_PLATFORM_91:
				break;
			case GamePlatform.GAME_PLATFORM_360:
				GamePlatform_360.getInstance().exit();
				break;
			default:
				dialog();
				break;
			}
		}
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The library load comes before super.onCreate, and the static fields are published right
		// after it so handler cases and static helpers have an activity to use.
		gameLoadCheck(this);
		super.onCreate(savedInstanceState);
		gameContext = this;
		mPayCallBack = this;
		instance = this;
		// GamePlatform_360 is initialised with this activity each time the activity is created.
		GamePlatform_360.getInstance().init(this);
		ShareSDKUtils.prepare();
		// Keeps the screen on while this window is visible.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		Log.i(TAG, "onStart");
	}

	@Override
	public void onDestroy() {
		Log.i(TAG, "onDestroy");
		// The platform SDK is released and the Cocos2d-x helper ended before the superclass
		// teardown.
		GamePlatform.ExitSDK();
		Cocos2dxHelper.end();
		super.onDestroy();

	}

	@Override
	public void onPause() {
		// Dismissing the progress dialog here keeps it from outliving the paused window.
		closeProgress();
		GamePlatform.onSDKPause();
		super.onPause();
		
		Log.i(TAG, "onPause");
	}

	/**
	 * Writes to the same app-private preferences file that getRecordData reads; commit writes
	 * synchronously, so the caller waits for the write to finish.
	 */
	public static void saveRecordData(String key, String value) {
		SharedPreferences sharedPreferences = gameContext
				.getSharedPreferences("yunduan.sgcards", MODE_PRIVATE);

		SharedPreferences.Editor editor = sharedPreferences.edit();// 获取编辑器
		editor.putString(key, value);
		editor.commit();
	}

	/**
	 * Returns an empty string when the key was never saved.
	 */
	public static String getRecordData(String key) {
		SharedPreferences share = gameContext.getSharedPreferences(
				"yunduan.sgcards", MODE_PRIVATE);
		return share.getString(key, "");
	}

	public static String getResourceType() {
		return VersionInfo.getResourceType(gameContext);
	}

	@Override
	public void onResume() {
		super.onResume();
		GamePlatform.onSDKResume();
		if (!isAppForeground) {
			isAppForeground = true;
		}
		Log.i(TAG, "onResume");
	}

	@Override
	public void onStop() {
		super.onStop();
		if (!isAppOnForeground()) {
			isAppForeground = false;
		}
	}

	/**
	 * Scans the running processes for one named after this package with foreground importance; a
	 * null process list counts as not foreground.
	 */
	public boolean isAppOnForeground() {
		ActivityManager am = (ActivityManager) getApplicationContext()
				.getSystemService(Context.ACTIVITY_SERVICE);
		String packageName = getApplicationContext().getPackageName();
		List<ActivityManager.RunningAppProcessInfo> appProcesses = am
				.getRunningAppProcesses();
		if (appProcesses == null)
			return false;
		for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
			if (appProcess.processName.equals(packageName)
					&& appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Set true by onResume and cleared by onStop only when no process of this package is in the
	 * foreground.
	 */
	private boolean isAppForeground = true;

	@Override
	public void onLowMemory() {
		Log.w(TAG, "onLowMemory!!!");
		super.onLowMemory();
	}

	public static String getInfoUrl() {
		return NetConstant.INFO_URL;
	}

	/**
	 * Schedules a relaunch of this activity and then exits. After a 2.5 s pause it sets an RTC
	 * alarm 3 s ahead, and exitGameAndRelease finishes the app, so the alarm brings the game back
	 * about 5.5 s after run starts.
	 */
	public class ReStartThread implements Runnable {

		@Override
		public void run() {
			try {
				Thread.sleep(2500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			Intent intent = new Intent(getApplicationContext(), GameEngine.class);
			PendingIntent restartIntent = PendingIntent.getActivity(
					getApplicationContext(), 0, intent,
					Intent.FLAG_ACTIVITY_NEW_TASK);
			// 通过AlarmManager定时启动
			AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			mgr.set(AlarmManager.RTC,
					System.currentTimeMillis() + 3 * 1000, restartIntent);
			exitGameAndRelease();
		}
	}

	/**
	 * These values are both the picker dialog's item indexes and the activity request codes, so
	 * the tapped index goes straight to startActivityForResult and is matched again in
	 * onActivityResult.
	 */
	private static final int TAKE_PICTURE = 0;
	private static final int CHOOSE_PICTURE = 1;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		String picfile = "";
		// Results other than RESULT_OK are ignored, including a cancelled camera or gallery pick.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			// A gallery image is downsized into image.jpg on external storage; if DownsizeImage
			// returns false, the original path is passed to native code instead.
			case CHOOSE_PICTURE:

				picfile = Environment.getExternalStorageDirectory()
						+ "/image.jpg";
				// 打开相册进行选择
				ContentResolver resolver = getContentResolver();
				// 照片的原始资源地址
				Uri originalUri = data.getData();

				String[] filePathColumn = new String[] { MediaStore.Images.Media.DATA };
				// 从系统表中查询指定Uri对应的照片
				Cursor cursor = resolver.query(originalUri, filePathColumn,
						null, null, null);

				String file_name = "";
				// A null cursor means the Uri could not be queried, so the Uri's own path is used
				// as the file path. A cursor without a row or a path column gives no file.
				if (cursor != null) {
					// 获得照片的存储路径
					int column_index = cursor
							.getColumnIndex(MediaStore.Images.Media.DATA);

					file_name = column_index >= 0 && cursor.moveToFirst()
							? cursor.getString(column_index) : null;
					cursor.close();
				} else {
					file_name = originalUri.getPath();
				}

				if (file_name != null) {
					if (!UploadPhoto.DownsizeImage(file_name, picfile)) {
						picfile = file_name;
					}
					nativeFileCallBack(picfile);
				}

				break;
			// The camera wrote straight to image.jpg, the EXTRA_OUTPUT set in showPicturePicker,
			// so that file is shrunk in place and its path is sent whatever DownsizeImage returns.
			case TAKE_PICTURE:
				picfile = Environment.getExternalStorageDirectory()
						+ "/image.jpg";

				UploadPhoto.DownsizeImage(picfile, picfile);
				nativeFileCallBack(picfile);
				break;
			// Reached only with RESULT_OK, because this switch sits inside that check.
			case PLATFORM_LOGIN:
				GamePlatform.platformLoginCallBack(requestCode, resultCode, data);
				break;
			}
		}
	}

	private static native void nativeFileCallBack(String name);

	/**
	 * Items are listed as camera, then album, so their indexes equal TAKE_PICTURE and
	 * CHOOSE_PICTURE.
	 */
	public void showPicturePicker(final Context context) {
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
				context);

		builder.setTitle("图片来源");
		builder.setNegativeButton("取消", null);
		builder.setItems(new String[] { "拍照", "相册" },
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case TAKE_PICTURE:
							Intent openCameraIntent = new Intent(
									MediaStore.ACTION_IMAGE_CAPTURE);
							openCameraIntent
									.putExtra(
											MediaStore.EXTRA_OUTPUT,
											Uri.fromFile(new File(
													Environment
															.getExternalStorageDirectory(),
													"image.jpg")));
							startActivityForResult(openCameraIntent,
									TAKE_PICTURE);
							break;
						case CHOOSE_PICTURE:
							Intent openAlbumIntent = new Intent(
									Intent.ACTION_GET_CONTENT);
							openAlbumIntent.setType("image/*");
							startActivityForResult(openAlbumIntent,
									CHOOSE_PICTURE);
							break;
						}
					}
				});

		builder.create().show();
	}

	@Override
	public void callChargeActivity(String payIndex, String goodsName,
			String payMoney, final String callbackInfo) {
		PaymentCalled.startPayIndex(this, payIndex, goodsName, payMoney,
				callbackInfo);
	}
}
