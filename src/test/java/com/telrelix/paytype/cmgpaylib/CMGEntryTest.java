/*
 * Checks when CMGEntry's SMS purchase flow asks a second time before charging. It asks again only
 * when the same charge point was bought within CMGHelper.OVER_TIME and the SMS inbox holds no
 * receipt for it that the entry accepts. A content provider under the "sms" authority answers from
 * an in-memory SQLite table. Purchases are recorded in the joy_cart preferences under KEY.
 * confirm() runs one startCharge1 and confirms its first dialog; what follows is either the repeat
 * question or the sending ProgressDialog.
 */
package com.telrelix.paytype.cmgpaylib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.lt.test.Host;
import com.telrelix.paymentnoui.PaymentNoUI;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CMGEntryTest {
	// the charge point PaymentNoUI builds for 10 yuan and order 12345; its key is chars 20 to 32
	private static final String GOOD = "12710245624510060394" + PaymentNoUI.sendmes[3] + "0000000000012345";
	private static final String KEY = GOOD.substring(20, 32);

	/**
	 * Static because Robolectric creates the Inbox provider itself, and the provider reads the
	 * table through this field.
	 */
	private static SQLiteDatabase sms;
	private final List<String> said = new ArrayList<String>();
	private Activity activity;
	private Handler handler;

	// The phone's SMS inbox.
	public static class Inbox extends Host.Provider {
		@Override
		public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
			// The uri is ignored, so every query to the provider is answered from the inbox table.
			return sms.query("inbox", columns, where, args, null, null, order);
		}
	}

	@Before
	public void setUp() {
		// A null path gives an in-memory database, new for each test.
		sms = SQLiteDatabase.create(null);
		sms.execSQL("create table inbox (address text, date integer, body text)");
		Robolectric.setupContentProvider(Inbox.class, "sms");
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				said.add(msg.arg1 + ":" + msg.obj);
			}
		};
	}

	@Test
	public void confirmAsksAgainOnlyForAnUnansweredPurchaseOfTheLastFiveMinutes() throws Exception {
		long now = System.currentTimeMillis();
		// A purchase under KEY one second ago.
		bought(now - 1000);
		sms("+86106588992", now - 5000, "扣费成功 " + KEY);
		sms("10086", now, "扣费成功 " + KEY);
		sms("106588992", now, "其他短信");
		// None of the three inbox rows above stops the repeat question.
		Dialog again = confirm();
		assertTrue(shadowOf((AlertDialog) again).getMessage().toString().contains("您刚刚购买道具名:\n元宝x100\n"));
		((AlertDialog) again).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Host.idleUntil("the cancel", () -> !said.isEmpty());
		assertEquals("[0:取消支付]", said.toString());

		((AlertDialog) confirm()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idleUntil("the sending progress", () -> ShadowDialog.getLatestDialog() instanceof ProgressDialog);

		// the receipt came from the billing number, without its +86
		sms("106588992", now, "扣费成功 " + KEY);
		assertTrue(confirm() instanceof ProgressDialog);
		sms.delete("inbox", null, null);
		// With no receipt, a purchase older than OVER_TIME is not asked about again.
		bought(now - CMGHelper.OVER_TIME - 1000);
		assertTrue(confirm() instanceof ProgressDialog);
		// Only the first cancel sent a message.
		assertEquals(1, said.size());
	}

	// The SMS confirm dialog of PaymentNoUI.start1 for 10 yuan, confirmed: the dialog that follows.
	private Dialog confirm() throws Exception {
		new CMGEntry(activity, "元宝", "游戏服务商", "三国卡牌", handler, "12345", 3)
				.startCharge1("100", 10f, GOOD, "+86106588992");
		Host.idleUntil("the confirm dialog", () -> true);
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Waits for a dialog other than the confirm and returns it.
		Host.idleUntil("the next dialog", () -> ShadowDialog.getLatestDialog() != confirm);
		return ShadowDialog.getLatestDialog();
	}

	private void bought(long time) {
		// commit writes synchronously, so the next startCharge1 sees the time.
		activity.getSharedPreferences("joy_cart", 0).edit().putLong(KEY, time).commit();
	}

	private static void sms(String address, long date, String body) {
		ContentValues row = new ContentValues();
		row.put("address", address);
		row.put("date", date);
		row.put("body", body);
		sms.insert("inbox", null, row);
	}
}
