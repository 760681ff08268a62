package com.lt.test;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.lt.game.sgcards.NetConstant;
import com.lt.stub.GameServer;
import com.lt.version.util.HttpClientUtil;
import com.lt.version.util.JoyConstants;
import com.telrelix.util.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Callable;

import org.cocos2dx.down.LtZipCurVersion;
import org.lt.update.Cocos2dxAssetsManager;
import org.lt.update.GeneralHandler;
import org.lt.update.PathAndUrl;
import org.lt.update.UpdateActivity;
import org.lt.update.UpdateCheckFile;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part in the tests: an SD card, files for the stand-in game server, and time for
 * the program's threads.
 */
public class Host {

	// Mounts the SD card and points the game's folders at it, as the first start would.
	public static void mountSdCard() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		JoyConstants.is_exists_sdCard = true;
		Application app = RuntimeEnvironment.getApplication();
		PathAndUrl.setPicSaveDir(app);
	}

	/**
	 * A first start of the updater against the server: an empty resources folder, none of an
	 * earlier test's statics, and the hard-coded hosts sent to the server. Returns the folder.
	 */
	public static File freshUpdater(GameServer server) {
		mountSdCard();
		File res = new File(PathAndUrl.RESOURCES_PATH);
		FileUtil.deleteFile(res);
		FileUtil.deleteFile(new File(JoyConstants.JOY_CACHE_PATH));
		res.mkdirs();
		ReflectionHelpers.setStaticField(Cocos2dxAssetsManager.class, "startpath", PathAndUrl.RESOURCES_PATH);
		ReflectionHelpers.setStaticField(Cocos2dxAssetsManager.class, "topath", PathAndUrl.RESOURCES_PATH);
		ReflectionHelpers.setStaticField(UpdateCheckFile.class, "m_filename_list", null);
		ReflectionHelpers.setStaticField(UpdateCheckFile.class, "m_cur_index", 0);
		ReflectionHelpers.setStaticField(UpdateCheckFile.class, "m_cur_res_ver", null);
		ReflectionHelpers.setStaticField(GeneralHandler.class, "mHandler", null);
		LtZipCurVersion.setZipName(null);
		UpdateActivity.ServerResUrl = null;
		NetConstant.APK_URL = server.url() + "apk.php";
		NetConstant.INFO_URL = server.url() + "res.php?reqType=";
		HttpClientUtil.setProxy("127.0.0.1", server.port());
		return res;
	}

	// Ends the update threads a test leaves running, so they don't run into the next test.
	public static void stopUpdateThreads() throws InterruptedException {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t instanceof UpdateActivity.MainThread) {
				((UpdateActivity.MainThread) t).setIsFinish(true);
				t.join(5000);
			}
		}
	}

	// Runs the main looper until the condition holds; fails after 20 seconds.
	public static void idleUntil(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	// Waits for a started activity whose class name or action is the given one, passing over others.
	public static Intent started(String classOrAction) throws Exception {
		final Intent[] found = new Intent[1];
		idleUntil(classOrAction, () -> {
			Intent next;
			while (found[0] == null
					&& (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
				if (classOrAction.equals(next.getAction()) || next.getComponent() != null
						&& classOrAction.equals(next.getComponent().getClassName())) {
					found[0] = next;
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	public static Intent started(Class<?> type) throws Exception {
		return started(type.getName());
	}

	public static File write(File root, String path, String text) throws IOException {
		return write(root, path, text.getBytes("UTF-8"));
	}

	public static File write(File root, String path, byte[] data) throws IOException {
		File file = new File(root, path);
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(data);
		out.close();
		return file;
	}

	// A content provider of the device that holds nothing; a test overrides what it plays.
	public static class Provider extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String where, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String where, String[] args) {
			return 0;
		}
	}
}
