/*
 * Checks how LtZipCurVersion keeps the resource download address in downUrl.ini under
 * PathAndUrl.RESOURCES_PATH. getIniCurUrl reads the address, and checkDownUrl rewrites only its
 * own line, only for a new, non-empty address; setUp mounts the SD card and deletes the file so
 * each test starts without it.
 */
package org.cocos2dx.down;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lt.test.Host;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lt.update.PathAndUrl;
import org.robolectric.RobolectricTestRunner;

/**
 * The resource download address kept in RESOURCES_PATH/downUrl.ini.
 */
@RunWith(RobolectricTestRunner.class)
public class LtZipCurVersionTest {
	private File ini;

	@Before
	public void setUp() {
		Host.mountSdCard();
		ini = new File(PathAndUrl.RESOURCES_PATH, "downUrl.ini");
		ini.delete();
	}

	@Test
	public void onlyANewAddressRewritesTheResUrlLine() throws Exception {
		String kept = "; servers\r\nother = 1\r\nRESURL=http://old/ ; first\r\nlast=2\r\n";
		Host.write(ini.getParentFile(), ini.getName(), kept);
		assertEquals("http://old/", LtZipCurVersion.getIniCurUrl());

		LtZipCurVersion.checkDownUrl("http://old/");
		LtZipCurVersion.checkDownUrl("");
		assertEquals(kept, read());

		LtZipCurVersion.checkDownUrl("http://new/?a=b");
		// Only the key's line changes, and it loses its comment.
		assertEquals("; servers\r\nother = 1\r\nRESURL=http://new/?a=b\r\nlast=2\r\n", read());
		assertEquals("http://new/?a=b", LtZipCurVersion.getIniCurUrl());
	}

	@Test
	public void aMissingFileOrKeyIsCreated() throws Exception {
		// Reading a file that is not there creates it and gives "".
		assertEquals("", LtZipCurVersion.getIniCurUrl());
		assertTrue(ini.isFile());

		Host.write(ini.getParentFile(), ini.getName(), "other=1");
		LtZipCurVersion.checkDownUrl("http://127.0.0.1:8/");
		// A missing key is appended as "resUrl=", and every line ends in CRLF.
		assertEquals("other=1\r\nresUrl=http://127.0.0.1:8/\r\n", read());
	}

	private String read() throws Exception {
		return new String(Files.readAllBytes(ini.toPath()), "UTF-8");
	}
}
