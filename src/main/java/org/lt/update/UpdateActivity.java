/*
 * Runs the game's startup update: the activity starts a background MainThread state machine that
 * unpacks the bundled apk, asks the update server about apk and resource versions, can download a
 * new apk or resource zip over resumable HTTP, unzips resources and checks the file list before
 * the game starts. The thread reports each step by posting numbered messages to the handler from
 * GeneralHandler, and the notify methods here build the dialogs the user answers. The running
 * thread is kept on the application object, not the activity, so onResume can find it again and
 * start a new one if it has ended. In DOWNLOAD_QUERY the thread idles until the confirm button of
 * the download dialog sets DOWNLOAD_RES.
 */
package org.lt.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telrelix.util.SysCaller;
import com.telrelix.xbox.appmanager.AppManagerActivity;
import com.telrelix.xbox.filemanager.JMExplorerActivity;
import com.lt.game.sgcards.GameEngine;
import com.lt.game.sgcards.NetConstant;
import com.lt.game.sgcards.VersionInfo;
import com.lt.version.service.VersionService;
import com.lt.version.thread.DownThread;
import com.lt.version.util.Ad;
import com.lt.version.util.JoyConstants;
import com.lt.version.util.JoyFileUtil;
import com.lt.version.util.LogUtils;
import com.lt.version.util.Utils;
import com.ltgame.game.sgcards.c360.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.cocos2dx.down.LtZipCurVersion;
import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateActivity extends Activity {

	/**
	 * Starting state for every new MainThread, copied into its state field at construction; 0 is
	 * WAIT.
	 */
	public static int msg_state = 0;
	TextView titleView;
	TextView progressView;
	ProgressBar pBar;
	/**
	 * These static values are filled by processCommand from a cmd 1 reply and stay at their
	 * defaults until an apk check has been answered.
	 */
	private static String officeUrl = null;
	private static String forumHelpUrl = null;
	public static String forumHomeUrl = null;
	public static String ServerResUrl = null;
	public static String isNewUser = "0";
	public static String musicFlag = null;
	public static String qqUrl = null;
	/**
	 * Holds at most one dialog: each notify method shows nothing while this is non-null. It is
	 * cleared by the download dialog's confirm button and by onResume once the dialog is no longer
	 * showing.
	 */
	Dialog mDialog = null;
	/**
	 * True between onStart or onResume and onDestroy; read through isActive().
	 */
	private static Boolean isActive = false;

	Handler mHandler;

	/**
	 * Maps the server's new_user text to a number: "0" gives 0, any other value gives 1; before
	 * any reply the default "0" gives 0.
	 */
	public static int getIsNewUser() {
		return isNewUser.equals("0") ? 0 : 1;
	}

	/**
	 * "1" gives 1, "2" gives 2, anything else 0. musicFlag stays null until a cmd 1 reply has been
	 * processed, so this must only be called after that.
	 */
	public static int getMusicFlag() {
		if (musicFlag.equals("1")) {
			return 1;
		}
		if (musicFlag.equals("2")) {
			return 2;
		}
		return 0;
	}

	/**
	 * Returns the text before the first colon, so "abc:123" gives "abc"; a value without a colon
	 * comes back whole. qqUrl is set only through setQQUrl.
	 */
	public static String getQQUrl() {
		return qqUrl.split(":")[0];
	}

	public static Boolean isActive() {
		synchronized (isActive) {
			return isActive;
		}
	}

	/**
	 * Each run iteration executes the step for the current state, and the step calls setState to
	 * choose the next one. Usual path: WAIT, PRE_EXTRACT_APK, CHECK_APK, then EXTRACT_APK and
	 * CHECK_RES when the server offers no new apk, then EXTRACT_RES or DOWNLOAD_QUERY, and finally
	 * CHECK_RES_LIST and END.
	 */
	public class MainThread extends Thread {
		public static final int PRE_EXTRACT_APK = 1;
		public static final int WAIT = 0;
		public static final int CHECK_APK = 2;
		public static final int EXTRACT_APK = 3;
		public static final int CHECK_RES = 4;
		public static final int DOWNLOAD_QUERY = 5;
		public static final int DOWNLOAD_RES = 6;
		public static final int EXTRACT_RES = 7;
		public static final int CHECK_RES_LIST = 8;
		public static final int END = 9;
		/**
		 * Written by this thread and, through the download dialog, by the UI thread; both go
		 * through the synchronized setState.
		 */
		int state = msg_state;
		/**
		 * The run loop exits when this is true. It is set by END, by a failed unzip and by
		 * stopLogic on the UI thread, and the download loop also checks it to stop in the middle
		 * of a file.
		 */
		private volatile Boolean isFinish = false;
		private boolean isFirstStage = true;

		public Boolean getIsFinish() {
			synchronized (isFinish) {
				return isFinish;
			}
		}

		public void setIsFinish(Boolean isFinish) {
			synchronized (isFinish) {
				this.isFinish = isFinish;
			}
		}

		/**
		 * Download described by the latest reply with updateFlag 1; it is also stored on the
		 * application so a thread created later can pick it up in doDownloadRes.
		 */
		Ad downloadInfo = null;

		MainThread(boolean isFirstStage) {
			this.isFirstStage = isFirstStage;
		}

		/**
		 * Form parameters for the apk check: the shared basic info from Utils.combineBasicInfo
		 * plus the installed apk version.
		 */
		List<NameValuePair> apkReq(Context context) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			Utils.combineBasicInfo(context, "0", params);
			String apkVersion = VersionInfo.getInstance().getApkVersion(
					context);
			params.add(new BasicNameValuePair("apkVersion", apkVersion));
			Log.i(TAG, "Req: apkVersion = " + apkVersion);
			return params;
		}

		/**
		 * Same basic info plus the current resource version and resource type, from which the
		 * server decides whether a resource zip is offered.
		 */
		List<NameValuePair> resReq(Context context) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			Utils.combineBasicInfo(context, "0", params);
			String resVersion = UpdateCheckFile.reGetResVersion();
			params.add(new BasicNameValuePair("resVersion", resVersion));
			Log.i(TAG, "Req: resVersion = " + resVersion);
			String resourceType = VersionInfo
					.getResourceType(context);
			params.add(new BasicNameValuePair("resType", resourceType));
			Log.i(TAG, "Req: resType = " + resourceType);
			return params;
		}

		/**
		 * Posts params to NetConstant.APK_URL, parses the reply as an object holding the array
		 * "file", and passes each element to processCommand, which sets the next state. Returns
		 * false on the timeout marker, an empty reply, a missing array, bad JSON or any exception
		 * thrown by processCommand.
		 */
		boolean doRequest(List<NameValuePair> params, Context context,
				Handler mHandler) {
			String returnStr = null;
			try {
				returnStr = DownThread.postFirstReqToNet(NetConstant.APK_URL,
						params);
				// A reply equal to this text stands for a timed-out connection and counts as a
				// failed request.
				if (returnStr.equals("ConnectTimeoutException")) {
					return false;
				}
				Log.i(TAG, "Req: returnStr = " + returnStr);
				if (returnStr != null && returnStr.length() > 0) {
					JSONArray jA;
					JSONObject js;
					try {
						js = new JSONObject(returnStr);
						jA = js.getJSONArray("file");
						if (jA != null) {
							for (int i = 0; i < jA.length(); i++) {
								processCommand(jA.getJSONObject(i), context);
							}
						}
						// An empty "file" array also returns true; the state is then unchanged and
						// the run loop repeats the same check.
						return true;
					} catch (Exception e) {
						return false;
					}
				}
			} catch (Exception e) {
				return false;
			}
			return false;
		}

		/**
		 * Retries right away by recursion, counting in connectionAgainTime, which run resets to 0
		 * before each CHECK_APK. Trace: counter 0, 1 and 2 each allow another try, and at 3 the
		 * fourth failure posts NetworkError. The state stays CHECK_APK, so the loop starts the
		 * check over with a fresh counter.
		 */
		void doCheckApk() {
			if (!doRequest(apkReq(UpdateActivity.this), UpdateActivity.this,
					mHandler)) {
				if (connectionAgainTime < 3) {
					connectionAgainTime++;
					doCheckApk();
				} else {
					UpdateActivity.this.postMsg(GeneralHandler.NetworkError);
				}
			}
		}

		/**
		 * Reached when the server offers no newer apk; releases the apk again, then goes on to the
		 * resource check on success or back to the apk check on failure.
		 */
		void doExtractApk() {
			File file = new File(PathAndUrl.RESOURCES_PATH);
			if (!file.exists()) {
				file.mkdirs();
			}
			UpdateApkProc uApk = new UpdateApkProc(UpdateActivity.this);
			if (uApk.UpdateReleaseApk()) {
				setState(CHECK_RES);
			} else {
				setState(CHECK_APK);
			}
		}

		/**
		 * Same release, but run before any network check; on failure the state stays
		 * PRE_EXTRACT_APK, so the loop retries it on every iteration, posting ReleaseAssets each
		 * time.
		 */
		void doPreExtractApk() {
			File file = new File(PathAndUrl.RESOURCES_PATH);
			if (!file.exists()) {
				file.mkdirs();
			}
			UpdateApkProc uApk = new UpdateApkProc(UpdateActivity.this);
			if (uApk.UpdateReleaseApk()) {
				setState(CHECK_APK);
			} else {
				setState(PRE_EXTRACT_APK);
			}
		}

		/**
		 * Same retry scheme as doCheckApk, using the resource request.
		 */
		void doCheckRes() {
			if (!doRequest(resReq(UpdateActivity.this), UpdateActivity.this,
					mHandler)) {
				if (connectionAgainTime < 3) {
					connectionAgainTime++;
					doCheckRes();
				} else {
					UpdateActivity.this.postMsg(GeneralHandler.NetworkError);
				}
			}
		}

		/**
		 * CHECK_OK and CHECK_ERR both end the update the same way. CHECK_DOWN fetches one file
		 * into its own directory, with no resume and no progress dialog, then returns to this
		 * state to check again; a failed fetch goes to WAIT and starts the whole sequence over.
		 * Any other result leaves the state unchanged, so the check repeats.
		 */
		void doCheckFileList() {
			UpdateCheckFile uCF = new UpdateCheckFile(UpdateActivity.this);
			switch (uCF.doCheck()) {
			case UpdateCheckFile.CHECK_OK:
			case UpdateCheckFile.CHECK_ERR:
				// Android's media scanner skips a directory that holds a file named .nomedia, so
				// game resources stay out of the device's galleries.
				File file = new File(PathAndUrl.RESOURCES_PATH + ".nomedia");
				if (!file.exists()) {
					try {
						file.createNewFile();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				// Progress data is a two-string array: [0] a text label, empty here, and [1] the
				// percent as text.
				String[] downAllPercent = new String[2];
				downAllPercent[0] = "";
				downAllPercent[1] = String.valueOf(100);
				UpdateActivity.this.postMsg(GeneralHandler.Progress, downAllPercent);
				UpdateActivity.this.postMsg(GeneralHandler.StartGame);
				setState(UpdateActivity.MainThread.END);
				break;
			case UpdateCheckFile.CHECK_DOWN:
				if (downGameFromNet(uCF.getAD(), uCF.getSaveDir(), false, false)) {
					setState(UpdateActivity.MainThread.CHECK_RES_LIST);
				} else {
					Log.i(TAG, "download file " + uCF.getFileName() + " failed");
					setState(UpdateActivity.MainThread.WAIT);
				}
				break;
			default:
				break;
			}
		}

		/**
		 * Without a pending download from the current reply or from the copy saved on the
		 * application, it goes straight to EXTRACT_RES. Names ending in .apk log apk events to the
		 * server and names starting with "res" log resource events. After a successful download an
		 * apk posts Install and ends the thread, a zip is handed to LtZipCurVersion and extracted,
		 * and any other name, like a failed download, goes to WAIT.
		 */
		void doDownloadRes() {
			if (null == downloadInfo) {
				downloadInfo = ((MyApplication) getApplication())
						.getDownInfo();
				if (downloadInfo == null) {
					setState(MainThread.EXTRACT_RES);
					return;
				}
			}
			String fileShotName = downloadInfo.getFileName();
			if (fileShotName.toLowerCase().endsWith(".apk")) {
				DownThread.logToServer("apkdownstart", fileShotName,
						UpdateActivity.this);
			} else if (fileShotName.toLowerCase().startsWith("res")) {
				DownThread.logToServer("downresbegin", fileShotName,
						UpdateActivity.this);
			}
			if (downGameFromNet(downloadInfo, PathAndUrl.RESOURCES_PATH, true,
					true)) {
				if (fileShotName.toLowerCase().endsWith(".apk")) {
					DownThread.logToServer("apkdownend", fileShotName,
							UpdateActivity.this);
					UpdateActivity.this.postMsg(GeneralHandler.Install, fileShotName);
					setState(UpdateActivity.MainThread.END);
				} else if (fileShotName.toLowerCase().endsWith(".zip")) {
					if (fileShotName.toLowerCase().startsWith("res")) {
						DownThread.logToServer("downresend", fileShotName,
								UpdateActivity.this);
					}
					LtZipCurVersion.setZipName(fileShotName);
					setState(UpdateActivity.MainThread.EXTRACT_RES);
				} else {
					setState(UpdateActivity.MainThread.WAIT);
				}
			} else {
				setState(UpdateActivity.MainThread.WAIT);
			}
		}

		/**
		 * On success it posts ResourceCheck and moves to the file-list check. run clears
		 * MyApplication's need-update flag after this step whatever the outcome.
		 */
		void doExtractres() {
			UpdateReleaseZip uRZip = new UpdateReleaseZip(UpdateActivity.this);
			uRZip.resReleaseFileNums = uRZip.getAllFileLen();
			if (!uRZip.unzip()) {
				// the handler restarts the logic (broken zip) or stops it (disk full); a stopped
				// loop just ends
				setIsFinish(true);
				return;
			}
			UpdateActivity.this.postMsg(GeneralHandler.ResourceCheck);
			setState(MainThread.CHECK_RES_LIST);
		}

		/**
		 * Reads cmd and updateFlag from one reply element. cmd 1 stores the site URLs and the user
		 * and music flags, then, with no break, falls through into the cmd 2 handling. With
		 * updateFlag 1 it records the offered file and waits in DOWNLOAD_QUERY for the user.
		 * Otherwise cmd 1 goes to EXTRACT_APK and cmd 2 to EXTRACT_RES, and other cmd values are
		 * ignored.
		 */
		void processCommand(JSONObject js, Context context) {
			try {
				int cmd = js.getInt("cmd");
				int updateFlag = js.getInt("updateFlag");
				switch (cmd) {
				case 1:
					forumHelpUrl = js.getString("forumUrl");
					officeUrl = js.getString("officialUrl");
					forumHomeUrl = js.getString("forumHomeUrl");
					ServerResUrl = js.getString("downUrl");
					isNewUser = js.getString("new_user");
					musicFlag = js.getString("musicFlag");
				case 2:
					if (updateFlag == 1) {
						String url = js.getString("url");
						// Last path segment of the url, so a url ending in /res2.zip gives
						// "res2.zip". It only decides the need-update flag; the saved file takes
						// its name from the "zipName" field.
						String zipName = url.substring(url.lastIndexOf('/') + 1);
						downloadInfo = new Ad();
						downloadInfo.setIdent(Utils.String2Int(js
								.getString("ident")));
						downloadInfo.setTitle(js.getString("title"));
						downloadInfo.setFileName(js.getString("zipName"));
						downloadInfo.setDownloadAddress(url);
						downloadInfo.setSize(js.getString("fileSize"));
						downloadInfo.setVersion(js.getString("newVer"));
						((MyApplication) getApplication())
								.setDownInfo(downloadInfo);
						LtZipCurVersion.checkDownUrl(js.getString("downUrl"));
						if (zipName.toLowerCase().endsWith(".zip")) {
							MyApplication.setNeedUpdateRes(true);
						}
						// The dialog text shows the size given in the reply.
						UpdateActivity.this.postMsg(GeneralHandler.ResourceDownQuery, downloadInfo.getSize());
						setState(DOWNLOAD_QUERY);
					} else {
						if (cmd == 1) {
							setState(EXTRACT_APK);
						} else if (cmd == 2) {
							setState(EXTRACT_RES);
						}
					}
					break;
				default:
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
				// a command it cannot read fails the request, which doRequest's caller retries
				throw new RuntimeException(e);
			}
		}

		/**
		 * Synchronized on the thread object, so one MainThread runs one download at a time. Data
		 * goes to JOY_CACHE_PATH plus the name and is renamed into fileDir only when its length
		 * matches the expected total. The config file written beside it must stay present: the
		 * loop checks for it and stops when it is gone.
		 */
		public synchronized boolean downGameFromNet(Ad info, String fileDir,
				boolean isZip, boolean isNeedDlg) {
			// 下载文件相关
			HttpURLConnection conn = null;
			InputStream inStream = null;
			BufferedInputStream bis = null;
			RandomAccessFile file = null;
			long downLength = 0l;
			String url = info.getDownloadAddress();
			String fileId = info.getFileName();
			try {
				// Keeps the name to a single path element so the cache and target paths stay
				// inside their directories.
				if (!isPlainFileName(fileId)) {
					Log.i(TAG, "invalid file name : " + fileId);
					UpdateActivity.this.postMsg(GeneralHandler.NetworkError);
					return false;
				}
				File f = new File(fileDir);
				if (!f.exists()) {
					f.mkdirs();
				}
				File fTemp = new File(JoyConstants.JOY_CACHE_PATH);
				if (!fTemp.exists()) {
					fTemp.mkdirs();
				}
				// The existing-file check looks in RESOURCES_PATH, not fileDir; a file already
				// there counts as downloaded.
				File fInstall = new File(PathAndUrl.RESOURCES_PATH + fileId);
				if (fInstall.exists()) {
					return true;
				}
				File fCache = new File(JoyConstants.JOY_CACHE_PATH + fileId);
				String configStr[] = new String[5];
				configStr[0] = String.valueOf(info.getIdent());
				configStr[1] = info.getTitle();
				configStr[2] = info.getFileName();
				configStr[3] = info.getDownloadAddress();
				configStr[4] = info.getSize();
				JoyFileUtil.createCacheConfigFile(fileId + JoyConstants.ConfigAppend,
						configStr);
				File fConfig = new File(JoyConstants.JOY_CACHE_PATH + fileId
						+ JoyConstants.ConfigAppend);
				// Only zip downloads resume from the cached length; for others downLength stays 0
				// and the whole file is written from offset 0. The age check allows 1000 ms.
				if (fCache.exists() && isZip) {
					downLength = fCache.length();
					if (fCache.lastModified() > System.currentTimeMillis() - 1000) {
						// 当前文件正在下载，等待下次触发
						LogUtils.Debug("netconnect", " others thread is running:--"
								+ fileId + ":" + String.valueOf(downLength));
						return false;
					}
				}
				byte[] buffer = new byte[1024 * 10];
				URL dataFileUrl = new URL(url);
				conn = (HttpURLConnection) dataFileUrl.openConnection();
				conn.setAllowUserInteraction(true);
				conn.setRequestProperty("User-Agent", "NetFox");
				// Asks for the bytes from the cached length to the end, e.g. 40960 cached bytes
				// give "bytes=40960-".
				conn.setRequestProperty("RANGE", "bytes=" + downLength
						+ "-");
				conn.setRequestProperty("Content-Type",
						"application/octet-stream");
				conn.setRequestMethod("GET");
				conn.setRequestProperty("Accept",
						"application/octet-stream, */*");
				conn.setRequestProperty("Connection", "Keep-Alive");
				conn.setConnectTimeout(10000);
				conn.setReadTimeout(10000);
				// For a 206 reply this is the remaining length, so the total below adds the cached
				// part: 40960 cached plus 59040 remaining gives 100000.
				long contentLength = conn.getContentLength();
				Log.i(TAG, "download : " + url);
				if (conn.getResponseCode() != 200
						&& conn.getResponseCode() != 206) {
					UpdateActivity.this.postMsg(GeneralHandler.NetworkError);
					Log.i(TAG, "download error");
					return false;
				}
				// A 200 reply means the server ignored the range and sent the whole file, so its
				// length alone is the total.
				if (conn.getResponseCode() == 200) {
					// the whole file came, not the rest: write it from the start
					downLength = 0;
				}
				file = new RandomAccessFile(fCache, "rw");
				file.seek(downLength);
				inStream = conn.getInputStream();
				bis = new BufferedInputStream(inStream);
				long totalFileLength = contentLength + downLength;
				int len = 0;
				boolean isDown = true;
				// Starting percent, e.g. 40960 of 100000 gives 40.
				int lastPercent = (int) ((downLength * 100) / totalFileLength);
				// Stops at the total, at end of stream, when the finish flag is set, when the
				// config file is gone, or on an exception.
				while (isDown && downLength < totalFileLength) {
					try {
						len = bis.read(buffer);
						if (len == -1) {
							UpdateActivity.this.postMsg(GeneralHandler.NetworkError);
							break;
						} else if (len <= 0) {
							UpdateActivity.this.postMsg(GeneralHandler.NetworkError);
						}
						// Checked before each write, so stopLogic halts the download within one 10
						// KB buffer.
						if (getIsFinish()) {
							break;
						} else {
							file.write(buffer, 0, len);
							downLength += len;
						}
						if (isNeedDlg) {
							String[] downPercent = new String[2];
							// For 40960 of 100000 bytes this gives "40K/97K" and the percent "40".
							downPercent[0] = Long.toString((downLength / 1024))
									+ "K/" + Long.toString((totalFileLength / 1024)) + "K";
							downPercent[1] = Long.toString((downLength * 100)
									/ totalFileLength);
							UpdateActivity.this.postMsg(GeneralHandler.Progress, downPercent);
							pushDownloadInfo(totalFileLength, downLength);
						}
						// The config file is checked while lastPercent is 0 or once the percent is
						// at least 2 above lastPercent, and lastPercent rises by one per check.
						// From 40, a read reaching 42 checks and sets 41, another at 42 does not,
						// and one at 43 checks again.
						if (lastPercent == 0
								|| ((int) ((downLength * 100) / totalFileLength)) - 1 > lastPercent) {
							lastPercent++;
							if (!fConfig.exists()) {
								isDown = false;
								break;
							}
						}
					} catch (SocketException e) {
						e.printStackTrace();
						UpdateActivity.this.postMsg(GeneralHandler.NetworkError);
						break;
					} catch (SocketTimeoutException e) {
						e.printStackTrace();
						UpdateActivity.this.postMsg(GeneralHandler.NetworkError);
						break;
					} catch (IOException e) {
						e.printStackTrace();
						UpdateActivity.this.postMsg(GeneralHandler.DiskFull);
						break;
					} catch (Exception e) {
						e.printStackTrace();
						UpdateActivity.this.postMsg(GeneralHandler.NetworkError);
						break;
					}
				}
				// Closes everything before the cache length is read and the file renamed. A
				// failing close returns false, and the finally block then closes only what was not
				// nulled here.
				try {
					conn.disconnect();
					conn = null;
					inStream.close();
					inStream = null;
					bis.close();
					bis = null;
					file.close();
					file = null;
				} catch (Exception e) {
					e.printStackTrace();
					return false;
				}
				// A longer cache than expected holds data that cannot be trusted, so the cache,
				// config and suspend files are deleted and the next try starts at zero. A shorter
				// one is kept, so a zip download can resume from it.
				if (fCache.length() != totalFileLength) {
					if (fCache.length() > totalFileLength) {
						JoyFileUtil.deleteCacheFile(fileId
								+ JoyConstants.SuspendAppend);
						JoyFileUtil.deleteCacheFile(fileId
								+ JoyConstants.ConfigAppend);
						JoyFileUtil.deleteCacheFile(fileId);
					}
					UpdateActivity.this.postMsg(GeneralHandler.NetworkError);
					return false;
				} else {
					JoyFileUtil.renameCacheToFile(fileId, fileDir,
							fileId);
					JoyFileUtil
							.deleteCacheFile(fileId
									+ JoyConstants.SuspendAppend);
					JoyFileUtil.deleteCacheFile(fileId
							+ JoyConstants.ConfigAppend);
					if (null != info) {
						// Records the real total in place of the size from the reply.
						info.setSize(String.valueOf(totalFileLength));
					}
					return true;
				}
			} catch (Exception e) {
				e.printStackTrace();
				UpdateActivity.this.postMsg(GeneralHandler.NetworkError);
				return false;
			} finally {
				try {
					if (conn != null) {
						conn.disconnect();
						conn = null;
					}
					if (inStream != null) {
						inStream.close();
						inStream = null;
					}
					if (bis != null) {
						bis.close();
						bis = null;
					}
					if (file != null) {
						file.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		/**
		 * Checks the network on every iteration; without it, it posts NoNetWork, drops the
		 * application's reference and exits, and the next onResume starts a fresh thread. An
		 * exception inside a step posts ErrorAndRetry and the loop repeats the same state.
		 * DOWNLOAD_QUERY loops without doing anything until the UI thread changes the state.
		 */
		public void run() {
			while (!getIsFinish()) {
				if (Utils.IsNetworkAvailable(UpdateActivity.this)) {
					Log.i(TAG, "current state = " + String.valueOf(state));
					try {
						switch (state) {

						case WAIT:
							setState(PRE_EXTRACT_APK);
							break;
						case PRE_EXTRACT_APK:
							UpdateActivity.this.postMsg(GeneralHandler.ReleaseAssets);
							doPreExtractApk();
							break;
						case EXTRACT_APK:
							UpdateActivity.this.postMsg(GeneralHandler.ReleaseAssets);
							doExtractApk();
							break;
						case CHECK_APK:
							// Resetting here gives every entry into the step a fresh set of
							// retries.
							UpdateActivity.connectionAgainTime = 0;
							UpdateActivity.this.postMsg(GeneralHandler.CheckApkVersion);
							doCheckApk();
							break;
						case CHECK_RES:
							UpdateActivity.connectionAgainTime = 0;
							UpdateActivity.this.postMsg(GeneralHandler.CheckResource);
							doCheckRes();
							break;
						case DOWNLOAD_QUERY:
							break;
						case DOWNLOAD_RES:
							UpdateActivity.this.postMsg(GeneralHandler.Downloading);
							doDownloadRes();
							break;
						case EXTRACT_RES:
							UpdateActivity.this.postMsg(GeneralHandler.ReleaseResource);
							doExtractres();
							MyApplication.setNeedUpdateRes(false);
							break;
						case CHECK_RES_LIST:
							doCheckFileList();
							break;
						case END:
							setIsFinish(true);
							// Clearing the reference lets startLogic create a new thread later.
							UpdateActivity.this.setMainloop(null);
							break;
						default:
							break;
						}

					} catch (Exception e) {
						e.printStackTrace();
						UpdateActivity.this.postMsg(GeneralHandler.ErrorAndRetry);
					}
				} else {
					UpdateActivity.this.postMsg(GeneralHandler.NoNetWork);
					UpdateActivity.this.setMainloop(null);
					break;
				}
			}
		}

		/**
		 * Synchronized because both this thread and the UI thread call it.
		 */
		synchronized void setState(int state) {
			this.state = state;
		}

		/**
		 * Accepts one non-empty name only: rejects "." and "..", and any name containing '/', '\\'
		 * or NUL. "res2.zip" passes and "../x.zip" fails.
		 */
		private boolean isPlainFileName(String name) {
			return name != null && name.length() > 0 && !name.equals(".")
					&& !name.equals("..") && name.indexOf('/') < 0
					&& name.indexOf('\\') < 0 && name.indexOf('\0') < 0;
		}

	}

	public static void setQQUrl(String url) {
		qqUrl = url;
	}

	/**
	 * Dismisses without clearing mDialog, so the notify methods still show nothing until onResume
	 * finds the dialog no longer showing and resets it.
	 */
	void clearAllDialog() {
		if (null != mDialog) {
			mDialog.dismiss();
		}
	}

	void killAllBackGroundService() {
		Intent it = new Intent();
		stopService(it);
	}

	/**
	 * Clean opens the file explorer when an SD card is present, otherwise the app manager; Exit
	 * ends the process. The dialog cannot be cancelled, and returning true swallows the search
	 * key.
	 */
	void notifyDiskFull() {
		if (null == mDialog) {
			mDialog = new AlertDialog.Builder(this)
					.setTitle(R.string.no_more_mem)
					.setPositiveButton(R.string.clean,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									if (SysCaller.hasSDCard()) {
										Intent it = new Intent();
										it.setClass(UpdateActivity.this,
												JMExplorerActivity.class);
										startActivity(it);
									} else {
										Intent it = new Intent();
										it.setClass(UpdateActivity.this,
												AppManagerActivity.class);
										startActivity(it);
									}
								}
							})
					.setNegativeButton(R.string.exit,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									System.exit(0);
								}
							})
					.setCancelable(false)
					.setOnKeyListener(new DialogInterface.OnKeyListener() {
						@Override
						public boolean onKey(DialogInterface dialog,
								int keyCode, KeyEvent event) {
							if (keyCode == KeyEvent.KEYCODE_SEARCH) {
								return true;
							}
							return false;
						}
					}).show();
		}
	}

	/**
	 * Confirm clears mDialog and sets DOWNLOAD_RES on the application's thread, which is idling in
	 * DOWNLOAD_QUERY; Exit ends the process.
	 */
	void notifyDownInfo(String downInfo) {
		if (null == mDialog) {
			String text = "游戏即将更新" + downInfo + "的资源，是否更新？";
			Log.i(TAG, text);
			mDialog = new AlertDialog.Builder(this)
					.setTitle(text)
					.setPositiveButton(R.string.str_confirm,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									mDialog.dismiss();
									// forgotten, so a later dialog can show
									mDialog = null;
									getMainloop()
											.setState(
													UpdateActivity.MainThread.DOWNLOAD_RES);
								}
							})
					.setNegativeButton(R.string.exit,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									System.exit(0);
								}
							})
					.setCancelable(false)
					.setOnKeyListener(new DialogInterface.OnKeyListener() {
						@Override
						public boolean onKey(DialogInterface dialog,
								int keyCode, KeyEvent event) {
							if (keyCode == KeyEvent.KEYCODE_SEARCH) {
								return true;
							}
							return false;
						}
					}).show();
		}
	}

	/**
	 * The single Help button opens the forum help URL in a browser when a cmd 1 reply has supplied
	 * one, then ends the process either way.
	 */
	void notifyNetworkError() {
		if (null == mDialog) {

			mDialog = new AlertDialog.Builder(this)
					.setMessage(R.string.click_to_check_solution)
					.setPositiveButton(R.string.help,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									if (forumHelpUrl != null
											&& !forumHelpUrl.equals("")) {
										Uri uri = Uri.parse(forumHelpUrl);
										Intent it = new Intent(
												Intent.ACTION_VIEW, uri);
										startActivity(it);
									}
									System.exit(0);
								}
							})
					.setCancelable(false)
					.setOnKeyListener(new DialogInterface.OnKeyListener() {
						@Override
						public boolean onKey(DialogInterface dialog,
								int keyCode, KeyEvent event) {
							if (keyCode == KeyEvent.KEYCODE_SEARCH) {
								return true;
							}
							return false;
						}
					}).show();
		}
	}

	/**
	 * API levels above 10 open the general settings screen, older ones the wireless settings.
	 */
	void notifyNoNetwork() {
		if (null == mDialog) {
			mDialog = new AlertDialog.Builder(this)
					.setTitle(R.string.click_to_set_wifi)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									int apiLevel = Build.VERSION.SDK_INT;
									if (apiLevel > 10) {
										startActivity(new Intent(
												Settings.ACTION_SETTINGS));
									} else {
										startActivity(new Intent(
												Settings.ACTION_WIRELESS_SETTINGS));
									}
								}
							})
					.setNegativeButton(R.string.exit,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									System.exit(0);
								}
							})
					.setCancelable(false)
					.setOnKeyListener(new DialogInterface.OnKeyListener() {
						@Override
						public boolean onKey(DialogInterface dialog,
								int keyCode, KeyEvent event) {
							if (keyCode == KeyEvent.KEYCODE_SEARCH) {
								return true;
							}
							return false;
						}
					}).show();
		}
	}

	/**
	 * Offers only Exit, which ends the process.
	 */
	void notifyRetry() {
		if (mDialog == null) {
			mDialog = new AlertDialog.Builder(this)
					.setTitle(R.string.error_and_retry)
					.setPositiveButton(R.string.exit,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									System.exit(0);
								}
							})
					.setCancelable(false)
					.setOnKeyListener(new DialogInterface.OnKeyListener() {
						@Override
						public boolean onKey(DialogInterface dialog,
								int keyCode, KeyEvent event) {
							if (keyCode == KeyEvent.KEYCODE_SEARCH) {
								return true;
							}
							return false;
						}
					}).show();
		}
	}

	void checkThreadState() {
	}

	/**
	 * Creates a thread only when the application holds none; keeping it on MyApplication lets it
	 * outlive the activity instance.
	 */
	void startLogic() {
		if (getMainloop() == null) {
			MyApplication app = (MyApplication) getApplication();
			final MainThread mLoop = new MainThread(app.isFirstStage());
			mLoop.setName("Updating Thread");
			mLoop.isFinish = false;
			mLoop.start();
			setMainloop(mLoop);
		}
	}

	/**
	 * The old thread stops after its current step, or within one buffer of a download, but the
	 * reference is cleared at once, so startLogic can start a new thread while the old one
	 * finishes.
	 */
	void stopLogic() {
		if (getMainloop() != null) {
			getMainloop().setIsFinish(true);
			setMainloop(null);
		}
	}

	MainThread getMainloop() {
		return ((MyApplication) getApplication()).getLoop();
	}

	void setMainloop(MainThread mainloop) {
		((MyApplication) getApplication()).setLoop(mainloop);
	}

	void pushDownloadInfo(long all, long current) {

	}

	public MainThread mainloop = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		Intent it = new Intent(this, VersionService.class);
		// VersionService is stopped and told to finish before this update runs.
		stopService(it);
		VersionService.setFinish(true);
		// Taken before startLogic, because the new thread posts through mHandler right away.
		mHandler = GeneralHandler.getHandler(this);
		Intent startIntent = getIntent();
		// Defaults to true when the extra is missing; only false is stored on the application.
		boolean isFirstStage = startIntent.getBooleanExtra("firstStage", true);
		if (!isFirstStage) {
			((MyApplication) getApplication()).setFirstStage(false);
		}
		GameEngine.gameLoadCheck(this);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.main);
		pBar = (ProgressBar) findViewById(R.id.progressBar1);
		pBar.setMax(100);
		titleView = (TextView) findViewById(R.id.textView1);
		progressView = (TextView) findViewById(R.id.TextView01);
		startLogic();
	}

	@Override
	protected void onDestroy() {
		Log.i(TAG, "onDestroy");
		setActive(false);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consumes every key, so back and other keys cannot leave the screen during the update.
		return true;
	}

	@Override
	protected void onPause() {
		Log.i(TAG, "onPause");
		super.onPause();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		Log.i(TAG, "start onRestart~~~");
	}

	@Override
	protected void onResume() {
		Log.i(TAG, "onResume");
		super.onResume();
		UpdateActivity.setActive(true);
		// Starts a thread when none is registered or the registered one has ended, for example
		// after the no-network exit.
		MainThread mLoop = getMainloop();
		if (mLoop == null) {
			startLogic();
		} else {
			if (!mLoop.isAlive()) {
				setMainloop(null);
				startLogic();
			}
		}

		// Drops a stored dialog that is no longer showing so the next notify call can show a new
		// one.
		if (mDialog != null && !mDialog.isShowing()) {
			mDialog.dismiss();
			mDialog = null;
		}

	}

	@Override
	public boolean onSearchRequested() {
		return super.onSearchRequested();
	}

	@Override
	protected void onStart() {
		Log.i(TAG, "onStart");
		super.onStart();
		UpdateActivity.setActive(true);
	}

	public static void setActive(Boolean isActive) {
		synchronized (isActive) {
			UpdateActivity.isActive = isActive;
		}
	}

	/**
	 * Returns the file's first line: "" when the file is missing or reading fails, null when the
	 * file is empty.
	 */
	public String ReadCheckRelease(String filePathName) {
		File file = new File(filePathName);
		String str = "";
		if (file.exists()) {
			try {
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(new FileInputStream(filePathName)));
				str = reader.readLine();
				reader.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return str;
	}

	private final static String TAG = "UpdateActivity";

	/**
	 * The handler reads index from msg.what; no data is attached.
	 */
	public void postMsg(int index) {
		Message msg = new Message();
		msg.what = index;
		mHandler.sendMessage(msg);
	}

	/**
	 * Wraps one string in a one-element array under "ltmessage"; a null string sends the message
	 * with no data.
	 */
	public void postMsg(int index, String para) {
		Message msg = new Message();
		msg.what = index;
		Bundle bd = new Bundle();
		String[] news = new String[1];
		news[0] = para;
		if (para != null) {
			bd.putStringArray("ltmessage", news);
			msg.setData(bd);
		}
		mHandler.sendMessage(msg);
	}

	/**
	 * Same key as the single-string form; a null array sends no data.
	 */
	public void postMsg(int index, String[] para) {
		Message msg = new Message();
		msg.what = index;
		Bundle bd = new Bundle();
		if (para != null) {
			bd.putStringArray("ltmessage", para);

			msg.setData(bd);
		}
		mHandler.sendMessage(msg);
	}

	/**
	 * Retry counter shared by doCheckApk and doCheckRes; run resets it before each check step.
	 */
	public static int connectionAgainTime = 0;

}
