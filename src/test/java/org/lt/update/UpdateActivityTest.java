/*
 * Runs UpdateActivity under Robolectric against a local GameServer serving files from a temporary
 * root: the APK check (cmd 1), the resource check (cmd 2), resource lists, zips and APKs. Each
 * test writes the server's answers with serve and its files with Host.write, then builds the
 * activity. It then waits for a dialog or a started activity, clicking dialog buttons to move the
 * update on. requests reads back what the server received, so tests can check which calls were
 * made and in what order.
 */
package org.lt.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.Settings;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lt.game.sgcards.GameEngine;
import com.lt.game.sgcards.NetConstant;
import com.lt.stub.GameServer;
import com.lt.test.Host;
import com.lt.version.util.HttpClientUtil;
import com.lt.version.util.JoyConstants;
import com.ltgame.game.sgcards.c360.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.cocos2dx.down.LtZipCurVersion;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * UpdateActivity's MainThread against the stand-in game server: asset copy, version checks,
 * downloads, the resource list, and the dialogs of its error paths.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateActivityTest {
	private File root;
	private File res;
	private GameServer server;

	@Before
	public void setUp() throws Exception {
		root = Files.createTempDirectory("gameserver").toFile();
		server = new GameServer(root);
		server.start();
		// freshUpdater is given the running server and returns the local resource directory the
		// updater writes to.
		res = Host.freshUpdater(server);
	}

	@After
	public void tearDown() throws Exception {
		Host.stopUpdateThreads();
		HttpClientUtil.removeProxy();
		server.stop();
	}

	@Test
	public void copiesAssetsChecksVersionsFetchesMissingResourcesAndStartsTheGame() throws Exception {
		// No APK update and no resource zip (updateFlag 0 in both answers); resType is unset, so
		// the list comes from Resources/null/.
		serve(cmd1(0, ""), "{\"cmd\":2,\"updateFlag\":0}");
		// The list's first line, 7, is the version folder files are fetched from; b.png already
		// exists locally, so only a.png is requested.
		Host.write(root, "Resources/null/gameResourceList", "7\nimg/a.png\nimg/b.png\n");
		Host.write(root, "Resources/7/img/a.png", "a");
		Host.write(res, "img/b.png", "b");

		Robolectric.buildActivity(UpdateActivity.class).setup();
		Host.started(GameEngine.class);

		// On a first run the assets are copied out unchanged and ApkPatchVer.bin records 1. The
		// next test shows that with that file present the copy is skipped.
		assertEquals(read(new File("src/main/assets/joy_net_payment.chg")), read(new File(res, "joy_net_payment.chg")));
		assertEquals("1", read(new File(res, "ApkPatchVer.bin")));
		assertEquals("a", read(new File(res, "img/a.png")));
		// The APK check is posted before the resource check, and a fresh install reports resource
		// version 0.
		List<String> posts = requests("POST /apk.php");
		assertTrue(posts.get(0), posts.get(0).contains("apkVersion=1.0"));
		assertTrue(posts.get(1), posts.get(1).contains("resVersion=0&resType=null"));
		// the list, then only the file that is missing
		assertEquals(Arrays.asList("GET /Resources/null/gameResourceList", "GET /Resources/7/img/a.png"),
				requests("GET /Resources/"));
	}

	@Test
	public void asksThenDownloadsAndExtractsAResourceZipAndKeepsItsAddress() throws Exception {
		Host.write(res, "ApkPatchVer.bin", "1");	// this APK's assets are out already
		Host.write(root, "res2.zip", zip("ui/new.png", "new"));
		Host.write(root, "Resources/null/gameResourceList", "2\n");
		// updateFlag 1 offers res2.zip; its downUrl, server/v2/, is what the ini should hold
		// afterwards.
		serve(cmd1(0, ""), "{\"cmd\":2,\"updateFlag\":1,\"downUrl\":\"" + server.url() + "v2/\""
				+ download("res2.zip") + "}");

		Robolectric.buildActivity(UpdateActivity.class).setup();
		AlertDialog ask = waitForDialog();
		// The question quotes the offer's fileSize, "3K", as given.
		assertEquals("游戏即将更新3K的资源，是否更新？", shadowOf(ask).getTitle());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.started(GameEngine.class);

		assertEquals("new", read(new File(res, "ui/new.png")));
		// Once extracted, the zip is removed from the resource directory.
		assertFalse(new File(res, "res2.zip").exists());
		assertEquals(server.url() + "v2/", LtZipCurVersion.getIniCurUrl());
		assertFalse(new File(res, "joy_net_payment.chg").exists());
	}

	@Test
	public void resumesAnApkDownloadShowingProgressAndHandsItToTheInstaller() throws Exception {
		Host.write(res, "ApkPatchVer.bin", "1");
		byte[] apk = new byte[3000];
		Arrays.fill(apk, (byte) 'b');
		Host.write(root, "new.apk", apk);
		// the first 1000 bytes came in an earlier run
		byte[] part = new byte[1000];
		Arrays.fill(part, (byte) 'a');
		Host.write(new File(JoyConstants.JOY_CACHE_PATH), "new.apk", part)
				.setLastModified(System.currentTimeMillis() - 60000);
		// cmd 1 with updateFlag 1 offers the APK; the resource answer is left empty.
		serve(cmd1(1, download("new.apk")), "");

		UpdateActivity update = Robolectric.buildActivity(UpdateActivity.class).setup().get();
		waitForDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent install = Host.started(Intent.ACTION_VIEW);

		File got = new File(res, "new.apk");
		assertEquals(Uri.fromFile(got), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The saved file is the old 1000 bytes followed by the server's bytes from offset 1000 on,
		// so only the remaining 2000 were fetched.
		assertEquals(new String(part) + new String(apk, 1000, 2000), read(got));
		// Progress counts just those 2000 bytes, shown as 2K of 2K, and the bar ends at 100.
		assertEquals("2K/2K", ((TextView) update.findViewById(R.id.TextView01)).getText().toString());
		assertEquals(100, ((ProgressBar) update.findViewById(R.id.progressBar1)).getProgress());
		// The activity finishes after handing the file to the installer.
		assertTrue(update.isFinishing());
	}

	@Test
	public void withoutANetworkAsksToSetOneUp() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the updater asks for the settings screen instead of making any
		// request.
		shadowOf(cm).setActiveNetworkInfo(null);

		Robolectric.buildActivity(UpdateActivity.class).setup();
		AlertDialog dialog = waitForDialog();
		assertEquals(text(R.string.click_to_set_wifi), shadowOf(dialog).getTitle());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(Settings.ACTION_SETTINGS, Host.started(Settings.ACTION_SETTINGS).getAction());
		assertTrue(server.requests.isEmpty());
	}

	@Test
	public void showsTheNetworkErrorWhenTheApkCheckFailsAfterItsRetries() throws Exception {
		// the server has no answer to the APK check
		UpdateActivity update = Robolectric.buildActivity(UpdateActivity.class).setup().get();
		AlertDialog dialog = waitForDialog();
		assertEquals(text(R.string.click_to_check_solution), shadowOf(dialog).getMessage());
		// the thread's log: one round of CHECK_APK is the request and its three retries
		int round = -1;
		int tries = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			if (item.msg.equals("current state = " + UpdateActivity.MainThread.CHECK_APK) && ++round == 1) {
				break;
			}
			if (round == 0 && item.msg.startsWith("postFirstReqToNet() url = " + NetConstant.APK_URL)) {
				tries++;
			}
		}
		// One request plus three retries.
		assertEquals(4, tries);
		// After the failure the main loop is gone.
		assertNull(update.getMainloop());
	}

	@Test
	public void deletesABrokenZipAndFetchesItAgain() throws Exception {
		Host.write(res, "ApkPatchVer.bin", "1");
		// The server's res3.zip is not a zip at all, and downUrl is empty.
		Host.write(root, "res3.zip", "not a zip");
		Host.write(root, "Resources/null/gameResourceList", "2\n");
		serve(cmd1(0, ""), "{\"cmd\":2,\"updateFlag\":1,\"downUrl\":\"\"" + download("res3.zip") + "}");

		UpdateActivity update = Robolectric.buildActivity(UpdateActivity.class).setup().get();
		final AlertDialog first = waitForDialog();
		first.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Extraction fails, so the zip is deleted and the same question is asked again instead of
		// the game starting.
		Host.idleUntil("the question again", () -> ShadowAlertDialog.getLatestAlertDialog() != first);
		assertFalse(new File(res, "res3.zip").exists());
		assertFalse(update.isFinishing());

		// With a valid zip in place, accepting again downloads it a second time and extracts it.
		Host.write(root, "res3.zip", zip("ui/fixed.png", "fixed"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.started(GameEngine.class);
		assertEquals("fixed", read(new File(res, "ui/fixed.png")));
		assertEquals(2, requests("GET /res3.zip").size());
	}

	@Test
	public void releasingTheAssetsLeavesNoCopiedFileOpen() throws Exception {
		UpdateActivity update = Robolectric.buildActivity(UpdateActivity.class).setup().get();
		waitForDialog();	// no answer from the server: the thread has stopped
		Cocos2dxAssetsManager assets = new Cocos2dxAssetsManager(update);
		assets.relase2mnt(update);
		// with the thread gone it stops after the first file
		assertFalse(assets.releaseTomnt(""));
		// assets.txt holds the count, 1, then the one file copied before it stopped.
		assertEquals("1\njoy_net_payment.chg\n", read(new File(res, "assets.txt")));
		// /proc/self/fd lists this process's open file descriptors; resolving each gives the open
		// file, and none may lie under the resource directory.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			String open = fd.getCanonicalPath();
			assertFalse(open, open.startsWith(res.getCanonicalPath()));
		}
	}

	// The server's answers to the APK check (cmd 1) and the resource check (cmd 2).
	private void serve(String apk, String resource) throws Exception {
		// Each answer is wrapped as {"file":[...]}; an empty argument gives an empty array.
		Host.write(root, "apk.php.apkVersion", "{\"file\":[" + apk + "]}");
		Host.write(root, "apk.php.resVersion", "{\"file\":[" + resource + "]}");
	}

	private String cmd1(int updateFlag, String more) {
		// more is pasted after musicFlag, so it must start with a comma, as download's fields do;
		// downUrl is the server's root.
		return "{\"cmd\":1,\"updateFlag\":" + updateFlag + ",\"forumUrl\":\"\",\"officialUrl\":\"\","
				+ "\"forumHomeUrl\":\"\",\"downUrl\":\"" + server.url() + "\",\"new_user\":\"1\","
				+ "\"musicFlag\":\"1\"" + more + "}";
	}

	// Fields of a download offer; the size is shown as "3K".
	private String download(String file) {
		return ",\"url\":\"" + server.url() + file + "\",\"ident\":\"5\",\"title\":\"t\",\"zipName\":\""
				+ file + "\",\"fileSize\":\"3K\",\"newVer\":\"2\"";
	}

	private static AlertDialog waitForDialog() throws Exception {
		// idleUntil runs until a dialog exists, and the latest one is returned.
		Host.idleUntil("a dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String text(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	private static byte[] zip(String name, String text) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream out = new ZipOutputStream(bytes);
		out.putNextEntry(new ZipEntry(name));
		out.write(text.getBytes("UTF-8"));
		// close finishes the entry and writes the zip's central directory before the bytes are
		// taken.
		out.close();
		return bytes.toByteArray();
	}

	// "METHOD path body" of the requests whose method and path start so (proxy-form URIs cut to the path)
	private List<String> requests(String prefix) {
		List<String> found = new ArrayList<String>();
		// The scan holds the list's lock, so its contents cannot change under it as long as the
		// server adds under the same lock.
		synchronized (server.requests) {
			for (String r : server.requests) {
				r = r.replace("http://127.0.0.1:" + server.port(), "");
				if (r.startsWith(prefix)) {
					found.add(r);
				}
			}
		}
		return found;
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}
}
