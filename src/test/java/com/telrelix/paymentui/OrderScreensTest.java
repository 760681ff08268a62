package com.telrelix.paymentui;

import static org.junit.Assert.assertEquals;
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
import android.widget.EditText;
import android.widget.Spinner;

import com.android.sdksandbox.flags.FakeFeatureFlagsImpl;
import com.android.sdksandbox.flags.FeatureFlags;
import com.android.sdksandbox.flags.Flags;
import com.lt.stub.GameServer;
import com.lt.test.Host;
import com.lt.version.util.HttpClientUtil;
import com.ltgame.game.sgcards.c360.R;
import com.qihoo.gamecenter.sdk.activity.ContainerActivity;
import com.telrelix.Tools.PaymentConfig;
import com.telrelix.payshop.PayShop;
import com.telrelix.payshop.ShopManager;
import com.telrelix.payshop.UserData;
import com.unionpay.uppay.PayActivity;

import java.io.File;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The order screens inside a group, as the shop list opens them. */
@RunWith(RobolectricTestRunner.class)
public class OrderScreensTest {

	/** Plays a card or Alipay service: notes each pay; the test answers on the screen's handler. */
	public static class AnsweringShop extends PayShop {
		static final List<String> paid = new ArrayList<String>();
		static Handler handler;
		static int okMsg;
		static int failMsg;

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
			AnsweringShop.handler = handler;
			AnsweringShop.okMsg = okMsg;
			AnsweringShop.failMsg = failMsg;
			return true;
		}

		// "fail" answers a failed pay, anything else a done pay with that result.
		static void answer(String result) {
			if ("fail".equals(result)) {
				handler.obtainMessage(failMsg).sendToTarget();
			} else {
				handler.obtainMessage(okMsg, result).sendToTarget();
			}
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
		HttpClientUtil.setProxy("127.0.0.1", server.port());
		ReflectionHelpers.setStaticField(PaymentConfig.class, "mInstans", null);
		ReflectionHelpers.setStaticField(ShopManager.class, "instance", null);
		AnsweringShop.paid.clear();
		// the buyer chose 50 (channel money) of 元宝 at 10 a yuan
		UserData.initBuyerData("u1", "com.ltgame.game.sgcards.c360", "7", "u1,50,元宝", "",
				"元宝", 10f, 0f, "A100");
		// the host's part: LocalActivityManager needs the sdk-sandbox flag off on SDK 35
		FakeFeatureFlagsImpl flags = new FakeFeatureFlagsImpl(
				(FeatureFlags) ReflectionHelpers.getStaticField(Flags.class, "FEATURE_FLAGS"));
		flags.setFlag(Flags.FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT, false);
		ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", flags);
		group = Robolectric.buildActivity(ActivityGroup.class).setup().get();
	}

	@After
	public void tearDown() {
		HttpClientUtil.removeProxy();
		server.stop();
	}

	@Test
	public void egameNetPaysTheLastAmountAndClosesOnTheAnswer() throws Exception {
		Host.write(root, "sj360/order", "{\"userid\":\"q1\",\"token\":\"t1\",\"orderId\":\"B1\",\"username\":\"n1\"}");
		PaymentConfig.getInstance().initData("joy_net_payment.chg", group);
		Activity screen = open(PaymentOrderEgameNet.class);
		Spinner amounts = (Spinner) screen.findViewById(R.id.order_ui_select_money);
		assertEquals("10元", amounts.getItemAtPosition(0));
		assertEquals("100元", amounts.getSelectedItem());

		screen.findViewById(R.id.order_ui_payment).performClick();
		Intent pay = started(ContainerActivity.class);
		assertEquals("3", pay.getStringExtra("product_id"));
		assertEquals("5000", pay.getStringExtra("amount"));
		assertEquals("B1", pay.getStringExtra("app_order_id"));
		Host.idleUntil("the group to close", group::isFinishing);
		assertTrue(ShadowToast.showedToast("支付未完成"));
		// the shop's late notice (1.5 s) is let in here, not in the next test
		Host.idleUntil("the shop's notice", () -> ShadowToast.shownToastCount() == 2);
	}

