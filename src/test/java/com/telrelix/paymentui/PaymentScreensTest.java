/*
 * Walks the game's charge call through PaymentEntry into the screens it opens inside an
 * ActivityGroup. With one configured shop the order screen opens at once; with several, the
 * PaymentuiActivity list comes first. The order screens read the current shop from ShopManager,
 * confirm an amount, pay through that shop and show its answer. A local GameServer, reached
 * through PayConstant's root and an HTTP proxy, serves order replies written under a temp folder.
 * AnsweringShop records each pay and lets the test send the answer on the screen's own handler.
 */
package com.telrelix.paymentui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.EditText;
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
import com.qihoo.gamecenter.sdk.activity.ContainerActivity;
import com.telrelix.Tools.PaymentConfig;
import com.telrelix.payshop.PayConstant;
import com.telrelix.payshop.PayShop;
import com.telrelix.payshop.ShopManager;
import com.telrelix.payshop.UserData;
import com.unionpay.uppay.PayActivity;

import java.io.File;
import java.net.URLDecoder;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The game's charge call through PaymentEntry, the shop list and the order screens in the group. */
@RunWith(RobolectricTestRunner.class)
public class PaymentScreensTest {
	/**
	 * The gold rate of 10 and orderId A100 match the buyer data given in setUp.
	 */
	private static final String ORDER = "{\"gold_name\":\"元宝\",\"gold_rate\":10,\"orderId\":\"A100\"}";
	/**
	 * Two shops, ids 1 and 2, each naming the order screen class it opens, and neither with goods.
	 */
	private static final String TWO_SHOPS = "{\"payShops\":{"
			+ "\"1\":{\"shop_class_name\":\"com.telrelix.payshop.UCShop\","
			+ "\"order_class_name\":\"com.telrelix.paymentui.PaymentOrderEgameNet\",\"goodsData\":{}},"
			+ "\"2\":{\"shop_class_name\":\"com.telrelix.payshop.UnionPayShop\","
			+ "\"order_class_name\":\"com.telrelix.paymentui.PaymentOrderUnionPay\",\"goodsData\":{}}}}";

	/** Plays a card or Alipay service: notes each pay; the test answers on the screen's handler. */
	public static class AnsweringShop extends PayShop {
		/**
		 * This list is static, so it lasts across tests until setUp clears it; each entry is
		 * goodsId, card and password joined by spaces.
		 */
		static final List<String> paid = new ArrayList<String>();
		/**
		 * These hold the last pay's messages, obtained from the handler the screen passed in with
		 * its own codes, so that answer reaches that screen. Both are null until pay is first
		 * called.
		 */
		static Message ok;
		static Message fail;

		public AnsweringShop() {
			shopIcon = R.drawable.infoicon;
			shopNameId = R.string.cmg_name;
		}

		@Override
		public boolean enterShop(Context context) {
			return true;
		}

		@Override
		public boolean pay(Context context, int goodsId, String cardId, String password,
				Handler handler, int okMsg, int failMsg) {
			paid.add(goodsId + " " + cardId + " " + password);
			// answer sends one of these, so a later answer needs a later pay to obtain fresh ones.
			ok = handler.obtainMessage(okMsg);
			fail = handler.obtainMessage(failMsg);
			return true;
		}

