/*
 * Drives PaymentNoUI, the charge path that asks the order server and then pays through the one
 * configured shop with no shop list. It runs against a local GameServer reached through an HTTP
 * proxy. Each test clears the static singletons, writes the server's replies under a temp folder
 * with Host.write and starts a charge. It then idles until a toast or dialog appears and checks
 * that together with the recorded requests and the started pay screen. startCharge goes straight
 * to the pay, while startCharge1 first asks for confirmation in a dialog.
 */
package com.telrelix.paymentnoui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.lt.stub.GameServer;
import com.lt.test.Host;
import com.lt.version.util.HttpClientUtil;
import com.qihoo.gamecenter.sdk.activity.ContainerActivity;
import com.telrelix.Tools.PaymentConfig;
import com.telrelix.payshop.ShopManager;
import com.telrelix.payshop.UserData;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PaymentNoUITest {
	/**
	 * In the order reply, gold_name and gold_rate feed the pay screen's product name and rate, but
	 * its orderId is not the one the pay screen is given.
	 */
	private static final String ORDER = "{\"gold_name\":\"元宝\",\"gold_rate\":10,\"orderId\":\"12345\"}";

	private File root;
	private GameServer server;
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		// The charge path's singletons and buyer are reset, so no config, shop or buyer from an
		// earlier test is reused.
		ReflectionHelpers.setStaticField(PaymentNoUI.class, "mInstance", null);
		ReflectionHelpers.setStaticField(PaymentConfig.class, "mInstans", null);
		ReflectionHelpers.setStaticField(ShopManager.class, "instance", null);
		ReflectionHelpers.setStaticField(UserData.class, "buyer", null);
		root = Files.createTempDirectory("payserver").toFile();
		server = new GameServer(root);
		server.start();
		// the asset's 360 order host (pay-hf.example) reaches the stand-in server
		HttpClientUtil.setProxy("127.0.0.1", server.port());
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() {
		// The proxy is removed so that later tests do not send their requests toward this server
		// once it is stopped.
		HttpClientUtil.removeProxy();
		server.stop();
	}

	@Test
	public void startChargePaysGoods0OfTheSingleShopAndToastsItsAnswer() throws Exception {
		Host.write(root, "order", ORDER);
		Host.write(root, "sj360/order", "{\"userid\":\"q1\",\"token\":\"t1\",\"orderId\":\"o1\",\"username\":\"n1\"}");
		// The reserve "p1,6,gold" is split into player_id, deal_price and subject, as the first
		// request shows.
		PaymentNoUI.getInstance(activity).startCharge("app", "inst", "u1", "p1,6,gold", server.url() + "order", "");
		Host.idleUntil("the 360 answer", () -> ShadowToast.shownToastCount() > 0);

		assertEquals("支付未完成", ShadowToast.getTextOfLatestToast());
		assertTrue(server.requests.get(0), server.requests.get(0).endsWith("userid=u1&reserve=p1%2C6%2Cgold"
				+ "&player_id=p1&deal_price=6&deliver_type=1&subject=gold&total_fee=6&keyType=sgwsol"));
		assertEquals("POST http://pay-hf.example:8080/sj360/order appId=app&instantid=inst&userid=u1&reserve=p1%2C6%2Cgold",
				server.requests.get(1));
		Intent screen = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ContainerActivity.class.getName(), screen.getComponent().getClassName());
		Bundle pay = screen.getExtras();
		// The expected amount 600 is the reserve's 6 times 100; app_order_id and access_token come
		// from the second reply, not from ORDER's 12345.
		assertEquals(1025, pay.getInt("function_code"));
		assertEquals("600 10 元宝 1 o1 t1", pay.getString("amount") + " " + pay.getString("rate") + " "
				+ pay.getString("product_name") + " " + pay.getString("product_id") + " "
				+ pay.getString("app_order_id") + " " + pay.getString("access_token"));
		assertFalse("order progress left up", ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void startChargeToastsNetworkDataAndShopErrors() throws Exception {
		PaymentNoUI pay = PaymentNoUI.getInstance(activity);
		Host.write(root, "order", "<html>busy</html>");
		// A reply that is not JSON reads as a network error, while a gold_rate of 0 or a missing
		// reply reads as a data error.
		assertEquals("网络错误，请稍后再试", charge(pay, "order", null));
		// Only gold_rate holds "10" in ORDER, so this replacement sets the rate to 0 and nothing
		// else.
		Host.write(root, "order", ORDER.replace("10", "0"));
		assertEquals("数据错误，请稍后再试", charge(pay, "order", null));
		assertEquals("数据错误，请稍后再试", charge(pay, "none", null));
		// the asset holds one shop: another config takes its place before the main thread goes on
		Host.write(root, "order", ORDER);
		String two = "{'payShops':{'1':{'shop_class_name':'com.telrelix.payshop.UnionPayShop','goodsData':{}},"
				+ "'2':{'shop_class_name':'com.telrelix.payshop.UnionPayShop','goodsData':{}}}}";
		// Two shops are refused as a data error, and unknown shop classes as an init error.
		assertEquals("数据错误，请稍后再试", charge(pay, "order", two.replace('\'', '"')));
		assertEquals("初始化错误，请稍后再试", charge(pay, "order", two.replace('\'', '"').replace("Union", "No")));
		// None of these failures may go on to the second, pay order request.
		for (String request : server.requests) {
			assertFalse(request, request.contains("sj360"));
		}
	}

	@Test
	public void startCharge1ConfirmsBySmsDialogThenBillsOrReportsTheCancel() throws Exception {
		Host.write(root, "order", ORDER);
		// Sets the game, item and provider text that the confirm dialog below shows.
		PaymentNoUI.setPayString("元宝", "游戏服务商", "三国卡牌", "100", 10f);
		PaymentNoUI pay = PaymentNoUI.getInstance(activity);

		AlertDialog confirm = askToConfirm(pay);
		assertTrue(server.requests.get(0), server.requests.get(0).endsWith("reserve=p1%2C10%2Cgold&itemid=item3"));
		assertEquals("发送确认", shadowOf(confirm).getTitle());
		String text = shadowOf(confirm).getMessage().toString();
		assertTrue(text, text.contains("游戏名:三国卡牌\n道具名:元宝\n道具数量:100\n服务提供商:\n  游戏服务商\n"));
		assertTrue(text, text.contains("1000.0点(即消费10.0元人民币)"));
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idleUntil("the sending progress", () -> ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		ProgressDialog sending = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals("正在发送短信，请稍后", shadowOf(sending).getMessage());
		assertTrue(sending.isShowing());
		assertEquals(0, ShadowToast.shownToastCount());

		// The negative button and cancelling the dialog both count as a cancel and give the same
		// toast, once each.
		askToConfirm(pay).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Host.idleUntil("the cancel", () -> ShadowToast.shownToastCount() == 1);
		assertEquals("取消支付", ShadowToast.getTextOfLatestToast());
		askToConfirm(pay).cancel();
		Host.idleUntil("the cancel", () -> ShadowToast.shownToastCount() == 2);
		assertEquals("取消支付", ShadowToast.getTextOfLatestToast());
	}

	// Charges at the path on the stand-in server and answers the toast shown; a given config takes
	// the asset's place once the worker has loaded it.
	private String charge(PaymentNoUI pay, String path, String config) throws Exception {
		int shown = ShadowToast.shownToastCount();
		pay.startCharge("app", "inst", "u1", "p1,6,gold", server.url() + path, "");
		if (config != null) {
			Handler handler = ReflectionHelpers.getField(pay, "mHandler");
			long end = System.currentTimeMillis() + 20000;
			// Waits up to 20 seconds for the worker to queue its init-done message. The main
			// looper is not idled here, so the message stays queued and its handler reads the
			// replacement config.
			while (!handler.hasMessages(PaymentNoUI.MSG_RET_INITDATE_OK) && System.currentTimeMillis() < end) {
				Thread.sleep(10);
			}
			PaymentConfig.getInstance().initData(config);
		}
		Host.idleUntil("a toast", () -> ShadowToast.shownToastCount() > shown);
		return ShadowToast.getTextOfLatestToast();
	}

	private AlertDialog askToConfirm(PaymentNoUI pay) throws Exception {
		Dialog before = ShadowDialog.getLatestDialog();
		pay.startCharge1("app", "inst", "u1", "p1,10,gold", server.url() + "order", "", "item3");
		// The charge first shows a progress dialog, so the wait passes over it and over any
		// earlier dialog until a new non-progress one appears.
		Host.idleUntil("the confirm dialog", () -> ShadowDialog.getLatestDialog() != before
				&& !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}
}