	@Test
	public void alipayPaysTheChosenAmountAfterConfirming() throws Exception {
		load("com.telrelix.payshop.UCShop", PaymentOrderAlipay.class, "");
		Activity screen = open(PaymentOrderAlipay.class);
		Spinner amounts = (Spinner) screen.findViewById(R.id.select_money);
		// the buyer's amount is chosen first; the buyer picks another
		assertEquals("50元", amounts.getSelectedItem());
		amounts.setSelection(2);
		shadowOf(Looper.getMainLooper()).idle();
		screen.findViewById(R.id.payment).performClick();
		assertEquals("您将使用支付宝充值100元", confirm());
		assertEquals("正在支付", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void alipayTellsTheResultByItsStatus() throws Exception {
		load(AnsweringShop.class.getName(), PaymentOrderAlipay.class, "");
		Activity screen = open(PaymentOrderAlipay.class);
		String[] answers = { "resultStatus={9000};memo={};result={}", "resultStatus={6001};memo={}", "fail" };
		String[] shown = { "支付成功，请稍后返回游戏查询充值结果", "支付失败，请稍后再试", "支付失败" };
		for (int i = 0; i < answers.length; i++) {
			screen.findViewById(R.id.payment).performClick();
			confirm();
			AnsweringShop.answer(answers[i]);
			assertEquals(shown[i], shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		}
		assertEquals("[1 null null, 1 null null, 1 null null]", AnsweringShop.paid.toString());
		// an answer without a status shows nothing
		screen.findViewById(R.id.payment).performClick();
		confirm();
		Dialog before = ShadowAlertDialog.getLatestAlertDialog();
		AnsweringShop.answer("memo={}");
		assertEquals(before, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void szfNeedsCardAndPasswordThenPaysWithThem() throws Exception {
		load(AnsweringShop.class.getName(), PaymentOrderSZF.class, "");
		Activity screen = open(PaymentOrderSZF.class);
		EditText card = (EditText) screen.findViewById(R.id.card_num);
		EditText password = (EditText) screen.findViewById(R.id.card_password);
		for (String number : new String[] { "", "1234" }) {
			card.setText(number);
			screen.findViewById(R.id.payment).performClick();
			assertEquals("请输入卡号和密码", ShadowToast.getTextOfLatestToast());
			assertNull(ShadowAlertDialog.getLatestAlertDialog());
		}
		password.setText("9876");
		screen.findViewById(R.id.payment).performClick();
		assertEquals("您将充值50元", confirm());
		assertEquals("[1 1234 9876]", AnsweringShop.paid.toString());
		AnsweringShop.answer("{\"status\":\"1\",\"msg\":{\"orderId\":\"S1\"}}");
		assertEquals("订单已提交，订单号为:S1", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void szfRefusesASecondPayAndShowsTheServersWords() throws Exception {
		load(AnsweringShop.class.getName(), PaymentOrderSZF.class, "");
		Activity screen = open(PaymentOrderSZF.class);
		((EditText) screen.findViewById(R.id.card_num)).setText("1234");
		((EditText) screen.findViewById(R.id.card_password)).setText("9876");
		// no answer yet: the second pay is refused
		screen.findViewById(R.id.payment).performClick();
		confirm();
		assertEquals("正在支付", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
		screen.findViewById(R.id.payment).performClick();
		confirm();
		assertEquals("正在支付，请稍后", ShadowToast.getTextOfLatestToast());
		assertEquals(1, AnsweringShop.paid.size());
		// an answer frees it: a refusal shows the server's words, a failure the card advice
		String[] answers = { "{\"status\":\"0\",\"msg\":\"卡已使用\"}", "fail" };
		String[] shown = { "卡已使用", "支付失败，请检确认您的卡号和密码是否正确，并确认网络通畅" };
		for (int i = 0; i < answers.length; i++) {
			AnsweringShop.answer(answers[i]);
			assertEquals(shown[i], shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
			screen.findViewById(R.id.payment).performClick();
			confirm();
		}
		assertEquals(3, AnsweringShop.paid.size());
	}

	@Test
	public void unionPayTakesTheTnToItsSdkAndReturnsToTheList() throws Exception {
		Host.write(root, "unionpay/order", "{\"status\":1,\"msg\":{\"tn\":\"TN9\"}}");
		load("com.telrelix.payshop.UnionPayShop", PaymentOrderUnionPay.class, server.url() + "unionpay/order");
		Activity screen = open(PaymentOrderUnionPay.class);
		Intent pay = started(PayActivity.class);
		assertEquals("TN9", pay.getStringExtra("tn"));
		assertEquals("00", pay.getStringExtra("mode"));
		assertTrue(server.requests.get(0), server.requests.get(0).contains("uid=u1&appId=com.ltgame"));
		Activity sdk = Robolectric.buildActivity(PayActivity.class, pay).setup().get();
		shadowOf(screen).receiveResult(pay, shadowOf(sdk).getResultCode(), shadowOf(sdk).getResultIntent());
		assertTrue(String.valueOf(current()), current() instanceof PaymentuiActivity);

		// a refused order says so and returns to the list
		Host.write(root, "unionpay/order", "{\"status\":0,\"msg\":{}}");
		open(PaymentOrderUnionPay.class);
		Host.idleUntil("the list again", () -> current() instanceof PaymentuiActivity);
		assertEquals("请求失败,请重试", ShadowToast.getTextOfLatestToast());
	}

	// One shop of the given class with the given order screen and reserve1, amounts 10, 50, 100.
	private static void load(String shopClass, Class<?> orderScreen, String reserve1) {
		StringBuilder goods = new StringBuilder();
		for (int i = 0; i < 3; i++) {
			int money = new int[] { 10, 50, 100 }[i];
			goods.append(i > 0 ? "," : "").append("\"" + i + "\":{\"good_money\":\"" + money
					+ "\",\"good_name\":\"" + money + "元\",\"good_chargept\":\"" + (i + 1) + "\"}");
		}
		PaymentConfig.getInstance().initData("{\"reserve1\":\"123\",\"payShops\":{\"1\":{"
				+ "\"shop_class_name\":\"" + shopClass + "\",\"order_class_name\":\""
				+ orderScreen.getName() + "\",\"reserve1\":\"" + reserve1 + "\",\"reserve2\":\"00\","
				+ "\"goodsData\":{" + goods + "}}}}");
	}

	// Opens the order screen in the group as the shop list does, for the config's first shop.
	private Activity open(Class<?> orderScreen) {
		ShopManager.getInstant().setCurShop(ShopManager.getInstant().getShopMap().get(1));
		PaymentEntry.startSubActivity(group, orderScreen.getName());
		Activity screen = current();
		shadowOf(screen).setParent(group);
		return screen;
	}

	private Activity current() {
		return group.getLocalActivityManager().getCurrentActivity();
	}

	// Answers yes to the confirm dialog now showing and returns its message.
	private static String confirm() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		String message = shadowOf(dialog).getMessage().toString();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return message;
	}

	private static Intent started(Class<?> type) throws Exception {
		Intent[] found = new Intent[1];
		Host.idleUntil(type.getSimpleName(), () -> {
			Intent next;
			while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
				if (next.getComponent().getClassName().equals(type.getName())) {
					found[0] = next;
				}
			}
			return found[0] != null;
		});
		return found[0];
	}
}
