/*
 * Handles voice-message recording and playback for native game code, which calls in through the
 * static jni methods on one shared instance. Recording moves a static state from not-recording to
 * recording to ended. A timer thread samples loudness every 200 ms and stops at 15 s, and stopRec
 * deletes clips under 300 ms and uploads the rest. Playback plays a cached file, or queues the key
 * for a download thread that fetches the file and then plays it. Results reach native code only
 * through a locked list of RecOrder entries that sendOrder drains. Dialog changes go as messages
 * to the game's UI handler, which calls handleMsg.
 */
package com.lt.game.soundrecorder;

import android.app.Dialog;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.telrelix.util.FileUtil;
import com.telrelix.util.Log;
import com.lt.game.sgcards.GameEngine;
import com.lt.version.util.Ad;
import com.ltgame.game.sgcards.c360.R;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.concurrent.LinkedBlockingQueue;

import org.lt.update.PathAndUrl;

public class SGHBSoundRec {
	/**
	 * One pending native callback: the clip key, an RSCCode_* event, and an extra value such as
	 * the duration in seconds or -1.
	 */
	static class RecOrder {
		public RecOrder(String k, int o, long a) {
			key = k;
			order = o;
			additionl = a;
		}

		String key;
		int order;
		long additionl;
	}

	private static SGHBSoundRec sgrec;
	/**
	 * 15000 ms cap checked by recThread; a value of 0 turns the cap off, since the loop tests
	 * MAX_TIME != 0.
	 */
	private static int MAX_TIME = 1000 * 15;
	/**
	 * Recordings shorter than this many ms are deleted instead of uploaded.
	 */
	private static int MIN_TIME = 300;
	private static int RECORD_NO = 0;
	private static int RECORD_ING = 1;
	private static int RECODE_END = 2;
	/**
	 * Holds RECORD_NO, RECORD_ING or RECODE_END; it is static and read by the timer thread as well
	 * as the caller.
	 */
	private static int RECODE_STATE = 0;
	/**
	 * Advanced 200 at a time by recThread, so it counts in 200 ms steps.
	 */
	private static long recodeTime = 0;
	/**
	 * Latest peak amplitude; setDialogImage maps it to a level image.
	 */
	private static double voiceValue = 0.0;
	private static int RSCCode_DloadBegin = 1;
	private static int RSCCode_DloadOK = 2;
	private static int RSCCode_DloadError = 3;
	private static int RSCCode_PlayBegin = 4;
	private static int RSCCode_PlayEnd = 5;
	private static int RSCCode_recEnd = 6;
	private ImageView recDialogImg;
	private SGAudioRecorder mr;
	private Thread recordThread;
	private TextView recText;
	public static LinkedList<RecOrder> recorders = new LinkedList<RecOrder>();
	private Dialog recDialog;
	// 录音屏显计时线程
	private Runnable recThread = new Runnable() {
		public void run() {
			Looper.prepare();
			recodeTime = 0;
			// The loop ends once stopRec moves the state away from RECORD_ING, whether stopRec
			// runs here or on another thread.
			while (RECODE_STATE == RECORD_ING) {
				if (recodeTime >= MAX_TIME && MAX_TIME != 0) {
					stopRec();
				} else {
					try {
						Thread.sleep(200);
						recodeTime += 200;
						// Checked again after the sleep, because stopRec may have run meanwhile
						// and released mr.
						if (RECODE_STATE == RECORD_ING) {
							voiceValue = mr.getAmplitude();
							setRecMsg(3, null);
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
	};

	// -----------------------播放部分-------------
	private MediaPlayer recPlayer;
	/**
	 * Key of the clip last handed to the player; the completion and prepare listeners report
	 * whatever it holds when they fire.
	 */
	private String curKey;
	private Runnable downRun = new Runnable() {
		@Override
		public void run() {
			// Runs for the life of the instance; take blocks until a key is queued.
			while (true) {
				try {
					String key = downList.take();
					// Without a download base address (set by jniSetRecAddress), the key is
					// reported as a download error without fetching.
					if (PathAndUrl.REC_DOWN_URL == null) {
						soundRecCallBackTmp(key, RSCCode_DloadError, 0);
						continue;
					}
					Ad ad = new Ad();
					ad.setIdent(99998);
					ad.setTitle("rec_download");
					ad.setFileName(key + ".amr");
					ad.setDownloadAddress(PathAndUrl.REC_DOWN_URL + key + ".amr");
					ad.setSize("0");
					soundRecCallBackTmp(key, RSCCode_DloadBegin, 0);
					// Targets the same rec/<key>.amr path that addDownload checks and playRec
					// reads.
					boolean r = SGRecorderHttpConn.downFileFormNet(ad.getDownloadAddress(),
							PathAndUrl.RESOURCES_PATH, ad.getFileName(), "rec/" + ad.getFileName(), ad, null, true);
					if (r) {
						soundRecCallBackTmp(key, RSCCode_DloadOK, 0);
						// Playback starts right away on this download thread.
						playRec(key);
					} else {
						soundRecCallBackTmp(key, RSCCode_DloadError, 0);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	};
	/**
	 * Holds at most 50 keys; put in addDownload blocks while the queue is full.
	 */
	private LinkedBlockingQueue<String> downList = new LinkedBlockingQueue<String>(50);
	private Thread downThread;

	/**
	 * Created lazily on first use, without locking; construction also starts the download thread.
	 */
	public static SGHBSoundRec getInstance() {
		if (sgrec == null) {
			sgrec = new SGHBSoundRec();
		}
		return sgrec;
	}

	/**
	 * Each construction starts one more download worker that reads this instance's queue.
	 */
	public SGHBSoundRec() {
		downThread = new Thread(downRun);
		downThread.start();
	}

	// 删除本地音频
	public void delLocalFile() {
		FileUtil.deleteFile(new File(PathAndUrl.RESOURCES_PATH + "rec/"));
	}

	public void addDownload(String key) {
		File file = new File(PathAndUrl.RESOURCES_PATH + "rec/" + key + ".amr");
		// A cached file plays at once and skips the download queue.
		if (file.exists()) {
			playRec(key);
		} else {
			try {
				downList.put(key);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	public void playRec(String key) {
		try {
			// Any old player is stopped and released with errors ignored (on the first call
			// recPlayer is null and the throw is caught), and finally always puts a new player in
			// place.
			if (recPlayer.isPlaying()) {
				recPlayer.stop();
			}
			recPlayer.release();
		} catch (Exception e) {
		} finally {
			recPlayer = new MediaPlayer();
		}
		curKey = key;
		try {
			recPlayer.setDataSource(PathAndUrl.RESOURCES_PATH + "rec/" + key + ".amr");
			recPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) {
					mp.stop();
					mp.release();
					soundRecCallBackTmp(curKey, RSCCode_PlayEnd, 0);
				}
			});
			recPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {// preparing结束时回调
				@Override
				public void onPrepared(MediaPlayer mp) {
					mp.start();
					soundRecCallBackTmp(curKey, RSCCode_PlayBegin, 0);
				}
			});
			// Playback begins in onPrepared, which also reports RSCCode_PlayBegin.
			recPlayer.prepare();// 同步准备
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	public static void jniPlayRec(String key) {
		getInstance().addDownload(key);
	}

	public static void jniStopRec() {
		getInstance().stopRec();
	}

	public static void jniStartRec(String key) {
		getInstance().startRec(key);
	}

	public static void jniStopPlayRec(String key) {
		getInstance().stopPlay(key);
	}

	public static void jniSetRecAddress(String upAddr, String downAddr) {
		// A clip's download address becomes downAddr + key + ".amr".
		PathAndUrl.REC_DOWN_URL = downAddr;
		PathAndUrl.REC_UPLOAD_URL = upAddr;
	}

	// -----------------------UI功能--------------
	public void setRecMsg(int key, String[] values) {
		// Puts the code under "reckey" and optional strings under "recmessage" for handleMsg on
		// the UI thread: 3 level, 4 show dialog, 5 dismiss, 6 end info, 7 progress, 8 upload
		// result.
		Message msg = new Message();
		msg.what = GameEngine.MSG_FOR_REC;
		Bundle bundle = new Bundle();
		bundle.putInt("reckey", key);
		bundle.putStringArray("recmessage", values);
		msg.setData(bundle);
		GameEngine.mGamePlatformUIHandler.sendMessage(msg);
	}

	public void startRec(String name) {
		// Any playback is stopped before recording begins.
		stopPlay(null);
		// A call while already recording is ignored.
		if (RECODE_STATE != RECORD_ING) {
			mr = new SGAudioRecorder(name);
			RECODE_STATE = RECORD_ING;
			// The dialog is requested before mr.start, so it appears even when starting fails.
			setRecMsg(4, null);
			try {
				mr.start();
			} catch (Exception e) {
				// A recorder that did not start ends at once, as a failed stop does.
				e.printStackTrace();
				RECODE_STATE = RECORD_NO;
				new File(mr.audioSavePath).delete();
				setRecMsg(6, new String[] { "0" });
				soundRecCallBackTmp(mr.recName, RSCCode_recEnd, -1);
				setRecMsg(5, null);
			}
			// After a failed start the thread still runs, but its loop exits at once because the
			// state is back to RECORD_NO.
			recordThread = new Thread(recThread);
			recordThread.start();
		}

	}

	/** 停止录音 */
	public void stopRec() {
		if (RECODE_STATE == RECORD_ING) {
			// Set before stopping, so the timer loop exits and no more amplitude reads reach the
			// released recorder.
			RECODE_STATE = RECODE_END;
			try {
				mr.stop();
				voiceValue = 0.0;
				// For example, stopping at 200 ms gives 200 < 300, so the file is deleted and -1
				// is reported.
				if (recodeTime < MIN_TIME) {
					RECODE_STATE = RECORD_NO;
					new File(mr.audioSavePath).delete();
					setRecMsg(6, new String[] { "0" });
					soundRecCallBackTmp(mr.recName, RSCCode_recEnd, -1);
				} else {
					setRecMsg(6, new String[] { "1" });
					// The upload runs on the calling thread. Duration is whole seconds, at least
					// 1: 1800 ms gives 1, and 400 ms gives 0, raised to 1.
					if (SGRecorderHttpConn.post(mr.recName)) {
						int s = (int) (recodeTime / 1000);
						if (s < 1) {
							s = 1;
						}
						soundRecCallBackTmp(mr.recName, RSCCode_recEnd, s);
					} else {
						soundRecCallBackTmp(mr.recName, RSCCode_recEnd, -1);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				RECODE_STATE = RECORD_NO;
				new File(mr.audioSavePath).delete();
				setRecMsg(6, new String[] { "0" });
				soundRecCallBackTmp(mr.recName, RSCCode_recEnd, -1);
			} finally {
				// The dialog is dismissed in every outcome.
				setRecMsg(5, null);
			}
		}
	}

	public void setDialogImage() {
		// Values that fall exactly on a boundary, such as 200.0 or 400, match no branch and leave
		// the image as it was.
		if (voiceValue < 200.0) {
			recDialogImg.setImageResource(R.drawable.record_animate_01);
		} else if (voiceValue > 200.0 && voiceValue < 400) {
			recDialogImg.setImageResource(R.drawable.record_animate_02);
		} else if (voiceValue > 400.0 && voiceValue < 800) {
			recDialogImg.setImageResource(R.drawable.record_animate_03);
		} else if (voiceValue > 800.0 && voiceValue < 1600) {
			recDialogImg.setImageResource(R.drawable.record_animate_04);
		} else if (voiceValue > 1600.0 && voiceValue < 3200) {
			recDialogImg.setImageResource(R.drawable.record_animate_05);
		} else if (voiceValue > 3200.0 && voiceValue < 5000) {
			recDialogImg.setImageResource(R.drawable.record_animate_06);
		} else if (voiceValue > 5000.0 && voiceValue < 7000) {
			recDialogImg.setImageResource(R.drawable.record_animate_07);
		} else if (voiceValue > 7000.0 && voiceValue < 10000) {
			recDialogImg.setImageResource(R.drawable.record_animate_08);
		} else if (voiceValue > 10000.0 && voiceValue < 14000) {
			recDialogImg.setImageResource(R.drawable.record_animate_09);
		} else if (voiceValue > 14000.0 && voiceValue < 17000) {
			recDialogImg.setImageResource(R.drawable.record_animate_10);
		} else if (voiceValue > 17000.0 && voiceValue < 20000) {
			recDialogImg.setImageResource(R.drawable.record_animate_11);
		} else if (voiceValue > 20000.0 && voiceValue < 24000) {
			recDialogImg.setImageResource(R.drawable.record_animate_12);
		} else if (voiceValue > 24000.0 && voiceValue < 28000) {
			recDialogImg.setImageResource(R.drawable.record_animate_13);
		} else if (voiceValue > 28000.0) {
			recDialogImg.setImageResource(R.drawable.record_animate_14);
		}

	}

	public void stopPlay(String key) {
		if (curKey != null) {
			// The clip that was playing is reported as ended before the key is cleared.
			soundRecCallBackTmp(curKey, RSCCode_PlayEnd, 0);
		}
		curKey = null;
		if (recPlayer != null) {
			try {
				if (recPlayer.isPlaying()) {
					recPlayer.stop();
				}
				recPlayer.release();
			} catch (Exception e) {
				// The return still runs finally first, so recPlayer ends up null either way.
				return;
			} finally {
				recPlayer = null;
			}
		}

	}

	private void showVoiceDialog() {
		recDialog = new Dialog(GameEngine.gameContext, R.style.DialogStyle) {
			@Override
			public boolean onKeyDown(int keyCode, KeyEvent event) {
				// Returning false skips the dialog's own key handling, so keys such as back do not
				// close it while recording.
				if (RECODE_STATE == RECORD_ING) {
					return false;
				} else {
					return super.onKeyDown(keyCode, event);
				}
			}
		};
		recDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		recDialog.setContentView(R.layout.sound_rec_dialog);
		recDialogImg = (ImageView) recDialog.findViewById(R.id.dialog_img);
		recText = (TextView) recDialog.findViewById(R.id.textView1);
		recText.setText(R.string.rec_ing);
		recDialog.show();
		recDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	private void recEndInfo(int re) {
		// 0 means too short and switches to the short-clip image; 1 means uploading.
		switch (re) {
		case 0:
			recDialogImg.setImageResource(R.drawable.voice_to_short);
			recText.setText(GameEngine.gameContext.getResources().getString(R.string.rec_time_short));
			break;
		case 1:
			recText.setText(GameEngine.gameContext.getResources().getString(R.string.rec_upload));
			break;
		}
	}

	public void updateProgress(String s) {
		recText.setText(GameEngine.gameContext.getResources().getString(R.string.rec_upload) + s);
	}

	public void uploadEnd(int r) {
		if (r == 0) {
			recText.setText(GameEngine.gameContext.getResources().getString(R.string.rec_upload_ok));
		} else {
			recText.setText(GameEngine.gameContext.getResources().getString(R.string.rec_upload_fail));
		}
	}

	public void handleMsg(Message message) {
		switch (message.getData().getInt("reckey")) {
		case 6:
			// Codes 6 and 8 parse the first "recmessage" string as an int and need a non-null
			// array.
			recEndInfo(Integer.valueOf(message.getData().getStringArray("recmessage")[0]));
			break;
		case 8:
			uploadEnd(Integer.valueOf(message.getData().getStringArray("recmessage")[0]));
			break;
		case 3:
			setDialogImage();
			break;
		case 7:
			updateProgress(message.getData().getStringArray("recmessage")[0]);
			break;
		case 4:
			showVoiceDialog();
			break;
		case 5:
			if (recDialog != null) {
				// Dismissal waits 1 s on a separate thread so the final text stays visible.
				new Thread(new Runnable() {
					public void run() {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
						recDialog.dismiss();
					}
				}).start();
			}
			break;
		}
	}

	// ------------------------------java----cpp-------------------
	private static native void soundRecCallBack(String key, int order, long additionl);

	/**
	 * Events are queued rather than sent to native code here; a null key is logged and stored as
	 * "null_str".
	 */
	private static void soundRecCallBackTmp(String key, int order, long additionl) {
		synchronized (recorders) {
			if (key == null) {
				Log.e("--SanGuoHot REC", "Key is null!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
				key = "null_str";
			}
			recorders.addLast(new RecOrder(key, order, additionl));
		}
	}

	/**
	 * Entries are added at the tail, so they are delivered oldest first. Each is removed only
	 * after its native call returns.
	 */
	public static void sendOrder() {
		// The lock is held across the native calls, so threads adding events wait until the drain
		// finishes.
		synchronized (recorders) {
			while (!recorders.isEmpty()) {
				RecOrder order = recorders.getFirst();
				soundRecCallBack(order.key, order.order, order.additionl);
				recorders.removeFirst();
			}
		}
	}
}
