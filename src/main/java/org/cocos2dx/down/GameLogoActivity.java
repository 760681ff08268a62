/*
 * Shows a splash screen chosen by platform, then moves on to StartupActivity. onStart builds a
 * Handler whose message 1 starts StartupActivity with CLEAR_TOP and finishes this activity.
 * startgame only posts that message, so it can be called from the worker thread or from click
 * listeners. GamePlatform.getPlatform() decides what reaches startgame: a 3-second thread, either
 * of two buttons, an immediate call, or, for the listed platforms in the empty case, nothing in
 * this class.
 */
package org.cocos2dx.down;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import com.lt.game.platform.GamePlatform;
import com.ltgame.game.sgcards.c360.R;

public class GameLogoActivity extends Activity 
{
	/**
	 * Assigned in onStart. startgame dereferences it, so startgame may only run after onStart has
	 * set it.
	 */
	private Handler handler = null;
	/**
	 * Becomes true once logoThread's 3000 ms wait completes, and that ends the thread's loop.
	 */
	private boolean isHasLogo = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
	}
	@Override
	protected void onPause()
	{
		super.onPause();
	}
	@Override
	protected void onResume() 
	{
		super.onResume();
	}	
	@Override
	protected void onStart() 
	{
		super.onStart();
		// 初始化 handler
		handler = new Handler()
		{
			public void handleMessage(Message msg){
				switch (msg.what) {
				case 1:
					Intent intent = new Intent(GameLogoActivity.this,
							StartupActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					GameLogoActivity.this.startActivity(intent);
					GameLogoActivity.this.finish();
					Log.i("GameLogoActivity", "activity end -- 1");
					break;
				default:
					break;
				}
				
			}
			};
		// 界面
		switch( GamePlatform.getPlatform()) 
		{
		// The DX and DL platforms show the logo and start the game 3 seconds later from a worker thread.
		case GamePlatform.GAME_PLATFORM_DX:
		case GamePlatform.GAME_PLATFORM_DL:	
			{
				setContentView(R.layout.logo);	
				// 新建线程
				Thread logoThread = new Thread(new GameLogoActivity.logoThread());
				logoThread.start();			
				break; 
			}
		// The YD platform waits for either button; both start the game.
		case GamePlatform.GAME_PLATFORM_YD:
			{
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				setContentView(R.layout.logo_yd);	
				Button btnyes=(Button)findViewById(R.id.music_yes);
				btnyes.setOnClickListener(new OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{
						GameLogoActivity.this.startgame();							
					}
				});
				Button btnno=(Button)findViewById(R.id.music_no);
				btnno.setOnClickListener(new OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{
						GameLogoActivity.this.startgame();							
					}
				});
				
				break; 
			}
		// For these platforms onStart sets no layout and does not call startgame, so nothing in
		// this class leaves this activity.
		case GamePlatform.GAME_PLATFORM_UC:
		case GamePlatform.GAME_PLATFORM_91:
		case GamePlatform.GAME_PLATFORM_SINA:
		case GamePlatform.GAME_PLATFORM_SKY:
		case GamePlatform.GAME_PLATFORM_BD:
		case GamePlatform.GAME_PLATFORM_QQ:
		case GamePlatform.GAME_PLATFORM_OPPO:
		case GamePlatform.GAME_PLATFORM_AZ:
			{
				break;
			}
		// Any other platform value skips the logo and posts the start message at once.
		default:
			{
				startgame();
				break;
			}
		}
		
		
	}
	// 线程
	public class logoThread implements Runnable 
	{
		public void run() 
		{
			// The sleep normally runs once: after 3000 ms the flag is set and startgame posts the
			// message. If the sleep is interrupted, the flag stays false and the loop waits
			// another full 3000 ms.
			while(false == isHasLogo)
			{
				try 
				{
					Thread.sleep(3000);		
					// logo结束
					isHasLogo = true;
					// 开始游戏
					GameLogoActivity.this.startgame();
				} 
				catch (InterruptedException e) 
				{
					e.printStackTrace();
				}
			}
		}
	}
	// 开始游戏
	public void startgame()
	{		
		Message msg = new Message();
		msg.what = 1;
		handler.sendMessage(msg);
	}
	 
}
