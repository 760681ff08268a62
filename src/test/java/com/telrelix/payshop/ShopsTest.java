/*
 * Drives each configured PayShop through its pay call on Robolectric's main looper and checks what
 * it reports. setUp clears the PaymentConfig, ShopManager and UserData singletons, starts a local
 * GameServer whose files under root answer the shops' order requests, sends HTTP through it, loads
 * a fourteen-shop config and registers the buyer. Each test then picks shops by id from
 * ShopManager. A main-looper Handler records each message a shop sends, so answers are only seen
 * once a test has run the looper. Tests write or delete server files between pay calls to change
 * what an order request gets back.
 */
package com.telrelix.payshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.lt.stub.GameServer;
import com.lt.test.Host;
import com.lt.version.util.HttpClientUtil;
import com.telrelix.Tools.PaymentConfig;
import com.telrelix.paytype.vivolib.VivoActivity;
import com.telrelix.paytype.wdjlib.WdjActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ShopsTest {
	// game name, provider and charge-point prefix of the China Mobile shops
	private static final String CMG = "'reserve1':'三国卡牌','reserve2':'游戏服务商','reserve3':'12710245624510060394',";

	/**
	 * Each handler message as "arg1:obj", in arrival order; the pay helpers clear it first so a
	 * result holds only that call's answers.
	 */
	private final List<String> said = new ArrayList<String>();
	/**
	 * The what of each handler message, which the UserData test uses to tell registrations apart.
	 */
	private final List<Integer> whats = new ArrayList<Integer>();
	/**
	 * Folder the GameServer serves; the tests write an answer file at the path a shop's config URL
	 * points to.
	 */
	private File root;
	private GameServer server;
	private Activity activity;
	private Handler handler;
	private ShadowApplication app;

	@Before
	public void setUp() throws Exception {
		// The singletons keep state across tests, so they are nulled first; otherwise a shop map
		// or buyer from an earlier test would be reused.
		ReflectionHelpers.setStaticField(PaymentConfig.class, "mInstans", null);
		ReflectionHelpers.setStaticField(ShopManager.class, "instance", null);
		ReflectionHelpers.setStaticField(UserData.class, "buyer", null);
		root = Files.createTempDirectory("payserver").toFile();
		server = new GameServer(root);
		server.start();
		// vivo's order host (payments.example) reaches the stand-in server
		HttpClientUtil.setProxy("127.0.0.1", server.port());
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		app = shadowOf(RuntimeEnvironment.getApplication());
		// Bound to the main looper, so shop answers are queued there and recorded only when a test
		// idles the looper.
		handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				said.add(msg.arg1 + ":" + msg.obj);
				whats.add(msg.what);
			}
		};
		// config() embeds server.url(), so this must come after server.start().
		PaymentConfig.getInstance().initData(config());
		// Buyer u1 with order id 12345 and reserve string p1,6,gold,帮派; both show up in the order
		// requests and activity extras checked below.
		UserData.initBuyerData("u1", "app", "inst", "p1,6,gold,帮派", "{}", "元宝", 10f, 0f, "12345");
	}

	@After
	public void tearDown() {
		HttpClientUtil.removeProxy();
		server.stop();
	}

	@Test
	public void sj360ReportsAFailedOrderAndRejectedInput() throws Exception {
		// Id 1 is SJ360Shop, whose reserve1 points at sj360/order on the GameServer; no file
		// exists yet, so the first order request fails.
		PayShop sj360 = shop(1);
		assertEquals("[1:无法获取订单信息,请重试]", payAndWait(sj360));
		Host.write(root, "sj360/order", "{\"userid\":\"q1\",\"token\":\"t1\",\"orderId\":\"o1\",\"username\":\"n1\"}");
		payAndWait(sj360);
		// A valid order gives a second message. The started activity is taken off the queue so the
		// assertNull at the end sees only later starts.
		Host.idleUntil("the shop's notice", () -> said.size() == 2);
		app.getNextStartedActivity();
		// no JSON after that order: the old order is not paid again
		Host.write(root, "sj360/order", "<html>");
		assertEquals("[1:无法获取订单信息,请重试]", payAndWait(sj360));
		// An empty token counts as no order.
		Host.write(root, "sj360/order", "{\"userid\":\"q1\",\"token\":\"\",\"orderId\":\"o1\",\"username\":\"n1\"}");
		assertEquals("[1:无法获取订单信息,请重试]", payAndWait(sj360));
		// Goods -1 is rejected before any request: the four requests counted next are the four
		// payAndWait calls.
		assertEquals("[1:参数有误，请稍后再试]", pay(sj360, -1));
		assertEquals(4, server.requests.size());
		assertNull(app.getNextStartedActivity());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void vivoAsksItsOrderThenStartsVivoActivity() throws Exception {
		Host.write(root, "vivo/getVivoOrderNum.php", "{\"vivoOrder\":\"v1\",\"vivoSignature\":\"s1\"}");
		// pay returns false while the order request runs; VivoActivity is started only when the
		// answer arrives, hence the wait.
		assertFalse(shop(2).pay(activity, 0, "", "", handler, 0, 0));
		Host.idleUntil("VivoActivity", () -> app.peekNextStartedActivity() != null);
		Intent intent = app.getNextStartedActivity();
		assertEquals(VivoActivity.class.getName(), intent.getComponent().getClassName());
		Bundle vivo = intent.getExtras();
		// The 6-yuan goods arrives as "6.00"; name and description are both gold, which comes from
		// the buyer's reserve string, not from good_name.
		assertEquals("v1 s1 6.00 gold gold", vivo.getString("vivo_order") + " " + vivo.getString("vivo_signature")
				+ " " + vivo.getString("vivo_money") + " " + vivo.getString("vivo_Name") + " " + vivo.getString("vivo_Namedesc"));
		// myAppId 1001 is the config's top-level reserve1; orderId is the buyer's order id.
		assertEquals("POST http://payments.example/vivo/getVivoOrderNum.php"
				+ " orderId=12345&orderAmount=6.00&orderTitle=gold&orderDesc=gold&myAppId=1001", server.requests.get(0));
		// Goods 1 is not in the shop's goodsData, which has only goods 0, so the shop answers
		// without a request; the count stays 1.
		assertEquals("[1:订单信息错误，请稍后再试]", pay(shop(2), 1));
		assertEquals(1, server.requests.size());
		// no order from the server
		new File(root, "vivo/getVivoOrderNum.php").delete();
		assertEquals("[1:订单信息错误，请稍后再试]", payAndWait(shop(2)));
	}

	@Test
	public void wdjStartsWdjActivityWithTheAmountInFen() throws Exception {
		// WdjShop (id 12) starts its activity at once with no server request; 6 yuan is passed as
		// 600 fen.
		assertFalse(shop(12).pay(activity, 0, "", "", handler, 0, 0));
		Intent intent = app.getNextStartedActivity();
		assertEquals(WdjActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(600L, intent.getLongExtra("wdj_money", 0));
		assertEquals("12345", intent.getStringExtra("wdj_ordid"));
		// With a null handler no activity is started.
		shop(12).pay(activity, 0, "", "", null, 0, 0);
		assertNull(app.getNextStartedActivity());
	}

	@Test
	public void ltcmgAsksItsOrderThenTheSmsConfirm() throws Exception {
		// The latest dialog before paying, so the check after it can tell whether a new one
		// appeared.
		Dialog before = ShadowDialog.getLatestDialog();
		// LTCMGShop (id 9) requests cmg/order, which does not exist yet, so no confirm dialog
		// appears.
		shop(9).pay(activity, 0, "", "", handler, 0, 0);
		assertSame("no order, no dialog", before, ShadowDialog.getLatestDialog());
		Host.write(root, "cmg/order", "{\"gold_name\":\"元宝\",\"gold_rate\":10,\"orderId\":\"777\"}");
		shop(9).pay(activity, 0, "", "", handler, 0, 0);
		// Index 1, because the failed first pay also reached the server; the reserve is the
		// buyer's reserve string URL-encoded, with each comma as %2C.
		assertEquals("POST " + server.url() + "cmg/order appId=app&instantid=inst&userid=u1"
				+ "&reserve=p1%2C6%2Cgold%2C%E5%B8%AE%E6%B4%BE", server.requests.get(1));
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		String text = shadowOf(confirm).getMessage().toString();
		// Game name and provider are the reserve1 and reserve2 given in CMG.
		assertTrue(text, text.startsWith("尊敬的客户，您即将购买的是\n游戏名:三国卡牌\n道具名:元宝\n道具数量:60\n服务提供商:\n  游戏服务商\n"));
		// The 6-yuan price appears as 600.0 points, a hundred per yuan.
		assertTrue(text, text.contains("600.0点(即消费6.0元人民币)"));
		confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Host.idleUntil("the cancel", () -> !said.isEmpty());
		assertEquals("[0:取消支付]", said.toString());
	}

	@Test
	public void sdkShopsPassOnTheUnpaidAnswerAndReportRejectedInput() throws Exception {
		// Shops 3, 4, 6, 11 and 13 pass their SDK's unpaid answer to the handler. With a null
		// context each reports its own error, or nothing for shop 11. Shop 3 sends two messages,
		// the second with an empty obj.
		assertEquals("[1:您退出了支付界面,如果支付已经完成,请稍后进行查询, 2:]", pay(shop(3), 0));
		assertEquals("[1:支付异常，请稍后再试]", payWithoutContext(shop(3)));
		assertEquals("[0:取消支付]", pay(shop(4), 0));
		assertEquals("[2:获取订单信息失败，请稍后再试]", payWithoutContext(shop(4)));
		assertEquals("[1:您还没有登录！]", pay(shop(6), 0));
		assertEquals("[1:支付信息错误，请重试]", payWithoutContext(shop(6)));
		assertEquals("[0:取消支付。]", pay(shop(11), 0));
		assertEquals("[]", payWithoutContext(shop(11)));
		assertEquals("[1:取消支付]", pay(shop(13), 0));
		String rejected = pay(shop(13), 1);
		// The text varies, so only its shape is checked: a single message with arg1 1, since a
		// comma would mean a second one.
		assertTrue(rejected, rejected.matches("\\[1:[^,]+\\]"));
		// China Mobile's billing answers with a toast of its own
		assertEquals("[]", pay(shop(8), 0));
		assertEquals("购买取消！", ShadowToast.getTextOfLatestToast());
		// Goods 1 gives neither a message nor a second toast.
		assertEquals("[]", pay(shop(8), 1));
		assertEquals(1, ShadowToast.shownToastCount());
	}

	@Test
	public void shopsWithoutAnAnswerReportOnlyRejectedInput() throws Exception {
		// Shops 5, 7, 10 and 14 send nothing for a normal pay. Shop 5 logs instead, with goods id
		// 0, price 6.0, the fourth reserve field as desc and the buyer's order id.
		assertEquals("[]", pay(shop(5), 0));
		assertEquals("支付未完成: id=0 price=6.0 desc=帮派 orderId=12345",
				ShadowLog.getLogsForTag("AnzhiUserCenter").get(0).msg);
		assertEquals("[1:订单信息有误,支付失败]", pay(shop(5), -1));
		assertEquals("[]", pay(shop(7), 0));
		assertEquals("[1:]", pay(shop(7), 1));
		assertEquals("[]", pay(shop(10), 0));
		assertEquals("[1:订单信息错误，请稍后再试]", payWithoutContext(shop(10)));
		assertEquals("[]", pay(shop(14), 0));
	}

	@Test
	public void shopManagerKeepsItsShopsUntilANewConfigIsLoaded() {
		ShopManager first = ShopManager.getInstant();
		first.setCurShop(shop(2));
		assertSame(first, ShopManager.getInstant());
		assertSame(shop(2), ShopManager.getInstant().getCurShop());
		PaymentConfig.getInstance().initData(config());
		assertNotSame(first.getShopMap().get(2), shop(2));
		assertNull(ShopManager.getInstant().getCurShop());
		// Replacing one class name with NoShop leaves the manager with no shop map at all.
		PaymentConfig.getInstance().initData(config().replace("UnionPayShop", "NoShop"));
		assertNull(ShopManager.getInstant().getShopMap());
	}

	@Test
	public void userDataMessagesQueuedHandlersOnInitAndLaterOnesAtOnce() throws Exception {
		// setUp already registered a buyer, so it is cleared again to start from an instance that
		// is not initialised.
		ReflectionHelpers.setStaticField(UserData.class, "buyer", null);
		UserData data = UserData.getInstant();
		// Both registrations come before init, so neither sends a message yet, as the empty whats
		// shows.
		data.setWantData(handler, 7);
		data.setWantData(handler, 8);
		Host.idleUntil("nothing", () -> true);
		assertEquals("[]", whats.toString());
		assertFalse(data.isInitOK());
		// initBuyerData fills in and returns the very instance getInstant made.
		assertSame(data, UserData.initBuyerData("u2", "app", "inst", "p2,10,gold", "", "元宝", 10f, 0f, "9"));
		Host.idleUntil("the queued handler", () -> !whats.isEmpty());
		assertEquals("[7]", whats.toString());
		// After init, a registration is answered right away.
		data.setWantData(handler, 5);
		Host.idleUntil("the late handler", () -> whats.size() > 1);
		assertEquals("[7, 5]", whats.toString());
		// The channel parameters are the reserve string split at commas: "p2,10,gold" gives "10"
		// at index 1.
		assertEquals("10", data.getChannelParam()[1]);
	}

	// The shop's answers to a pay for the goods, then to one without a context.
	private String pay(PayShop shop, int goods) throws Exception {
		// The idle condition below holds at once, so unlike payAndWait an answer sent later from
		// another thread is not waited for.
		said.clear();
		shop.pay(activity, goods, "", "", handler, 0, 0);
		Host.idleUntil("the answer", () -> true);
		return said.toString();
	}

	private String payWithoutContext(PayShop shop) throws Exception {
		said.clear();
		// A null activity is the missing context the shops check for.
		shop.pay(null, 0, "", "", handler, 0, 0);
		Host.idleUntil("the answer", () -> true);
		return said.toString();
	}

	// The order server's answer arrives on a thread of the shop's.
	private String payAndWait(PayShop shop) throws Exception {
		said.clear();
		shop.pay(activity, 0, "", "", handler, 0, 0);
		Host.idleUntil("the answer", () -> !said.isEmpty());
		return said.toString();
	}

	private PayShop shop(int id) {
		// Ids are positions in config()'s shops array plus one: 1 is SJ360Shop, 2 VivoShop, 12
		// WdjShop.
		return ShopManager.getInstant().getShopMap().get(id);
	}

	// One shop of each kind, with one goods of 6 yuan.
	private String config() {
		// Text after a class name closes its quote and adds keys: "WdjShop','reserve1':'123456"
		// gives that shop a reserve1 of 123456 once spliced into the template below.
		String[] shops = { "SJ360Shop','reserve1':'" + server.url() + "sj360/order", "VivoShop", "UCShop", "MiShop",
				"AnZhiShop", "SJ91Shop", "OPPOShop", "CMGShop'," + CMG + "'reserve4':'",
				"LTCMGShop'," + CMG + "'reserve4':'" + server.url() + "cmg/order", "JinLiShop", "LenovoShop",
				"WdjShop','reserve1':'123456", "OupengShop','reserve1':'http://notify','reserve2':'key", "UnionPayShop" };
		StringBuilder json = new StringBuilder("{'reserve1':'1001','payShops':{");
		for (int i = 0; i < shops.length; i++) {
			// The i == 0 check keeps a comma from coming before the first shop; every shop gets
			// the same goods 0 priced at 6.
			json.append(i == 0 ? "" : ",").append("'").append(i + 1).append("':{'shop_class_name':'com.telrelix.payshop.")
					.append(shops[i]).append("','goodsData':{'0':{'good_money':'6','good_name':'6元','good_desc':'60元宝',"
							+ "'good_chargept':'0000603930031001000000000000000000','reserve1':'9','reserve2':'op1'}}}");
		}
		// Single quotes are turned into JSON's double quotes here, so no value may contain a
		// single quote.
		return json.append("}}").toString().replace('\'', '"');
	}
}
