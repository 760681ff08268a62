/*
 * Checks, on files in a helpers folder under PathAndUrl.RESOURCES_PATH, three kinds of static
 * helper the updater uses. These are the ini reader and writer in Cocos2dxAssetsManager, and the
 * finished-download listing that UpdateApkProc and DownThread each implement. The third is
 * UpdateReleaseZip's mapping of zip entry names to files.
 */
package org.lt.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lt.test.Host;
import com.lt.version.thread.DownThread;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The public helpers the updater rests on: ini values, the list of finished downloads, and zip
 * entry names.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateHelpersTest {
	private File dir;

	@Before
	public void setUp() {
		Host.mountSdCard();
		dir = new File(PathAndUrl.RESOURCES_PATH, "helpers");
	}

	@Test
	public void profileStringsAreLookedUpAndReplacedInTheirSection() throws Exception {
		String ini = Host.write(dir, "version.ini",
				"[A]\nvar=1\n[LT]\nurl = a=b\n  var = 3 \nempty=\n").getPath();
		// Keys and values are trimmed, and a value keeps everything after the first '=' (url gives
		// "a=b"). An empty value stays empty, and a missing key or section gives the default.
		assertEquals("3", Cocos2dxAssetsManager.getProfileString(ini, "LT", "var", "0"));
		assertEquals("a=b", Cocos2dxAssetsManager.getProfileString(ini, "LT", "url", "0"));
		assertEquals("", Cocos2dxAssetsManager.getProfileString(ini, "LT", "empty", "0"));
		assertEquals("0", Cocos2dxAssetsManager.getProfileString(ini, "LT", "none", "0"));
		assertEquals("0", Cocos2dxAssetsManager.getProfileString(ini, "B", "var", "0"));

		// A key that is not there is not added: the call returns false and the file is untouched.
		assertFalse(Cocos2dxAssetsManager.setProfileString(ini, "LT", "none", "9"));
		assertEquals("[A]\nvar=1\n[LT]\nurl = a=b\n  var = 3 \nempty=\n", read(ini));
		assertTrue(Cocos2dxAssetsManager.setProfileString(ini, "LT", "var", "4"));
		// A successful set rewrites the whole file with CRLF endings; the changed line loses its
		// leading spaces, so "  var = 3 " becomes "var = 4 ".
		assertEquals("[A]\r\nvar=1\r\n[LT]\r\nurl = a=b\r\nvar = 4 \r\nempty=\r\n", read(ini));
	}

	@Test
	public void finishedDownloadsAreListedAndWeekOldFilesDeleted() throws Exception {
		List<Function<String, String[]>> checks = Arrays.asList(UpdateApkProc::checkNeedDownload,
				DownThread::checkNeedDownload);
		// Both implementations face the same checks, and the files are written afresh on each
		// pass.
		for (Function<String, String[]> check : checks) {
			File old = Host.write(dir, "old.apk", "o");
			// Eight days old, past the week after which files are deleted.
			old.setLastModified(System.currentTimeMillis() - 8L * 24 * 3600 * 1000);
			Host.write(dir, "a.apk", "a");
			Host.write(dir, "b.ZIP", "b");
			Host.write(dir, "c.zip", "c");
			Host.write(dir, "c.zip.sus", "");
			Host.write(dir, "d.txt", "d");

			String[] found = check.apply(dir.getPath());
			Arrays.sort(found);
			// Only .apk and .zip files are listed, in any letter case. c.zip is left out because
			// c.zip.sus sits beside it, and d.txt has neither extension.
			assertArrayEquals(new String[] { "a.apk", "b.ZIP" }, found);
			assertFalse(old.exists());

			File none = new File(dir, "none");
			assertEquals(0, check.apply(none.getPath()).length);
			// A folder that is not there is created and gives an empty list; it is removed so the
			// second implementation also finds it missing.
			assertTrue(none.isDirectory());
			none.delete();
		}
	}

	@Test
	public void zipEntryNamesBecomeFilesUnderTheBase() throws Exception {
		String base = dir.getPath() + "/";
		// a GB2312 name as the zip's ISO-8859-1 reading shows it
		String name = new String("资源/图.png".getBytes("GB2312"), "ISO-8859-1");
		File file = UpdateReleaseZip.getRealFileName(base, "ui/" + name);
		// The entry's characters are taken back to bytes and read as GB2312, which gives the
		// Chinese path, and the parent folders are created.
		assertEquals(new File(dir, "ui/资源/图.png"), file);
		assertTrue(file.getParentFile().isDirectory());
		// A plain top-level name is just joined to the base.
		assertEquals(new File(base + "top.png"), UpdateReleaseZip.getRealFileName(base, "top.png"));
	}

	private static String read(String path) throws Exception {
		return new String(Files.readAllBytes(new File(path).toPath()), "UTF-8");
	}
}
