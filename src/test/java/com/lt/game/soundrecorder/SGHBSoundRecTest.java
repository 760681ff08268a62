/*
 * Drives SGHBSoundRec's voice recording, upload, download and playback, and checks the RecOrder
 * callbacks it queues in its static recorders list. setUp builds GameEngine, starts a GameServer,
 * points the upload and download base URLs at its up/ and down/ folders, and resets the static
 * recording state and queue. Tests write the file the microphone would produce, wait on recodeTime
 * or the queue, and read the dialog's text and image and the queue through orders. tearDown joins
 * the recorder's timer thread and waits for its dialog to close, so none of it runs into the next
 * test.
 */
package com.lt.game.soundrecorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Environment;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.lt.game.sgcards.GameEngine;
import com.lt.stub.GameServer;
import com.lt.test.Host;
import com.ltgame.game.sgcards.c360.R;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lt.update.PathAndUrl;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SGHBSoundRecTest {
	/**
	 * The AMR header line followed by arbitrary bytes, written wherever a recorded or downloaded
	 * voice file is needed.
	 */
	private static final byte[] VOICE = "#!AMR\n voice".getBytes();
	private File root;
	private GameServer server;
	private GameEngine game;

	@Before
	public void setUp() throws Exception {
		Host.mountSdCard();
		game = Robolectric.buildActivity(GameEngine.class).setup().get();
		root = Files.createTempDirectory("gameserver").toFile();
		server = new GameServer(root);
		server.start();
		SGHBSoundRec.jniSetRecAddress(server.url() + "up/", server.url() + "down/");
		// Recording state and elapsed time are statics, so a test must not see the previous test's
		// values.
		ReflectionHelpers.setStaticField(SGHBSoundRec.class, "RECODE_STATE", 0);
		ReflectionHelpers.setStaticField(SGHBSoundRec.class, "recodeTime", 0L);
		// The queue is locked on itself here and in orders, as it is shared with the recorder's
		// threads.
		synchronized (SGHBSoundRec.recorders) {
			SGHBSoundRec.recorders.clear();
		}
	}

	@After
	public void tearDown() throws Exception {
		server.stop();
		// let this test's timer thread and dialog end before the next test
		SGHBSoundRec rec = SGHBSoundRec.getInstance();
		// The timer thread is private; it is joined for up to 2 seconds.
		Thread timer = ReflectionHelpers.getField(rec, "recordThread");
		if (timer != null) {
			timer.join(2000);
		}
		Dialog dialog = ReflectionHelpers.getField(rec, "recDialog");
		Host.idleUntil("the dialog to close", () -> dialog == null || !dialog.isShowing());
	}

	@Test
	public void aRecordingIsUploadedAndReported() throws Exception {
		SGHBSoundRec.jniStartRec("v1");
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(game.getString(R.string.rec_ing), text(dialog));
		// the microphone's part
		Host.write(new File(PathAndUrl.RESOURCES_PATH), "rec/v1.amr", VOICE);
		// Waiting for 400 ms of recording keeps this take from counting as too short, unlike v2,
		// which stops at once.
		Host.idleUntil("400 ms of recording",
				() -> (Long) ReflectionHelpers.getStaticField(SGHBSoundRec.class, "recodeTime") >= 400);

		SGHBSoundRec.jniStopRec();
		// Checked straight after jniStopRec, so the upload has finished by the time it returns.
		assertArrayEquals(VOICE, Files.readAllBytes(new File(root, "up/v1.amr").toPath()));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(game.getString(R.string.rec_upload_ok), text(dialog));
		// under a second counts as 1
		assertEquals("[6:1]", orders("v1").toString());
		// sendOrder hands the queued callbacks to the engine and empties the queue.
		SGHBSoundRec.sendOrder();
		assertTrue(SGHBSoundRec.recorders.isEmpty());
	}

	@Test
	public void aTooShortRecordingIsDeleted() throws Exception {
		SGHBSoundRec.jniStartRec("v2");
		File voice = Host.write(new File(PathAndUrl.RESOURCES_PATH), "rec/v2.amr", VOICE);
		// Stopping at once makes the take too short: the file is deleted, order 6 gets -1 and no
		// request goes out.
		SGHBSoundRec.jniStopRec();
		assertFalse(voice.exists());
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(game.getString(R.string.rec_time_short), text(dialog));
		assertEquals(R.drawable.voice_to_short, imageOf(dialog));
		assertEquals("[6:-1]", orders("v2").toString());
		assertTrue(server.requests.isEmpty());

		// the level image follows the voice; a value on a bound keeps the last image
		setLevel(500);
		assertEquals(R.drawable.record_animate_03, imageOf(dialog));
		setLevel(200);
		assertEquals(R.drawable.record_animate_03, imageOf(dialog));
		setLevel(30000);
		assertEquals(R.drawable.record_animate_14, imageOf(dialog));
	}

	@Test
	public void aFailedUploadIsReported() throws Exception {
		// the microphone wrote nothing
		SGHBSoundRec.jniStartRec("v3");
		Host.idleUntil("400 ms of recording",
				() -> (Long) ReflectionHelpers.getStaticField(SGHBSoundRec.class, "recodeTime") >= 400);
		SGHBSoundRec.jniStopRec();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(game.getString(R.string.rec_upload_fail), text(ShadowDialog.getLatestDialog()));
		assertEquals("[6:-1]", orders("v3").toString());
	}

	@Test
	public void aRecorderThatCannotStartEndsAtOnce() throws Exception {
		// With the card unmounted the recorder can't start, so -1 is queued at once and the later
		// stop adds nothing.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		SGHBSoundRec.jniStartRec("v4");
		assertEquals("[6:-1]", orders("v4").toString());
		SGHBSoundRec.jniStopRec();
		assertEquals("[6:-1]", orders("v4").toString());
	}

	@Test
	public void playsACachedOrDownloadedKey() throws Exception {
		File resources = new File(PathAndUrl.RESOURCES_PATH);
		Host.write(resources, "rec/k1.amr", VOICE);
		// The file is already under rec/, so playback needs no download and starts with order 4.
		playable("k1");
		SGHBSoundRec.jniPlayRec("k1");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[4:0]", orders("k1").toString());
		// The media info gives 500 ms, so after a second of idling playback has ended and order 5
		// is queued.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("[4:0, 5:0]", orders("k1").toString());

		byte[] other = "#!AMR\n other".getBytes();
		// k2 is only on the server, so orders 1 and 2 come before 4 and the file is saved under
		// rec/.
		Host.write(root, "down/k2.amr", other);
		playable("k2");
		SGHBSoundRec.jniPlayRec("k2");
		Host.idleUntil("k2 to play", () -> orders("k2").contains("4:0"));
		assertEquals("[1:0, 2:0, 4:0]", orders("k2").toString());
		assertArrayEquals(other, Files.readAllBytes(new File(resources, "rec/k2.amr").toPath()));
		SGHBSoundRec.jniStopPlayRec("k2");
		// Stopping playback by key also queues 5.
		assertEquals("[1:0, 2:0, 4:0, 5:0]", orders("k2").toString());
	}

	@Test
	public void aKeyThatCannotBeDownloadedIsReported() throws Exception {
		SGHBSoundRec.jniPlayRec("k3");
		Host.idleUntil("k3 to fail", () -> orders("k3").contains("3:0"));
		// k3 is on no server, so 1 is followed by 3 and no file is left.
		assertEquals("[1:0, 3:0]", orders("k3").toString());
		assertFalse(new File(PathAndUrl.RESOURCES_PATH, "rec/k3.amr").exists());

		// no download address yet
		SGHBSoundRec.jniSetRecAddress(server.url() + "up/", null);
		SGHBSoundRec.jniPlayRec("k4");
		Host.idleUntil("k4 to fail", () -> orders("k4").contains("3:0"));
		assertEquals("[3:0]", orders("k4").toString());
		assertEquals(1, server.requests.size());
	}

	// The callbacks queued for the engine for one key, oldest first, as "order:additional".
	private static List<String> orders(String key) {
		List<String> list = new ArrayList<String>();
		synchronized (SGHBSoundRec.recorders) {
			for (SGHBSoundRec.RecOrder o : SGHBSoundRec.recorders) {
				if (o.key.equals(key)) {
					list.add(o.order + ":" + o.additionl);
				}
			}
		}
		return list;
	}

	private static void playable(String key) {
		// ShadowMediaPlayer needs media info for each data source it plays; this gives a 500 ms
		// duration and no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(PathAndUrl.RESOURCES_PATH + "rec/" + key + ".amr"),
				new ShadowMediaPlayer.MediaInfo(500, 0));
	}

	private static void setLevel(double voice) {
		ReflectionHelpers.setStaticField(SGHBSoundRec.class, "voiceValue", voice);
		// Message 3 redraws the level image from voiceValue.
		SGHBSoundRec.getInstance().setRecMsg(3, null);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(Dialog dialog) {
		return ((TextView) dialog.findViewById(R.id.textView1)).getText().toString();
	}

	private static int imageOf(Dialog dialog) {
		// getCreatedFromResId gives the resource id the dialog's drawable was built from.
		return shadowOf(((ImageView) dialog.findViewById(R.id.dialog_img)).getDrawable()).getCreatedFromResId();
	}
}
