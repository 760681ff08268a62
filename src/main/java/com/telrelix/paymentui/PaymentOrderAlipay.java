/*
 * Shows a recharge screen for the current shop. The shop's goods go into a spinner, and the item
 * whose price matches the channel's configured amount is preselected. The commit button asks for
 * confirmation before calling the shop's pay method, passing mHandler and the done and fail
 * message codes. The handler clears onPaying, dismisses the progress dialog and shows a result
 * dialog based on ResultChecker's code. onPaying blocks a second payment while one is pending. The
 * progress and confirm dialogs are dismissed in onPause and onDestroy.
 */
package com.telrelix.paymentui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.telrelix.Tools.R;
import com.telrelix.Tools.Resource;
import com.telrelix.Tools.Tools;
import com.telrelix.payshop.PayShop;
import com.telrelix.payshop.ShopManager;
import com.telrelix.payshop.UserData;
import com.telrelix.paytype.alipaylib.ResultChecker;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
@SuppressLint({ "NewApi", "HandlerLeak" })
public class PaymentOrderAlipay extends Activity implements View.OnClickListener {

	// 商品选择
	private List<String> mPaycountList;
	private Spinner mSpinner;
	private Button mBtnCommit;
	private TextView mCharge;
	// Set true only after shop.pay accepts a request. Any message reaching mHandler clears it
	// again, including the toast messages.
	private boolean onPaying = false;
	private ProgressDialog mProgress = null;
	private Dialog mDialog = null;

	private Resource layoutResource;
	private Resource idResource;
	private Resource colorResource;
	private Resource drawableResource;
	private Resource stringResource;
	// Coins the buyer would get for the selected goods: money times exchange rate, truncated.
	// Stays -1 until a selection happens while user data is initialised.
	private int totalGold = -1;

	private PayShop shop = null;

	// 支付的商品下表
	private int goodsID = -1;

	private String Tag = "PaymentOrderAlipay";
	// Codes 1 and 2 are handed to shop.pay as the done and fail message codes. Codes 3 and 4 post
	// a toast from a String or from a string resource id.
	public static final int HandleMsg_PayDone = 1;
	public static final int HandleMsg_PayFail = 2;
	public static final int HandleMsg_ToastStr = 3;
	public static final int HandleMsg_ToastRID = 4;
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Every message ends the paying state, so confirmToPay will start a new payment
			// afterwards.
			onPaying = false;
			switch (msg.what) {
			case HandleMsg_PayDone:
				closeProgress();
				// 提示支付结果信息
				String payDoneResult = (String) msg.obj;
				try {
					ResultChecker resultChecker = new ResultChecker(payDoneResult);
					int retVal = resultChecker.isPayOK();
					// Only code 9000 from isPayOK shows the success text, and any other code shows
					// the failure text. An exception while checking only prints a trace, so no
					// dialog appears.
					if (retVal == 9000) {
						Tools.showDialog(PaymentOrderAlipay.this, "提示", PaymentOrderAlipay.this.getResources().getString(R.getResourceValue(stringResource, "check_sign_success")),
								R.getResourceValue(drawableResource, "infoicon"));
					} else {
						Tools.showDialog(PaymentOrderAlipay.this, "提示", PaymentOrderAlipay.this.getResources().getString(R.getResourceValue(stringResource, "check_sign_failed")),
								R.getResourceValue(drawableResource, "infoicon"));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case HandleMsg_PayFail:
				closeProgress();
				onPaying = false;
				Tools.showDialog(PaymentOrderAlipay.this, "", "支付失败", R.getResourceValue(drawableResource, "infoicon"));
				break;
			case HandleMsg_ToastStr:
				// For code 3, obj must be a String. For code 4, it must be an Integer resource id,
				// otherwise the cast throws.
				Tools.Toast(PaymentOrderAlipay.this, (String) msg.obj);
				break;
			case HandleMsg_ToastRID:
				Tools.Toast(PaymentOrderAlipay.this, (Integer) msg.obj);
				break;
			}
			super.handleMessage(msg);
		}
	};

