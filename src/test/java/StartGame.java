/*
 * Walks the game's whole start-up under Robolectric against a local GameServer that answers from
 * files in a temporary folder. Before the first screen, the test writes the server's version and
 * resource-list answers, points NetConstant's URLs at the server and mounts the SD card. Then a
 * polling loop builds each activity the previous one starts, prints its name, any change in the
 * update screen's two progress texts and each new dialog's title, and stops once a GameEngine
 * screen exists. When StartupActivity comes up, playTheGpu makes its GL renderer's surface-created
 * call, which Robolectric would otherwise never make.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lt.game.sgcards.GameEngine;
import com.lt.game.sgcards.NetConstant;
import com.lt.stub.GameServer;
import com.lt.test.Host;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;

import javax.microedition.khronos.opengles.GL10;

import org.cocos2dx.down.GameLogoActivity;
import org.cocos2dx.down.StartupActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lt.update.UpdateActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the game under Robolectric against the stand-in game server and prints each screen,
 * progress text and dialog until the game screen is up:
 * mvn -B test -Dtest=StartGame -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartGame {

	@Test
	public void start() throws Exception {
		// The server's answers: no APK or resource update, a resource list of one small file.
		File root = Files.createTempDirectory("gameserver").toFile();
		// The server answers a request with the file under root whose path matches the URL, as the
		// Host.write calls below set up.
		GameServer server = new GameServer(root);
		server.start();
		// updateFlag 0 in both version answers means no update is offered, so the updater goes on
		// to the resource list.
		Host.write(root, "apk.php.apkVersion", "{\"file\":[{\"cmd\":1,\"updateFlag\":0,"
				+ "\"forumUrl\":\"\",\"officialUrl\":\"\",\"forumHomeUrl\":\"\",\"downUrl\":\""
				+ server.url() + "\",\"new_user\":\"1\",\"musicFlag\":\"1\"}]}");
		Host.write(root, "apk.php.resVersion", "{\"file\":[{\"cmd\":2,\"updateFlag\":0}]}");
		// The list gives a count line and then that many paths; its one entry is served from the
		// folder written next.
		Host.write(root, "Resources/null/gameResourceList", "1\nimg/logo.png\n");
		Host.write(root, "Resources/1/img/logo.png", "logo");
		NetConstant.APK_URL = server.url() + "apk.php";
		NetConstant.INFO_URL = server.url() + "res.php?reqType=";
		// Mounted before the first activity is built, so the game's folders resolve to the mounted
		// card.
		Host.mountSdCard();

		Activity screen = Robolectric.buildActivity(GameLogoActivity.class).setup().get();
		String shown = "";
		Dialog dialog = null;
		// The loop has no time limit of its own; if GameEngine never starts, it runs on.
		while (!(screen instanceof GameEngine)) {
			// The condition is already true, so this makes just one pass over the main looper.
			Host.idleUntil("the next step", () -> true);
			// getNextStartedActivity removes the intent it returns, so each started screen is
			// built exactly once.
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next != null) {
				Class<?> type = Class.forName(next.getComponent().getClassName());
				// Passing the intent hands its extras to the new screen; setup takes it through
				// create, start and resume.
				screen = (Activity) Robolectric.buildActivity(type.asSubclass(Activity.class), next)
						.setup().get();
				System.out.println("screen: " + type.getSimpleName());
				if (screen instanceof StartupActivity) {
					playTheGpu((StartupActivity) screen);
				}
			}
			if (screen instanceof UpdateActivity) {
				String text = ((TextView) screen.findViewById(com.ltgame.game.sgcards.c360.R.id.textView1)).getText()
						+ " " + ((TextView) screen.findViewById(com.ltgame.game.sgcards.c360.R.id.TextView01)).getText();
				// Only changed text is printed, since the loop polls about every 20 ms.
				if (!text.equals(shown)) {
					System.out.println("  " + text);
					shown = text;
				}
			}
			// Compared by reference, so each new dialog is printed once.
			if (ShadowDialog.getLatestDialog() != dialog) {
				dialog = ShadowDialog.getLatestDialog();
				System.out.println("dialog: " + shadowOf(dialog).getTitle());
			}
			Thread.sleep(20);
		}
		System.out.println("the game is on screen");
		// This is reached only once the game screen has been built.
		server.stop();
	}

	// The GPU's part: Robolectric never calls the GL view's renderer, so call it as the GL thread would.
	private static void playTheGpu(StartupActivity startup) {
		ViewGroup content = (ViewGroup) startup.findViewById(android.R.id.content);
		// Expects the GLSurfaceView as the first child of the first child of the content view;
		// with any other layout nothing is called.
		if (content.getChildAt(0) instanceof ViewGroup
				&& ((ViewGroup) content.getChildAt(0)).getChildAt(0) instanceof GLSurfaceView) {
			GLSurfaceView view = (GLSurfaceView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
			// mRenderer is GLSurfaceView's private field holding the renderer set on it.
			GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(view, "mRenderer");
			// Every GL10 call returns this one string, which works for calls that return a String
			// or nothing; a call with any other return type would fail inside the renderer.
			GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
					new Class<?>[] { GL10.class }, (proxy, method, args) -> "GL_IMG_texture_compression_pvrtc");
			renderer.onSurfaceCreated(gl, null);
			System.out.println();
		}
	}
}
