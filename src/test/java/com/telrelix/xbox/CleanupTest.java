/*
 * Makes the updater's asset copy fail by putting a folder where the file must go, then follows the
 * disk-full dialog's clean button. The file manager's list groups files by type, with a counted
 * header row per type, and deletes a chosen file after a confirm. The app manager lists installed
 * non-system apps and offers to uninstall the one clicked. Host.freshUpdater gives the updater's
 * resource folder; tearDown stops the update threads, then the proxy and the server.
 */
package com.telrelix.xbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lt.stub.GameServer;
import com.lt.test.Host;
import com.lt.version.util.HttpClientUtil;
import com.ltgame.game.sgcards.c360.R;
import com.telrelix.config.PathConfig;
import com.telrelix.xbox.appmanager.AppManagerActivity;
import com.telrelix.xbox.filemanager.JMExplorerActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lt.update.UpdateActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * A copy that fails shows the disk-full dialog; its clean button opens the file manager, or the
 * app manager when there is no SD card.
 */
@RunWith(RobolectricTestRunner.class)
public class CleanupTest {
	private GameServer server;
	private File res;

	@Before
	public void setUp() throws Exception {
		server = new GameServer(Files.createTempDirectory("gameserver").toFile());
		server.start();
		res = Host.freshUpdater(server);
		// a folder stands where the asset must be written
		new File(res, "joy_net_payment.chg").mkdirs();
	}

	@After
	public void tearDown() throws Exception {
		Host.stopUpdateThreads();
		HttpClientUtil.removeProxy();
		server.stop();
	}

	@Test
	public void aFailedCopyOffersTheFileManagerWhichDeletesAChosenFile() throws Exception {
		// Three file types, one in a subfolder, so the scan must reach into folders.
		File sd = new File(PathConfig.getSDCardPath());
		Host.write(sd, "movies/a.avi", "a");
		File png = Host.write(sd, "b.png", "b");
		Host.write(sd, "c.mp3", "c");

		clean(diskFull());
		// not recorded, so the next start copies again
		assertFalse(new File(res, "ApkPatchVer.bin").exists());
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(JMExplorerActivity.class.getName(), next.getComponent().getClassName());

		JMExplorerActivity explorer = Robolectric.buildActivity(JMExplorerActivity.class, next).setup().get();
		// The list is the content view's first child.
		ListView list = (ListView) ((ViewGroup) explorer.findViewById(android.R.id.content)).getChildAt(0);
		// Each type has a header with its count and its files indented below it; empty types still
		// show their header.
		assertEquals(Arrays.asList("视频 (1)", "    a.avi", "文档 (0)", "图片 (1)", "    b.png", "音乐 (1)",
				"    c.mp3", "APK (0)", "压缩文件 (0)"), rows(list));
		TextView video = (TextView) list.getAdapter().getView(0, null, list);
		// The video header carries its icon as the left compound drawable.
		assertEquals(R.drawable.icon_flash, shadowOf(video.getCompoundDrawables()[0]).getCreatedFromResId());

		// Position 4 is b.png: video header, a.avi, documents header, pictures header, then b.png.
		list.performItemClick(null, 4, 4);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("b.png", shadowOf(confirm).getTitle());
		// The confirm's positive button deletes the file, and the pictures header drops to 0.
		clean(confirm);
		assertFalse(png.exists());
		assertEquals("图片 (0)", rows(list).get(3));
	}

	@Test
	public void withoutAnSdCardTheCleanButtonOffersToUninstallAnApp() throws Exception {
		// A user app and a system app, so the list can be shown to hold only the first.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(app("com.example.big", 0));
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.installPackage(app("com.example.system", ApplicationInfo.FLAG_SYSTEM));

		AlertDialog full = diskFull();
		// Set after the dialog appears but before the click, so the choice between the two
		// managers is made on the click.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		clean(full);
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(AppManagerActivity.class.getName(), next.getComponent().getClassName());

		AppManagerActivity apps = Robolectric.buildActivity(AppManagerActivity.class, next).setup().get();
		ListView list = (ListView) ((ViewGroup) apps.findViewById(android.R.id.content)).getChildAt(0);
		List<String> rows = rows(list);
		assertTrue(rows.toString(), rows.contains("com.example.big"));
		assertFalse(rows.contains("com.example.system"));

		int big = rows.indexOf("com.example.big");
		list.performItemClick(null, big, big);
		Intent uninstall = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
		// The uninstall request names the package as a package: URI.
		assertEquals("package:com.example.big", uninstall.getDataString());
	}

	// Runs the update until the copy fails on the folder.
	private AlertDialog diskFull() throws Exception {
		// The update starts on setup and fails on the folder.
		Robolectric.buildActivity(UpdateActivity.class).setup();
		Host.idleUntil("the disk-full dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.no_more_mem), shadowOf(dialog).getTitle());
		return dialog;
	}

	private static void clean(AlertDialog dialog) {
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the work the click posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static PackageInfo app(String name, int flags) {
		PackageInfo info = new PackageInfo();
		info.packageName = name;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = name;
		info.applicationInfo.flags = flags;
		return info;
	}

	private static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Every row is expected to be a TextView.
			rows.add(((TextView) adapter.getView(i, null, list)).getText().toString());
		}
		return rows;
	}
}
