/*
 * Follows the launch from GameLogoActivity through StartupActivity to UpdateActivity. On a first
 * run StartupActivity waits for its GL surface to report the GPU's texture compression and stores
 * the result through VersionInfo. Once a resource type is stored, it opens the update at once.
 * With no active network it shows a dialog instead, whose button opens the wireless settings.
 * Robolectric draws nothing, so the test reaches the renderer by reflection and calls
 * onSurfaceCreated itself.
 */
package org.cocos2dx.down;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;

import com.lt.game.sgcards.VersionInfo;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.lt.update.UpdateActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The logo (platform 9 goes straight on) and the start screen, which opens the updater.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void theLogoOpensStartupWhoseGlProbeStoresPvrAndOpensTheUpdate() throws Exception {
		GameLogoActivity logo = Robolectric.buildActivity(GameLogoActivity.class).setup().get();
		// The logo's move to the next screen is posted, so the looper is run first.
		shadowOf(Looper.getMainLooper()).idle();
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(StartupActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(logo.isFinishing());

		StartupActivity startup = Robolectric.buildActivity(StartupActivity.class, next).setup().get();
		// a first run waits for the GL surface
		assertNull(shadowOf(app).getNextStartedActivity());
		// The content view's first child is the layout that holds the GLSurfaceView as its own
		// first child.
		ViewGroup layout = (ViewGroup) ((ViewGroup) startup.findViewById(android.R.id.content)).getChildAt(0);
		// mRenderer is the GLSurfaceView's private field holding the renderer set on it.
		GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(layout.getChildAt(0), "mRenderer");
		// the GPU's part: Robolectric never calls the renderer
		renderer.onSurfaceCreated((GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
				new Class<?>[] { GL10.class }, (proxy, method, args) -> "GL_IMG_texture_compression_pvrtc"), null);
		// Runs anything the renderer posted to the main thread before the checks.
		shadowOf(Looper.getMainLooper()).idle();

		// Every call on the GL proxy answers with the PVRTC extension name, and the stored type
		// follows from it.
		assertEquals("pvr", VersionInfo.getResourceType(app));
		assertEquals(UpdateActivity.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(startup.isFinishing());
	}

	@Test
	public void aLaterRunOpensTheUpdateAtOnce() {
		// A stored resource type marks a later run.
		VersionInfo.setResourceType(app, "pvr");
		StartupActivity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
		assertEquals(UpdateActivity.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(startup.isFinishing());
	}

	@Test
	public void withoutANetworkAsksToTurnItOn() {
		VersionInfo.setResourceType(app, "pvr");
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network.
		shadowOf(cm).setActiveNetworkInfo(null);

		StartupActivity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("没有网络连接 点击设置打开网络 ", shadowOf(dialog).getTitle());
		assertNull(shadowOf(app).getNextStartedActivity());
		// The screen stays open behind the dialog.
		assertFalse(startup.isFinishing());

		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The positive button opens the wireless settings.
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
	}
}