		// "fail" answers a failed pay, anything else a done pay with that result.
		static void answer(String result) {
			// The result rides in obj for the screen to read, and idling right after makes the
			// screen handle it before the caller asserts.
			Message message = "fail".equals(result) ? fail : ok;
			message.obj = result;
			message.sendToTarget();
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private GameServer server;
	private File root;
	private ActivityGroup group;

	@Before
	public void setUp() throws Exception {
		Host.mountSdCard();
		root = tmp.getRoot();
		server = new GameServer(root);
		server.start();
		// Points the pay URLs' root at the local server; the proxy catches requests sent to other
		// hosts.
		PayConstant.changeRoot(server.url());
		HttpClientUtil.setProxy("127.0.0.1", server.port());
		ReflectionHelpers.setStaticField(PaymentConfig.class, "mInstans", null);
		// A fresh PaymentConfig exists before any test loads data into it.
		PaymentConfig.getInstance();
		ReflectionHelpers.setStaticField(ShopManager.class, "instance", null);
		AnsweringShop.paid.clear();
		// the buyer chose 50 (channel money) of 元宝 at 10 a yuan
		UserData.initBuyerData("u1", "com.ltgame.game.sgcards.c360", "7", "u1,50,元宝", "",
				"元宝", 10f, 0f, "A100");
		// the host's part: LocalActivityManager needs the sdk-sandbox flag off on SDK 35
		FakeFeatureFlagsImpl flags = new FakeFeatureFlagsImpl(
				(FeatureFlags) ReflectionHelpers.getStaticField(Flags.class, "FEATURE_FLAGS"));
		flags.setFlag(Flags.FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT, false);
		// The fake wraps the current flags, so only this one flag changes, and it is installed
		// before the ActivityGroup below is built.
		ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", flags);
		group = Robolectric.buildActivity(ActivityGroup.class).setup().get();
	}

	@After
	public void tearDown() {
		HttpClientUtil.removeProxy();
		server.stop();
	}

	@Test
	public void chargeCallOpensTheSingleShopsOrderScreen() throws Exception {
		Host.write(root, "joycurrency/order", ORDER);
		// GameEngine must be set up first so that getObjInstant returns an instance for the charge
		// call.
		Robolectric.buildActivity(GameEngine.class).setup();
		GameEngine.getObjInstant().callChargeActivity("7", "元宝", "50", "u1");
		PaymentEntry entry = startedEntry();
		Host.idleUntil("the order screen", () -> current(entry) instanceof PaymentOrderEgameNet);

		// Requests are decoded so the reserve's comma and 元宝 can be matched as written.
		String requests = URLDecoder.decode(server.requests.toString(), "UTF-8");
		assertTrue(requests, requests.contains("/joycurrency/order appId=com.ltgame.game.sgcards.c360&instantid=7&userid=u1&reserve=u1,50,元宝"));
		Activity screen = current(entry);
		assertEquals("360支付", ((TextView) screen.findViewById(R.id.order_ui_payment_name)).getText().toString());
		// The three amounts come from the goods of the one shop in the asset the entry loads.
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
		// A written reply stays between rounds, so the round with no reply has to run first. Each
		// round makes exactly one new request, hence i + 1 in total.
		for (int i = 0; i < replies.length; i++) {
			if (replies[i] != null) {
				Host.write(root, "joycurrency/order", replies[i]);
			}
			PaymentEntry entry = charge();
			Host.idleUntil("the refusal " + i, entry::isFinishing);
			assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
			// The entry closes with no screen left open in it.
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
		// getPaymentCfgData turns non-null once the asset is loaded; replacing the config then,
		// before the looper is idled, puts both shops in the list.
		while (PaymentConfig.getInstance().getPaymentCfgData() == null && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		PaymentConfig.getInstance().initData(TWO_SHOPS);
		Host.idleUntil("the shop list", () -> current(entry) instanceof PaymentuiActivity);

		Activity shopList = current(entry);
		ListView list = (ListView) ((ViewGroup) shopList.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(2, list.getCount());
		// Rows follow shop id, so row 1 is shop 2, the UnionPayShop, shown with its icon as a left
		// drawable.
		TextView row = (TextView) list.getAdapter().getView(1, null, list);
		assertEquals("银联支付", row.getText().toString());
		assertNotNull(row.getCompoundDrawables()[0]);

		shadowOf(shopList).setParent(entry);
		// Row 0 is the UCShop, whose order screen in TWO_SHOPS is PaymentOrderEgameNet.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Activity order = current(entry);
		assertTrue(String.valueOf(order), order instanceof PaymentOrderEgameNet);
		assertEquals("UC支付", ((TextView) order.findViewById(R.id.order_ui_payment_name)).getText().toString());

		shadowOf(order).setParent(entry);
		// With several shops, Back leaves the order screen and returns to the list, unlike the
		// single-shop case.
		order.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(String.valueOf(current(entry)), current(entry) instanceof PaymentuiActivity);
	}

	@Test
	public void egameNetPaysTheLastAmountAndClosesOnTheAnswer() throws Exception {
		Host.write(root, "sj360/order", "{\"userid\":\"q1\",\"token\":\"t1\",\"orderId\":\"B1\",\"username\":\"n1\"}");
		// Loads the net-pay asset with the group as context; its last amount, 100元, is selected
		// first.
		PaymentConfig.getInstance().initData("joy_net_payment.chg", group);
		Activity screen = open(PaymentOrderEgameNet.class);
		assertEquals("100元", ((Spinner) screen.findViewById(R.id.order_ui_select_money)).getSelectedItem());

		screen.findViewById(R.id.order_ui_payment).performClick();
		Intent pay = Host.started(ContainerActivity.class);
		assertEquals("3", pay.getStringExtra("product_id"));
		// 5000 is the buyer's 50 from setUp times 100, just as 6 gives 600 on the other charge
		// path; it is not the 100元 in the spinner.
		assertEquals("5000", pay.getStringExtra("amount"));
		assertEquals("B1", pay.getStringExtra("app_order_id"));
		// The group finishes without any answer from the pay screen, and the unfinished-pay toast
		// is shown.
		Host.idleUntil("the group to close", group::isFinishing);
		assertTrue(ShadowToast.showedToast("支付未完成"));
		// the shop's late notice (1.5 s) is let in here, not in the next test
		Host.idleUntil("the shop's notice", () -> ShadowToast.shownToastCount() == 2);
	}

	@Test
	public void alipayPaysTheChosenAmountAndTellsTheResultByItsStatus() throws Exception {
		// reserve1 is empty, and this screen never passes a card or password to pay, as the null
		// fields below show.
		load(AnsweringShop.class.getName(), PaymentOrderAlipay.class, "");
		Activity screen = open(PaymentOrderAlipay.class);
		Spinner amounts = (Spinner) screen.findViewById(R.id.select_money);
		// the buyer's amount is chosen first; the buyer picks another
		assertEquals("50元", amounts.getSelectedItem());
		// Index 2 is the 100元 goods, and idling lets the selection take effect before the pay.
		amounts.setSelection(2);
		shadowOf(Looper.getMainLooper()).idle();
		// Status 9000 shows as a success, 6001 as a failure, and the fail message as a plain
		// failure. Each round pays again so that answer has fresh messages.
		String[] answers = { "resultStatus={9000};memo={};result={}", "resultStatus={6001};memo={}", "fail" };
		String[] shown = { "支付成功，请稍后返回游戏查询充值结果", "支付失败，请稍后再试", "支付失败" };
		for (int i = 0; i < answers.length; i++) {
			screen.findViewById(R.id.payment).performClick();
			assertEquals("您将使用支付宝充值100元", confirm());
			assertEquals("正在支付", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
			AnsweringShop.answer(answers[i]);
			assertEquals(shown[i], shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		}
		// All three pays send goods index 2, the amount that was selected.
		assertEquals("[2 null null, 2 null null, 2 null null]", AnsweringShop.paid.toString());
		// an answer without a status shows nothing
		screen.findViewById(R.id.payment).performClick();
		confirm();
		// The latest alert is still the confirm dialog just answered, so an unchanged value means
		// no result dialog was added.
		Dialog before = ShadowAlertDialog.getLatestAlertDialog();
		AnsweringShop.answer("memo={}");
		assertEquals(before, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void orderScreensWithoutACurrentShopRefuseThePay() throws Exception {
		load(AnsweringShop.class.getName(), PaymentOrderAlipay.class, "");
		// These screens open without setCurShop, and setUp cleared ShopManager, so they have no
		// current shop.
		PaymentEntry.startSubActivity(group, PaymentOrderAlipay.class.getName());
		current(group).findViewById(R.id.payment).performClick();
		assertEquals("网络错误，请稍后再试", ShadowToast.getTextOfLatestToast());
		PaymentEntry.startSubActivity(group, PaymentOrderEgameNet.class.getName());
		current(group).findViewById(R.id.order_ui_payment).performClick();
		// PaymentOrderEgameNet refuses too, and no pay reaches the shop.
		assertEquals("[]", AnsweringShop.paid.toString());
	}

	@Test
	public void szfNeedsCardAndPasswordPaysOnceAndShowsTheAnswer() throws Exception {
		load(AnsweringShop.class.getName(), PaymentOrderSZF.class, "");
		Activity screen = open(PaymentOrderSZF.class);
		// Idling lets the screen fill in its charge text first.
		shadowOf(Looper.getMainLooper()).idle();
		// 500 is the buyer's 50 at the gold rate of 10 given in setUp.
		assertEquals("您将获得:500元宝", ((TextView) screen.findViewById(R.id.payment_charge)).getText().toString());
		EditText card = (EditText) screen.findViewById(R.id.card_num);
		// An empty card and a card without a password are both refused before any confirm dialog
		// appears.
		for (String number : new String[] { "", "1234" }) {
			card.setText(number);
			screen.findViewById(R.id.payment).performClick();
			assertEquals("请输入卡号和密码", ShadowToast.getTextOfLatestToast());
			assertNull(ShadowAlertDialog.getLatestAlertDialog());
		}
		((EditText) screen.findViewById(R.id.card_password)).setText("9876");
		screen.findViewById(R.id.payment).performClick();
		assertEquals("您将充值50元", confirm());
		assertEquals("正在支付", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
		// no answer yet: a second pay is refused
		screen.findViewById(R.id.payment).performClick();
		confirm();
		assertEquals("正在支付，请稍后", ShadowToast.getTextOfLatestToast());
		// Only the first pay reached the shop: goods index 1 is the 50元 goods, sent with the card
		// and password as typed.
		assertEquals("[1 1234 9876]", AnsweringShop.paid.toString());
		// the answer: an order id, the server's words, or the card advice on a failure
		String[] answers = { "{\"status\":\"1\",\"msg\":{\"orderId\":\"S1\"}}", "{\"status\":\"0\",\"msg\":\"卡已使用\"}", "fail" };
		String[] shown = { "订单已提交，订单号为:S1", "卡已使用", "支付失败，请检确认您的卡号和密码是否正确，并确认网络通畅" };
		for (int i = 0; i < answers.length; i++) {
			// The first answer goes to the pay already waiting; later answers need a new pay and
			// confirm, since each answer uses up its messages.
			if (i > 0) {
				screen.findViewById(R.id.payment).performClick();
				confirm();
			}
			AnsweringShop.answer(answers[i]);
			assertEquals(shown[i], shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		}
	}

	@Test
	public void unionPayTakesTheTnToItsSdkAndReturnsToTheList() throws Exception {
		Host.write(root, "unionpay/order", "{\"status\":1,\"msg\":{\"tn\":\"TN9\"}}");
		// reserve1 carries the URL from which the UnionPayShop requests its order.
		load("com.telrelix.payshop.UnionPayShop", PaymentOrderUnionPay.class, server.url() + "unionpay/order");
		Activity screen = open(PaymentOrderUnionPay.class);
		Intent pay = Host.started(PayActivity.class);
		assertEquals("TN9", pay.getStringExtra("tn"));
		// mode matches the reserve2 of "00" that load writes.
		assertEquals("00", pay.getStringExtra("mode"));
		assertTrue(server.requests.get(0), server.requests.get(0).contains("uid=u1&appId=com.ltgame"));
		// The pay screen is built from the started Intent and its result is fed back by hand,
		// because Robolectric only records a started activity.
		Activity sdk = Robolectric.buildActivity(PayActivity.class, pay).setup().get();
		shadowOf(screen).receiveResult(pay, shadowOf(sdk).getResultCode(), shadowOf(sdk).getResultIntent());
		assertTrue(String.valueOf(current(group)), current(group) instanceof PaymentuiActivity);

		// a refused order says so and returns to the list
		Host.write(root, "unionpay/order", "{\"status\":0,\"msg\":{}}");
		// The reply is replaced between opens, and each failure ends with the list as the group's
		// current screen.
		open(PaymentOrderUnionPay.class);
		Host.idleUntil("the list again", () -> current(group) instanceof PaymentuiActivity);
		assertEquals("请求失败,请重试", ShadowToast.getTextOfLatestToast());
		// so does an answer that is no JSON, and the wait closes
		Host.write(root, "unionpay/order", "<html>");
		open(PaymentOrderUnionPay.class);
		Host.idleUntil("the list after no JSON", () -> current(group) instanceof PaymentuiActivity);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	// One shop of the given class with the given order screen and reserve1, amounts 10, 50, 100.
	private static void load(String shopClass, Class<?> orderScreen, String reserve1) {
		// Goods 0, 1 and 2 are 10, 50 and 100 yuan, so the buyer's 50 is goods 1; reserve2 is
		// always 00.
		PaymentConfig.getInstance().initData("{\"payShops\":{\"1\":{"
				+ "\"shop_class_name\":\"" + shopClass + "\",\"order_class_name\":\""
				+ orderScreen.getName() + "\",\"reserve1\":\"" + reserve1 + "\",\"reserve2\":\"00\","
				+ "\"goodsData\":{\"0\":{\"good_money\":\"10\",\"good_name\":\"10元\"},"
				+ "\"1\":{\"good_money\":\"50\",\"good_name\":\"50元\"},"
				+ "\"2\":{\"good_money\":\"100\",\"good_name\":\"100元\"}}}}}");
	}

	// Opens the order screen in the group as the shop list does, for the config's first shop.
	private Activity open(Class<?> orderScreen) {
		// The current shop must be set before the screen starts, as the no-current-shop test
		// shows; shop 1 is the only one load writes.
		ShopManager.getInstant().setCurShop(ShopManager.getInstant().getShopMap().get(1));
		PaymentEntry.startSubActivity(group, orderScreen.getName());
		Activity screen = current(group);
		// A parent is needed for Back and activity results to reach the group.
		shadowOf(screen).setParent(group);
		return screen;
	}

	// Charges through PaymentCalled from a plain screen and starts the PaymentEntry it asks for.
	private static PaymentEntry charge() throws Exception {
		PaymentCalled.startPayIndex(Robolectric.setupActivity(Activity.class), "7", "元宝", "50", "u1");
		return startedEntry();
	}

	private static PaymentEntry startedEntry() throws Exception {
		// The Intent the charge started is used to build the real PaymentEntry, so the extras it
		// carries reach the entry.
		return Robolectric.buildActivity(PaymentEntry.class, Host.started(PaymentEntry.class)).setup().get();
	}

	private static Activity current(ActivityGroup group) {
		// Null when the group has no open screen.
		return group.getLocalActivityManager().getCurrentActivity();
	}

	// Answers yes to the confirm dialog now showing and returns its message.
	private static String confirm() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		String message = shadowOf(dialog).getMessage().toString();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs the work the click posts, so the dialog it opens exists when the caller
		// checks it.
		shadowOf(Looper.getMainLooper()).idle();
		return message;
	}
}
