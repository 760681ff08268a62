/*
 * Sits between the splash screen and UpdateActivity. On start it checks connectivity first.
 * Without a network it shows a non-cancelable dialog that either opens wireless settings or exits
 * the process. With a network, a stored resource type other than the string "null" sends it
 * straight to UpdateActivity. Otherwise it shows a GL surface whose renderer records "pvr" and
 * posts MSG_UPDATE through the static context; the handler then starts UpdateActivity. context
 * must be set before the GL thread calls sendMsg.
 */
package org.cocos2dx.down;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.LinearLayout;

import com.lt.game.sgcards.VersionInfo;
import com.lt.version.util.Utils;
import com.ltgame.game.sgcards.c360.R;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.lt.update.UpdateActivity;

public class StartupActivity extends Activity {

	/**
	 * Non-null while the no-network dialog is showing. onStart skips all checks while it is set,
	 * and each button clears it.
	 */
	AlertDialog dialogSettingNetWork = null;

	public static final int MSG_UPDATE = 1;
	/**
	 * The renderer and the handler reach this activity through this field.
	 */
	public static StartupActivity context;
	/**
	 * Created on the main thread together with the activity, so sendMsg from the GL render thread
	 * runs startUpdateActivty on the main thread.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_UPDATE:
				startUpdateActivty(context);
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Returns true for every key, which consumes all key presses, Back included.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return true;
	}

	protected void onStart() {
		super.onStart();
		// 监测网络状态
		if (dialogSettingNetWork == null) {
			if (!Utils.IsNetworkAvailable(this)) {
				dialogSettingNetWork = new AlertDialog.Builder(this)
						.setTitle("没有网络连接 点击设置打开网络 ")
						.setPositiveButton("OK",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {
										Intent intent = null;
										// SDK_INT above 10 uses the wireless settings action.
										// Older versions name the settings component directly.
										if (Build.VERSION.SDK_INT > 10) {
											intent = new Intent(
													Settings.ACTION_WIRELESS_SETTINGS);
										} else {
											intent = new Intent("/");
											ComponentName cm = new ComponentName(
													"com.android.settings",
													"com.android.settings.WirelessSettings");
											intent.setComponent(cm);
											intent.setAction("android.intent.action.VIEW");
										}
										dialogSettingNetWork = null;
										startActivityForResult(intent, 0);
									}
								})
						.setNegativeButton("",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {
										dialogSettingNetWork = null;
										System.exit(0);
									}
								}).setCancelable(false).show();

				// The update check is deferred to a later onStart, for example when the user
				// returns from settings.
				return;
			}
			if (VersionInfo.getResourceType(this).equals("null") == false) {
				startUpdateActivty(this);
			} else {
				setContentView(R.layout.main);

				LinearLayout layoutMain = new LinearLayout(this);
				layoutMain.addView(new StartupGLView(this));
				setContentView(layoutMain);
				// Set after the view is added. onSurfaceCreated runs later on the GL thread once
				// the surface exists and dereferences it.
				context = this;
			}
		}
	}

	class StartupGLView extends GLSurfaceView {
		Context mContext = null;

		public StartupGLView(Context ctx) {
			super(ctx);
			mContext = ctx;
			initView();
		}

		public StartupGLView(Context ctx, AttributeSet attr) {
			super(ctx, attr);
			mContext = ctx;
			initView();
		}

		protected void initView() {
			Render ren = new Render();
			setFocusableInTouchMode(true);
			setRenderer(ren);
		}

		class Render implements GLSurfaceView.Renderer {
			public void onDrawFrame(GL10 gl) {
			}

			public void onSurfaceChanged(GL10 gl, int width, int height) {
			}

			/**
			 * Runs on the GL thread whenever the surface is created. The extensions string is only
			 * printed, and the resource type is set to "pvr" regardless of it.
			 */
			public void onSurfaceCreated(GL10 gl, EGLConfig config) {
				String extensions = gl.glGetString(GL10.GL_EXTENSIONS);
				System.out.printf("the openGL option GL_EXTENSIONS is: %s",
						extensions);
				VersionInfo.setResourceType(mContext, "pvr");
				context.sendMsg(StartupActivity.MSG_UPDATE);
			}
		}
	}

	public void sendMsg(int what) {
		Message msg = new Message();
		msg.what = what;
		mHandler.sendMessage(msg);
	}

	/**
	 * Starts UpdateActivity from this instance but finishes the context passed in. Both callers
	 * pass this activity.
	 */
	void startUpdateActivty(Context context) {
		Intent intent = new Intent(this, UpdateActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		((StartupActivity) context).finish();
		Log.i("StartupActivity", "activity end -- 2");
	}
}
