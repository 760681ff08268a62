package com.telrelix.paymentui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.sdksandbox.flags.FakeFeatureFlagsImpl;
import com.android.sdksandbox.flags.FeatureFlags;
import com.android.sdksandbox.flags.Flags;
import com.lt.game.sgcards.GameEngine;
import com.lt.stub.GameServer;
import com.lt.test.Host;
import com.lt.version.util.HttpClientUtil;
import com.ltgame.game.sgcards.c360.R;
import com.telrelix.Tools.PaymentConfig;
import com.telrelix.payshop.PayConstant;
import com.telrelix.payshop.ShopManager;
import com.telrelix.payshop.UserData;

import java.io.File;
import java.net.URLDecoder;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The game's charge call through PaymentEntry, the shop list and Back to it. */
@RunWith(RobolectricTestRunner.class)
public class PaymentEntryTest {
	private static final String ORDER = "{\"gold_name\":\"元宝\",\"gold_rate\":10,\"orderId\":\"A100\"}";
	private static final String TWO_SHOPS = "{\"reserve1\":\"123\",\"payShops\":{"
			+ "\"1\":{\"shop_class_name\":\"com.telrelix.payshop.UCShop\","
			+ "\"order_class_name\":\"com.telrelix.paymentui.PaymentOrderEgameNet\","
			+ "\"goodsData\":{\"0\":{\"good_money\":\"6\",\"good_name\":\"6元\"}}},"
			+ "\"2\":{\"shop_class_name\":\"com.telrelix.payshop.UnionPayShop\","
			+ "\"order_class_name\":\"com.telrelix.paymentui.PaymentOrderUnionPay\",\"goodsData\":{}}}}";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private GameServer server;
	private File root;

	@Before
	public void setUp() throws Exception {
		Host.mountSdCard();
		root = tmp.getRoot();
		server = new GameServer(root);
		server.start();
		PayConstant.changeRoot(server.url());
		HttpClientUtil.setProxy("127.0.0.1", server.port());
		// a fresh config, shop list and buyer for each test
		ReflectionHelpers.setStaticField(PaymentConfig.class, "mInstans", null);
		PaymentConfig.getInstance();
		ReflectionHelpers.setStaticField(ShopManager.class, "instance", null);
		ReflectionHelpers.setStaticField(UserData.class, "buyer", null);
		// the host's part: LocalActivityManager needs the sdk-sandbox flag off on SDK 35
		FakeFeatureFlagsImpl flags = new FakeFeatureFlagsImpl(
				(FeatureFlags) ReflectionHelpers.getStaticField(Flags.class, "FEATURE_FLAGS"));
		flags.setFlag(Flags.FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT, false);
		ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", flags);
	}

	@After
	public void tearDown() {
		HttpClientUtil.removeProxy();
		server.stop();
	}

	@Test
	public void chargeCallOpensTheSingleShopsOrderScreen() throws Exception {
		Host.write(root, "joycurrency/order", ORDER);
		Robolectric.buildActivity(GameEngine.class).setup();
		GameEngine.getObjInstant().callChargeActivity("7", "元宝", "50", "u1");
		PaymentEntry entry = startedEntry();
		Host.idleUntil("the order screen", () -> current(entry) instanceof PaymentOrderEgameNet);

		String request = null;
		for (String r : server.requests) {
			request = r.contains("/joycurrency/order ") ? URLDecoder.decode(r, "UTF-8") : request;
		}
		assertNotNull(server.requests.toString(), request);
		assertTrue(request, request.contains("instantid=7&userid=u1&reserve=u1,50,元宝"));
		Activity screen = current(entry);
		assertEquals("360支付", text(screen, R.id.order_ui_payment_name));
		assertEquals(3, ((Spinner) screen.findViewById(R.id.order_ui_select_money)).getCount());
		// one shop: Back is left to the screen, no list is opened
		shadowOf(screen).setParent(entry);
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(current(entry) instanceof PaymentOrderEgameNet);
	}

	@Test
	public void failedOrderRequestSaysSoAndCloses() throws Exception {
		// no answer (404), an answer with a rate of 0, an answer that is no JSON
		String[] replies = { null, "{\"gold_name\":\"元宝\",\"gold_rate\":0,\"orderId\":\"A1\"}", "<html>" };
		String[] toasts = { "数据错误，请稍后再试", "数据错误，请稍后再试", "网络错误，请稍后再试" };
		for (int i = 0; i < replies.length; i++) {
			if (replies[i] != null) {
				Host.write(root, "joycurrency/order", replies[i]);
			}
			PaymentEntry entry = charge();
			Host.idleUntil("the refusal " + i, entry::isFinishing);
			assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
			assertNull(current(entry));
			assertEquals(i + 1, server.requests.size());
		}
	}

	@Test
	public void severalShopsAreListedAndBackReturnsToTheList() throws Exception {
		Host.write(root, "joycurrency/order", ORDER);
		PaymentEntry entry = charge();
		// the entry's thread loads the one-shop asset; load two shops before its message is handled
		long end = System.currentTimeMillis() + 20000;
		while (PaymentConfig.getInstance().getPaymentCfgData() == null && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		PaymentConfig.getInstance().initData(TWO_SHOPS);
		Host.idleUntil("the shop list", () -> current(entry) instanceof PaymentuiActivity);

		Activity shopList = current(entry);
		ListView list = (ListView) ((ViewGroup) shopList.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(2, list.getCount());
		TextView row = (TextView) list.getAdapter().getView(1, null, list);
		assertEquals("银联支付", row.getText().toString());
		assertNotNull(row.getCompoundDrawables()[0]);

		shadowOf(shopList).setParent(entry);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Activity order = current(entry);
		assertTrue(String.valueOf(order), order instanceof PaymentOrderEgameNet);
		assertEquals("UC支付", text(order, R.id.order_ui_payment_name));
		assertEquals("UC支付", ShopManager.getInstant().getCurShop().getShopName(order));

		shadowOf(order).setParent(entry);
		order.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(String.valueOf(current(entry)), current(entry) instanceof PaymentuiActivity);
	}

	// Charges through PaymentCalled from a plain screen and starts the PaymentEntry it asks for.
	private PaymentEntry charge() {
		Activity game = Robolectric.setupActivity(Activity.class);
		PaymentCalled.startPayIndex(game, "7", "元宝", "50", "u1");
		return startedEntry();
	}

	private static PaymentEntry startedEntry() {
		Intent intent;
		do {
			intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		} while (!PaymentEntry.class.getName().equals(intent.getComponent().getClassName()));
		return Robolectric.buildActivity(PaymentEntry.class, intent).setup().get();
	}

	private static Activity current(ActivityGroup group) {
		return group.getLocalActivityManager().getCurrentActivity();
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}
}