	@SuppressLint("ResourceAsColor")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Resource groups are looked up once by type name. Every later layout, id, colour,
		// drawable and string is resolved by name through them.
		layoutResource = R.getResource("layout");
		idResource = R.getResource("id");
		colorResource = R.getResource("color");
		drawableResource = R.getResource("drawable");
		stringResource = R.getResource("string");
		// 初始化
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.getResourceValue(layoutResource, "order_alipay"));
		mBtnCommit = (Button) findViewById(R.getResourceValue(idResource, "payment"));
		mBtnCommit.setOnClickListener(this);

		// 充值金额
		mCharge = (TextView) findViewById(R.getResourceValue(idResource, "payment_charge"));
		// Without a current shop, the spinner gets an empty list and the icon and name are left
		// unset.
		shop = ShopManager.getInstant().getCurShop();
		if (shop != null) {
			mPaycountList = shop.getGoodsShowList();
			ImageView viewShopIcon = (ImageView) findViewById(R.getResourceValue(idResource, "payment_icon"));
			viewShopIcon.setBackgroundResource(shop.getShopIconID());
			TextView textShopName = (TextView) findViewById(R.getResourceValue(idResource, "payment_name"));
			textShopName.setText(shop.getShopName(this));
		} else { // 避免出现空指针异常
			mPaycountList = new ArrayList<String>();
		}

		// Each drop-down row is inflated fresh rather than reusing convertView. The highlight
		// colour, background and icon are only ever set, never reset, so only the selected row
		// shows them.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mPaycountList) {
			public View getDropDownView(int position, View convertView, ViewGroup parent) {
				View view = getLayoutInflater().inflate(R.getResourceValue(layoutResource, "payment_spinner_item"), parent, false);
				TextView priceLabel = (TextView) view.findViewById(R.getResourceValue(idResource, "payment_spinner_label"));
				priceLabel.setText(getItem(position));
				if (position == mSpinner.getSelectedItemPosition()) {
					priceLabel.setTextColor(getResources().getColor(R.getResourceValue(colorResource, "selector_button_text_wh")));
					view.setBackgroundDrawable(getResources().getDrawable(R.getResourceValue(drawableResource, "selector_button_bg")));
					view.findViewById(R.getResourceValue(idResource, "payment_spinner_icon")).setVisibility(View.VISIBLE);
				}
				return view;
			}
		};

		mSpinner = (Spinner) findViewById(R.getResourceValue(idResource, "select_money"));
		mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// ArrayAdapter's item id is the position, so goodsID is the list index into
				// shop.getGoods.
				goodsID = (int) id;
				@SuppressWarnings("unused")
				String strNetErr = getResources().getString(R.getResourceValue(stringResource, "err_net_retry"));
				UserData buyer = UserData.getInstant();
				if (shop != null && buyer.isInitOK()) {
					float exchange = buyer.getExchange();
					// For example, money 6.5 with exchange 3 gives 19.5, which truncates to 19.
					totalGold = (int) (shop.getGoods((int) id).getMoney() * exchange);
					@SuppressWarnings("unused")
					String strTotalGold = String.format("您将获得:%d%s", totalGold, buyer.getCurrencyName());
				}
				mCharge.setText("");
			}

			public void onNothingSelected(AdapterView<?> view) {

			}
		});
		mSpinner.setAdapter(adapter);
		// Selects the first goods whose price equals the second channel parameter parsed as a
		// float. For example, "6" matching money 6.0 at index 2 gives goodsID 2. If nothing
		// matches, goodsID stays -1 until the spinner reports a selection.
		for (int i = 0; i < mPaycountList.size(); i++) {
			String channelParam[] = UserData.getInstant().getChannelParam();
			String money = channelParam[1];
			if (shop.getGoods(i).getMoney() == Float.parseFloat(money)) {
				Log.e(Tag, "你选择的金额是：" + money);
				mSpinner.setSelection(i);
				goodsID = i;
				break;
			}
		}
		Log.e(Tag, "goodsID = " + goodsID);
	}

	// 点击充值按钮
	public void onClick(View v) {
		// Every click opens the confirmation step; payment never starts directly from here.
		showConfirmPayDialog();
	}

	// 弹出对话框确定支付方式
	public void showConfirmPayDialog() {
		// Needs initialised user data and a shop. Otherwise only the network-retry toast appears.
		if (UserData.getInstant().isInitOK() && shop != null) {
			// Needs a valid goodsID. The price is truncated for display, so 6.5 reads as 6.
			mDialog = new AlertDialog.Builder(this).setTitle("确认支付").setMessage(String.format("您将使用支付宝充值%d元", (int) shop.getGoods(goodsID).getMoney()))
					.setPositiveButton("确认", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Payment starts only from the positive button. The cancel button just
							// closes the dialog.
							confirmToPay();
						}
					}).setNegativeButton("取消", null).show();
			Log.e(Tag, "goodsID = " + goodsID);
		} else
			Tools.Toast(this, R.getResourceValue(stringResource, "err_net_retry"));
	}

	// 确定支付
	void confirmToPay() {
		// While a payment is pending, another confirm only shows the "onpaying" toast.
		if (onPaying)
			Tools.Toast(this, R.getResourceValue(stringResource, "onpaying"));
		else {
			// pay reports whether the request was launched; only then is the flag set and a
			// progress dialog shown. The outcome arrives later at mHandler as code 1 or 2.
			if (shop.pay(this, goodsID, null, null, mHandler, HandleMsg_PayDone, HandleMsg_PayFail)) {
				onPaying = true;
				// Dismisses any earlier progress dialog first, so mProgress holds at most one.
				closeProgress();
				mProgress = Tools.showProgress(this, null, "正在支付", false, true);
			}
			else {
				onPaying = false;
			}
		}
	}

	// Exceptions from dismiss are printed and swallowed. The field is cleared only when dismiss
	// returns normally.
	private void closeProgress() {
		try {
			if (mProgress != null) {
				mProgress.dismiss();
				mProgress = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void closeDialog() {
		try {
			if (mDialog != null) {
				mDialog.dismiss();
				mDialog = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onPause() {
		// The progress dialog is closed when the screen pauses, but onPaying stays true until the
		// handler hears back.
		closeProgress();
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		closeProgress();
		closeDialog();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		// With a single shop, keys keep their default behaviour. Otherwise Back first reopens
		// PaymentuiActivity inside the parent, which must be an ActivityGroup for the cast to
		// succeed.
		if (ShopManager.getInstant().getShopMap().size() == 1) {
			flag = super.onKeyDown(keyCode, event);
		} else {
			if (keyCode == KeyEvent.KEYCODE_BACK) { // 当keycode等于KEYCODE_BACK为返回键
				PaymentEntry.startSubActivity((ActivityGroup) this.getParent(), "com.telrelix.paymentui.PaymentuiActivity");
				flag = super.onKeyDown(keyCode, event);
			} else {
				flag = super.onKeyDown(keyCode, event);
			}
		}
		return flag;
	}
}
