/*
 * Runs each channel's pay activity under Robolectric up to the answer of the SDK activity it
 * starts, checking the extras handed over and how the screen ends. setUp mounts an SD card, starts
 * a GameServer on a temporary folder, sends HTTP through it, clears the PaymentConfig and
 * ShopManager singletons and registers a buyer with order A100 and 6.5 yuan. Tests that go through
 * a shop load a one-shop config with shop(), pay, and then build the activity the shop started
 * from its recorded intent. answer() passes the SDK activity's result back, since Robolectric does
 * not deliver results between activities by itself. The Jinli and SkyPay screens are built
 * straight from hand-made intents.
 */
package com.telrelix.paytype;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.bbkmobile.iqoo.payment.PaymentActivity;
import com.lt.stub.GameServer;
import com.lt.test.Host;
import com.lt.version.util.HttpClientUtil;
import com.ltgame.game.sgcards.c360.R;
import com.telrelix.Tools.PaymentConfig;
import com.telrelix.payshop.PayShop;
import com.telrelix.payshop.ShopManager;
import com.telrelix.payshop.UserData;
import com.telrelix.paytype.jinlilib.JinliActivity;
import com.telrelix.paytype.skypaynewlib.SkyPayNewActivity;
import com.telrelix.paytype.vivolib.VivoActivity;
import com.telrelix.paytype.wdjlib.WdjActivity;
import com.wandoujia.mariosdk.plugin.api.api.WandouPayActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The channels' pay activities, each up to its SDK stand-in's unpaid answer. */
@RunWith(RobolectricTestRunner.class)
public class PayActivitiesTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private GameServer server;
	private Activity game;

	@Before
	public void setUp() throws Exception {
		Host.mountSdCard();
		server = new GameServer(tmp.getRoot());
		server.start();
		HttpClientUtil.setProxy("127.0.0.1", server.port());
		ReflectionHelpers.setStaticField(PaymentConfig.class, "mInstans", null);
		ReflectionHelpers.setStaticField(ShopManager.class, "instance", null);
		// the buyer chose 6.5 yuan of 元宝, order A100
		UserData.initBuyerData("u1", "com.ltgame.game.sgcards.c360", "7", "u1,6.5,元宝", "",
				"元宝", 10f, 0f, "A100");
		game = Robolectric.setupActivity(Activity.class);
	}

	@After
	public void tearDown() {
		HttpClientUtil.removeProxy();
		server.stop();
	}

	@Test
	public void vivoPaysThroughItsSdkAndReportsTheEnd() throws Exception {
		Host.write(tmp.getRoot(), "vivo/getVivoOrderNum.php", "{\"vivoOrder\":\"V1\",\"vivoSignature\":\"S1\"}");
		List<String> answers = new ArrayList<String>();
		// Records every answer as "arg1:obj"; it runs on the main looper, so the test idles the
		// looper before reading.
		Handler handler = new Handler(Looper.getMainLooper(), msg -> answers.add(msg.arg1 + ":" + msg.obj));
		shop("com.telrelix.payshop.VivoShop", "").pay(game, 0, null, null, handler, 0, 0);

		// Built from the intent VivoShop started, so the order and signature from the server reach
		// the screen.
		Activity vivo = Robolectric.buildActivity(VivoActivity.class, Host.started(VivoActivity.class)).setup().get();
		Intent sdk = Host.started(PaymentActivity.class);
		Bundle params = sdk.getBundleExtra("payment_params");
		assertEquals("V1", params.getString("transNo"));
		assertEquals("S1", params.getString("signature"));
		// The 6.5-yuan price reaches this SDK as a double, not in fen.
		assertEquals(6.5, params.getDouble("price"), 0);
		answer(vivo, sdk, Robolectric.buildActivity(PaymentActivity.class, sdk).setup().get());
		assertTrue(vivo.isFinishing());
		// The end report is posted to the main looper, so the looper is run before answers are
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[1:支付未完成]", answers.toString());
		// no amount: nothing to pay, the screen closes and says so
		Intent noMoney = new Intent(game, VivoActivity.class).putExtra("vivo_order", "V1");
		assertTrue(Robolectric.buildActivity(VivoActivity.class, noMoney).setup().get().isFinishing());
		shadowOf(Looper.getMainLooper()).idle();
		// The screen without an amount sends a second, identical message.
		assertEquals("[1:支付未完成, 1:支付未完成]", answers.toString());
	}

	@Test
	public void wdjPaysTheAmountInFenThroughItsSdk() throws Exception {
		// WdjShop makes no order request, so its handler is never read.
		shop("com.telrelix.payshop.WdjShop", "123456").pay(game, 0, null, null, new Handler(), 0, 0);

		Activity wdj = Robolectric.buildActivity(WdjActivity.class, Host.started(WdjActivity.class)).setup().get();
		Intent sdk = Host.started(WandouPayActivity.class);
		// 6.5 yuan becomes 650 fen; the order id is the buyer's A100.
		assertEquals(650L, sdk.getLongExtra("money", 0));
		assertEquals("A100", sdk.getStringExtra("orderId"));
		// The screen stays open until the SDK's result arrives.
		assertFalse(wdj.isFinishing());
		answer(wdj, sdk, Robolectric.buildActivity(WandouPayActivity.class, sdk).setup().get());
		assertTrue(wdj.isFinishing());
	}

	@Test
	public void jinliPaysOnOpeningAndItsBackButtonCloses() throws Exception {
		Intent intent = new Intent(game, JinliActivity.class).putExtra("orderInfo", "{\"order_no\":\"A100\"}");
		Activity jinli = Robolectric.buildActivity(JinliActivity.class, intent).setup().get();
		// The SDK's answer shows only in the screen's log.
		assertTrue(ShadowLog.getLogsForTag("JinliActivity").stream().anyMatch(l -> l.msg.contains("stateCode=6001")));
		assertFalse(jinli.isFinishing());
		jinli.findViewById(R.id.backbutton1).performClick();
		assertTrue(jinli.isFinishing());

		// no order: the SDK refuses and the screen closes
		Activity empty = Robolectric.buildActivity(JinliActivity.class, new Intent(game, JinliActivity.class))
				.setup().get();
		assertTrue(empty.isFinishing());
	}

	@Test
	public void skyPayToastsTheFailedPayButNeedsTheMerchant() throws Exception {
		Intent intent = new Intent(game, SkyPayNewActivity.class).putExtra("orderId", "A100")
				.putExtra("gamename", "三国卡牌").putExtra("merchant_Passwd", "pw").putExtra("merchant_Id", "m1")
				.putExtra("channelId", "c1").putExtra("notifyUrl", "http://netgame.example/notify")
				.putExtra("app_Id", "app1").putExtra("plantform", "3").putExtra("price", "6");
		// With every merchant extra present, the pay fails at once and the screen closes.
		Activity sky = Robolectric.buildActivity(SkyPayNewActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(sky.isFinishing());
		// the failed pay's error code
		assertEquals("1", ShadowToast.getTextOfLatestToast());

		// Reset so the check below sees only toasts from the second screen.
		ShadowToast.reset();
		intent.removeExtra("merchant_Id");
		Activity noMerchant = Robolectric.buildActivity(SkyPayNewActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// Without merchant_Id the screen neither pays nor closes.
		assertFalse(noMerchant.isFinishing());
		assertFalse(ShadowToast.showedToast("1"));
	}

	// The config's one shop of the given class and reserve1; the config's reserve1 is vivo's app id.
	private static PayShop shop(String shopClass, String reserve1) {
		// Each call loads a fresh config, so ShopManager's map holds only this shop, under id 1,
		// with goods 0 at 6.5 to match the buyer's reserve string.
		PaymentConfig.getInstance().initData("{\"reserve1\":\"vivoapp\",\"payShops\":{\"1\":{"
				+ "\"shop_class_name\":\"" + shopClass + "\",\"reserve1\":\"" + reserve1 + "\","
				+ "\"goodsData\":{\"0\":{\"good_money\":\"6.5\",\"good_name\":\"6.5元\"}}}}}");
		return ShopManager.getInstant().getShopMap().get(1);
	}

	// Hands the SDK screen's result back to the screen that started it for result.
	private static void answer(Activity caller, Intent request, Activity sdk) {
		// Uses the result code and intent the SDK activity set before finishing.
		shadowOf(caller).receiveResult(request, shadowOf(sdk).getResultCode(), shadowOf(sdk).getResultIntent());
	}
}
