package com.lt.test;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Environment;
import android.os.Looper;

import com.lt.version.util.JoyConstants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Callable;

import org.lt.update.PathAndUrl;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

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
}
