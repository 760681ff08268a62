/*
 * Checks GamePlatform's sign-in, switch-account, logout and login-view rules together with
 * GamePlatform_360's token and user id. setUp resets the static flags and fields that survive
 * between tests in one JVM, starts a GameServer in a temporary folder and routes HttpClientUtil
 * through it as a proxy, so the login URL's host name reaches the local server unchanged. Each
 * flow is driven through GamePlatform's static entry points, then the main looper is idled until
 * getStatus reaches 2. The test then checks the started SDK intent, the requests the server
 * recorded, the user id and that the wait dialog in GameEngine.mProgress was closed. Some tests
 * call the SDK's login callback directly instead of going through its screens.
 */
package com.lt.game.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;

import com.lt.game.sgcards.GameEngine;
import com.lt.stub.GameServer;
import com.lt.test.Host;
import com.lt.version.util.HttpClientUtil;
import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GamePlatformTest {
	/**
	 * The recorded request begins with the method and full URL, so this plus the token plus a
	 * space proves the URL ends right after the token.
	 */
	private static final String LOGIN = "POST http://netgame.example/account360_v104/login"
			+ "?app_id=YOUR_360_APP_ID&access_token=";
	private File root;
	private GameServer server;
	private GameEngine game;

	@Before
	public void setUp() throws Exception {
		// These statics can keep values from an earlier test, so each is reset before GameEngine
		// is built.
		ReflectionHelpers.setStaticField(GamePlatform.class, "isLogining", false);
		ReflectionHelpers.setStaticField(GamePlatform.class, "firstEntey", true);
		ReflectionHelpers.setStaticField(GamePlatform.class, "islogin", false);
		ReflectionHelpers.setStaticField(GameEngine.class, "mProgress", null);
		GamePlatform_360.userId = null;
		GamePlatform_360.token = null;
		// Set to -1 so the later wait for status 2 only passes on this test's own answer.
		GamePlatform_360.m_status = -1;
		root = Files.createTempDirectory("gameserver").toFile();
		server = new GameServer(root);
		server.start();
		// Through the proxy every request goes to the local server whatever host its URL names.
		HttpClientUtil.setProxy("127.0.0.1", server.port());
		Host.mountSdCard();
		game = Robolectric.buildActivity(GameEngine.class).setup().get();
	}

	@After
	public void tearDown() {
		// Removed after each test so later HTTP calls are not sent to a stopped server.
		HttpClientUtil.removeProxy();
		server.stop();
	}

	@Test
	public void signInEntersTheGame() throws Exception {
		// Written under the login URL's path, so the server returns this user id.
		Host.write(root, "account360_v104/login", "{\"content\":{\"user_data\":{\"id\":\"u42\"}}}");
		GamePlatform.PlatformLogin();
		Host.idleUntil("the anti-addiction answer", () -> GamePlatform.getStatus() == 2);

		Intent login = shadowOf(game).getNextStartedActivity();
		// This code is 257 here and 258 in the switch-account test, which tells the two sign-in
		// requests apart.
		assertEquals(257, login.getIntExtra("function_code", 0));
		String token = GamePlatform_360.token;
		assertNotNull(token);
		assertEquals(1, server.requests.size());
		String request = server.requests.get(0);
		assertTrue(request, request.startsWith(LOGIN + token + " "));
		// The token goes out twice: as the access_token query value and as the body's final code
		// parameter.
		assertTrue(request, request.contains("channelId=360") && request.endsWith("&code=" + token));
		assertEquals("u42", GamePlatform_360.userId);
		// the wait progress showed and is closed
		assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog));
		// The dialog field is nulled once the wait closes, not only hidden.
		assertNull(ReflectionHelpers.getStaticField(GameEngine.class, "mProgress"));
		assertFalse(GamePlatform.isLogining());

		assertTrue((Boolean) ReflectionHelpers.getStaticField(GamePlatform.class, "islogin"));
		GamePlatform.PlatformLogout();
		assertFalse((Boolean) ReflectionHelpers.getStaticField(GamePlatform.class, "islogin"));
	}

	@Test
	public void loginServerFailuresStillCloseTheWait() throws Exception {
		// no answer file: 404
		loginFails();
		assertEquals(1, server.requests.size());

		// the login server cannot be reached
		String url = server.url();
		server.stop();
		// Shows the port is closed before the next attempt, so that failure is a connection error
		// rather than a 404.
		assertThrows(IOException.class, () -> HttpClientUtil.postString(url, new ArrayList<>()));
		loginFails();
		// the login server takes the connection and never answers
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			HttpClientUtil.setProxy("127.0.0.1", silent.getLocalPort());
			loginFails();
		}
	}

	@Test
	public void aCancelledOrFailedSignInClosesTheWaitAndDropsTheToken() {
		// Taking the SDK's callback lets the test deliver sign-in results without the SDK's
		// screens.
		IDispatcherCallback login = ReflectionHelpers.getField(GamePlatform_360.getInstance(), "mLoginCallback");
		// the user closes the 360 sign-in screen
		login.onFinished("{\"errno\":-1}");
		// Idling runs the posted step that closes the wait dialog.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ReflectionHelpers.getStaticField(GameEngine.class, "mProgress"));
		// a sign-in that fails after a good one
		GamePlatform_360.token = "earlier";
		login.onFinished("{\"errno\":-1}");
		assertNull(GamePlatform_360.token);
	}

	// Signs in through a failing login server: the game goes on without a user id, the wait closed.
	private static void loginFails() throws Exception {
		// Reset for the same reason as in setUp, since this helper runs three times in one test.
		GamePlatform_360.m_status = -1;
		GamePlatform.PlatformLogin();
		Host.idleUntil("the anti-addiction answer", () -> GamePlatform.getStatus() == 2);
		assertNull(GamePlatform_360.userId);
		assertNull(ReflectionHelpers.getStaticField(GameEngine.class, "mProgress"));
	}

	@Test
	public void switchAccountSignsInWithTheNewToken() throws Exception {
		Host.write(root, "account360_v104/login", "{\"content\":{\"user_data\":{\"id\":\"u7\"}}}");
		GamePlatform.enterUserCenter();
		Host.idleUntil("the anti-addiction answer", () -> GamePlatform.getStatus() == 2);

		assertEquals(258, shadowOf(game).getNextStartedActivity().getIntExtra("function_code", 0));
		assertTrue(server.requests.get(0).startsWith(LOGIN + GamePlatform_360.token + " "));
		assertEquals("u7", GamePlatform_360.userId);
	}

	@Test
	public void anOpenLoginViewRefusesLoginsUntilTheReturnKey() {
		GamePlatform.platformReLogin();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(GamePlatform.isLogining());
		GamePlatform.PlatformLogin();
		// PlatformLoginByParam returns 0 whether or not the login is taken, so only the flag and
		// the absence of a started activity show the refusal.
		assertEquals(0, GamePlatform.PlatformLoginByParam("t"));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(game).getNextStartedActivity());

		// The return key clears the flag, after which a login is accepted and sets it again.
		GamePlatform.onReturnKeyDowm();
		assertFalse(GamePlatform.isLogining());
		assertEquals(0, GamePlatform.PlatformLoginByParam("t"));
		assertTrue(GamePlatform.isLogining());
	}
}
