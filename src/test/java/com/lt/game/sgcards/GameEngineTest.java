/*
 * Exercises GameEngine in Robolectric: its start-up state, the back key's SDK quit screen, the
 * progress dialog and toasts reached through GamePlatform, saved records, resource type, exit, and
 * the head-picture flow. For the picture, pickSource opens the engine's source dialog and clicks
 * camera or album; the test then feeds results back with receiveResult and measures the JPEG
 * written to image.jpg on the card with a bounds-only decode. Two small content providers stand in
 * the device's part: MediaScanner records the path the platform hands to the media provider and
 * answers with a content Uri, and Picker answers album queries with cursors that hold no file
 * path. setUp mounts the card, clears the static progress and deletes image.jpg before the engine
 * is built.
 */
package com.lt.game.sgcards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.lt.game.platform.GamePlatform;
import com.lt.game.platform.GamePlatform_360;
import com.lt.test.Host;
import com.ltgame.game.sgcards.c360.R;
import com.qihoo.gamecenter.sdk.activity.ContainerActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.security.Permission;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GameEngineTest {
	private GameEngine game;

	@Before
	public void setUp() {
		Host.mountSdCard();
		ReflectionHelpers.setStaticField(GameEngine.class, "mProgress", null);
		// Both picture tests need image.jpg absent at the start: the album test asserts that
		// nothing wrote it.
		new File(Environment.getExternalStorageDirectory(), "image.jpg").delete();
		game = Robolectric.buildActivity(GameEngine.class,
				new Intent(RuntimeEnvironment.getApplication(), GameEngine.class)).setup().get();
	}

	@Test
	public void startsWithThe360SdkAndKeepsTheScreenOn() {
		assertSame(game, GameEngine.gameContext);
		// The engine publishes itself in two statics, which other code reads to reach the running
		// screen.
		assertSame(game, GameEngine.getObjInstant());
		// the 360 SDK was initialised on this screen: its later screens open from it
		assertSame(game, ReflectionHelpers.getField(GamePlatform_360.getInstance(), "ctx"));
		int flags = game.getWindow().getAttributes().flags;
		assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		assertEquals(AudioManager.STREAM_MUSIC, game.getVolumeControlStream());
	}

	@Test
	public void backKeyOpensThe360QuitScreenAndStays() {
		// A repeat count of 1 marks a held key; the engine ignores it and starts nothing.
		KeyEvent repeat = KeyEvent.changeTimeRepeat(
				new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK), 0, 1);
		game.onKeyDown(KeyEvent.KEYCODE_BACK, repeat);
		assertNull(shadowOf(game).getNextStartedActivity());

		// Only a fresh press opens the quit screen, and onKeyDown returns false for it.
		assertFalse(game.onKeyDown(KeyEvent.KEYCODE_BACK,
				new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		Intent quit = shadowOf(game).getNextStartedActivity();
		assertEquals(ContainerActivity.class.getName(), quit.getComponent().getClassName());
		assertEquals(2050, quit.getIntExtra("function_code", 0));
		// the 360 quit screen answered "stay"
		assertFalse(game.isFinishing());
	}

	@Test
	public void headPictureFromTheCameraIsDownsizedInPlace() throws Exception {
		// Registers MediaScanner under the "media" authority so the platform's provider call lands
		// in it.
		Robolectric.buildContentProvider(MediaScanner.class).create("media");
		Intent camera = pickSource(0);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// the platform hands a pre-30 app's file Uri to the media scanner
		File photo = new File(Environment.getExternalStorageDirectory(), "image.jpg");
		assertEquals(photo.getPath(), MediaScanner.scanned);
		// the camera's part
		ImageIO.write(new BufferedImage(2000, 1000, BufferedImage.TYPE_INT_RGB), "jpg", photo);

		// A cancelled result leaves the photo untouched at width 2000.
		shadowOf(game).receiveResult(camera, Activity.RESULT_CANCELED, null);
		assertEquals(2000, width(photo));
		// An OK result rewrites the same file at half width: 2000 becomes 1000.
		shadowOf(game).receiveResult(camera, Activity.RESULT_OK, null);
		assertEquals(1000, width(photo));
		// a large square photo too
		ImageIO.write(new BufferedImage(2000, 2000, BufferedImage.TYPE_INT_RGB), "jpg", photo);
		shadowOf(game).receiveResult(camera, Activity.RESULT_OK, null);
		// The square 2000 by 2000 photo also ends 1000 wide.
		assertEquals(1000, width(photo));
	}

	@Test
	public void headPictureFromTheAlbumIsDownsizedIntoImageJpg() throws Exception {
		File tall = File.createTempFile("album", ".jpg");
		// 700 by 1500 is tall enough to be downsized; the 400 by 300 one below is not.
		ImageIO.write(new BufferedImage(700, 1500, BufferedImage.TYPE_INT_RGB), "jpg", tall);
		tall.deleteOnExit();
		File small = File.createTempFile("album", ".jpg");
		small.deleteOnExit();
		ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "jpg", small);
		File out = new File(Environment.getExternalStorageDirectory(), "image.jpg");

		Intent album = pickSource(1);
		assertEquals(Intent.ACTION_GET_CONTENT, album.getAction());
		assertEquals("image/*", album.getType());
		// a small picture is sent as it is: nothing is written
		shadowOf(game).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(small)));
		// an item without a file path, or gone from its provider: nothing either
		Robolectric.buildContentProvider(Picker.class).create("picker");
		// Item 1's cursor has no file path column, so the engine finds no file to read.
		shadowOf(game).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://picker/1")));
		// The "gone" cursor has the asked columns but no row.
		shadowOf(game).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://picker/gone")));
		assertFalse(out.exists());
		// 1500 / 640 gives a sample size of 2
		shadowOf(game).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(tall)));
		assertEquals(350, width(out));
		assertEquals(700, width(tall));
	}

	@Test
	public void engineProgressAndToasts() {
		GamePlatform.lockGameWithProgress();
		// Two locks before idling still end with one showing dialog in mProgress, which a single
		// unlock then hides.
		GamePlatform.lockGameWithProgress();
		// Locking posts to the main looper, so the dialog only appears once it is idled.
		shadowOf(Looper.getMainLooper()).idle();
		ProgressDialog progress = ReflectionHelpers.getStaticField(GameEngine.class, "mProgress");
		assertTrue(progress.isShowing());
		assertEquals("请稍后", shadowOf(progress).getMessage().toString());
		GamePlatform.unlockGameProgress();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(progress.isShowing());

		// a progress left open closes when the game pauses
		GamePlatform.lockGameWithProgress();
		shadowOf(Looper.getMainLooper()).idle();
		Dialog again = ReflectionHelpers.getStaticField(GameEngine.class, "mProgress");
		// onPause is called directly so the open dialog can be checked right after it.
		game.onPause();
		assertFalse(again.isShowing());

		GamePlatform.errorMsgToast("背包已满");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("背包已满", ShadowToast.getTextOfLatestToast());
		// The toast takes either a string or a resource id, shown as that id's text.
		GamePlatform.errorMsgToast(R.string.net_exception);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(game.getString(R.string.net_exception), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void recordDataResourceTypeAndInfoUrl() {
		// A key never saved reads as an empty string.
		assertEquals("", GameEngine.getRecordData("lastServer"));
		GameEngine.saveRecordData("lastServer", "7");
		assertEquals("7", GameEngine.getRecordData("lastServer"));

		// Before VersionInfo sets one, the resource type is the four-letter text null.
		assertEquals("null", GameEngine.getResourceType());
		VersionInfo.setResourceType(game, "1");
		assertEquals("1", GameEngine.getResourceType());
		assertEquals(NetConstant.INFO_URL, GameEngine.getInfoUrl());
	}

	@Test
	public void exitGameAndReleaseEndsTheProcess() {
		// Turns System.exit into an exception so the test JVM survives; the empty checkPermission
		// lets every other action through, including removing this manager again.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		String refused = null;
		try {
			game.exitGameAndRelease();
		} catch (SecurityException e) {
			refused = e.getMessage();
		} finally {
			// Removed in finally so no later test runs under it.
			System.setSecurityManager(null);
		}
		assertEquals("exit 0", refused);
		// exit threw, so finishing, setting gameActivityContext and killing the process all
		// happened before the exit call.
		assertTrue(game.isFinishing());
		assertSame(game, GamePlatform.gameActivityContext);
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	// The media provider's part: the platform asks it for a content Uri of the camera's file.
	public static class MediaScanner extends Host.Provider {
		/**
		 * Static so the test can read the path after the platform's provider call returns.
		 */
		static String scanned;

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			scanned = arg;
			Bundle out = new Bundle();
			// Only this EXTRA_STREAM entry of the Bundle is filled.
			out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
			return out;
		}
	}

	// A picker's provider: its items have no file path column, and "gone" has no row.
	public static class Picker extends Host.Provider {
		@Override
		public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
			// Both cursors have no rows; only the one for /gone carries the columns that were
			// asked for.
			return new MatrixCursor(uri.getPath().equals("/gone") ? columns : new String[] { "_display_name" });
		}
	}

	// Opens the picture-source dialog as the engine does and picks an item; returns the started request.
	private Intent pickSource(int item) {
		// The dialog is posted to the main looper, so it only exists after the idle.
		GameEngine.OpenImgFileDialog();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("图片来源", shadowOf(dialog).getTitle().toString());
		shadowOf(dialog).clickOnItem(item);
		// The for-result intent is returned so receiveResult can match it to the engine's request.
		return shadowOf(game).getNextStartedActivityForResult().intent;
	}

	private static int width(File image) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// With inJustDecodeBounds set, only the header is read and outWidth is filled without
		// decoding pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(image.getPath(), options);
		return options.outWidth;
	}
}
