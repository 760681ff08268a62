/*
 * Activity where the user pays for a goods item of the current shop with a prepaid card number and
 * password. onCreate fills a spinner with the shop's price list, preselects the amount found in
 * the user's channel parameters and shows how much currency that amount buys. The commit button
 * opens a confirmation dialog, and its OK button hands the card data to the shop's pay method. The
 * result arrives later on mHandler, which closes the progress dialog, clears onPaying and shows
 * the outcome. goodsID, onPaying, confirmDialog and mProgress are the state shared between these
 * steps.
 */
package com.telrelix.paymentui;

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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.telrelix.Tools.R;
import com.telrelix.Tools.Resource;
import com.telrelix.Tools.Tools;
import com.telrelix.payshop.PayShop;
import com.telrelix.payshop.ShopManager;
import com.telrelix.payshop.UserData;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class PaymentOrderSZF extends Activity implements View.OnClickListener,
		View.OnFocusChangeListener {
	/**
	 * 充值到账号
	 */
	private TextView mCharge;
	private Button mBtnCommit;
	/**
	 * 金额选择框
	 */
	private Spinner mSpinner;
	/**
	 * 卡金额
	 */
	private List<String> mPaycountList;
	/**
	 * 卡号
	 */
	private EditText mCardNumber;
	/**
	 * 密码
	 */
	private EditText mCardPwd;

	/**
	 * Resource tables fetched once in onCreate; every layout, view, color, drawable and string id
	 * in this class is looked up through them by name.
	 */
	private Resource layoutResource;
	private Resource idResource;
	private Resource colorResource;
	private Resource drawableResource;
	private Resource stringResource;

	//线程是否支付
	private boolean onPaying = false;
	/**
	 * 进度条
	 */
	private ProgressDialog mProgress = null;
	/**
	 * Holds the confirmation dialog or a result dialog; closeDialog dismisses whichever one is
	 * stored here.
	 */
	private Dialog confirmDialog = null;
	private PayShop shop = null;
	/**
	 * 商品的id
	 */
	private int goodsID = -1;
	/**
	 * 总共的钱
	 */
	private int totalGold = -1;
	private String Tag = "PaymentOrderSZF";
	public static final int HandleMsg_PayDone = 1;
	public static final int HandleMsg_PayFail = 2;
	/**
	 * Receives the outcome posted by shop.pay. HandleMsg_PayDone carries the server reply as a
	 * JSON string in obj, while HandleMsg_PayFail carries nothing that is read here. Both close
	 * the progress dialog and clear onPaying, so another payment can be started.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HandleMsg_PayDone:
				closeProgress();
				onPaying = false;
				String payDoneResult = (String) msg.obj;
				try {
					JSONObject resultJSON = new JSONObject(payDoneResult);
					// Status "1" means the order was accepted, and msg is then an object. The
					// dialog text prefers resultMsg, then orderId, then a fixed "order submitted"
					// text. Each field is read in its own try, so a missing resultMsg still lets
					// orderId be used.
					if (resultJSON.getString("status").equals("1")) {
						JSONObject msgJSON = resultJSON.getJSONObject("msg");
						String resMsg = null, orderId = null;
						try {
							resMsg = msgJSON.getString("resultMsg");
						} catch (Exception e) {
							e.printStackTrace();
						}
						try {
							orderId = msgJSON.getString("orderId");
						} catch (Exception e) {
							e.printStackTrace();
						}
						if (resMsg != null) {
							confirmDialog = Tools.showDialog(
									PaymentOrderSZF.this, "", resMsg,
									R.getResourceValue(drawableResource,
											"infoicon"));
						} else if (orderId != null) {
							confirmDialog = Tools
									.showDialog(PaymentOrderSZF.this, "",
											"订单已提交，订单号为:" + orderId,
											R.getResourceValue(drawableResource,
													"infoicon"));
						} else {
							confirmDialog = Tools.showDialog(
									PaymentOrderSZF.this, "", "订单已提交",
									R.getResourceValue(drawableResource,
											"infoicon"));
						}
					} else {
						System.out.println(resultJSON.toString());
						// For any other status, msg is read as a plain string and shown as it is.
						String msgContent = resultJSON.getString("msg");
						confirmDialog = Tools.showDialog(PaymentOrderSZF.this,
								"", msgContent,
								R.getResourceValue(drawableResource,
										"infoicon"));
					}
				} catch (Exception e) {
					// If the reply is not JSON or has no status, the error is only printed and no
					// dialog appears.
					e.printStackTrace();
				}
				break;
			case HandleMsg_PayFail:
				closeProgress();
				onPaying = false;
				confirmDialog = Tools.showDialog(PaymentOrderSZF.this, "",
						"支付失败，请检确认您的卡号和密码是否正确，并确认网络通畅",
						R.getResourceValue(drawableResource, "infoicon"));
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The tables must be loaded before setContentView, because the layout id itself is
		// resolved through them.
		layoutResource = R.getResource("layout");
		idResource = R.getResource("id");
		colorResource = R.getResource("color");
		drawableResource = R.getResource("drawable");
		stringResource = R.getResource("string");

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.getResourceValue(layoutResource, "order_szf"));
		mBtnCommit = (Button) findViewById(R.getResourceValue(idResource,
				"payment"));
		mBtnCommit.setOnClickListener(this);

		mCardNumber = (EditText) findViewById(R.getResourceValue(idResource,
				"card_num"));
		mCardNumber.setOnFocusChangeListener(this);

		mCardPwd = (EditText) findViewById(R.getResourceValue(idResource,
				"card_password"));
		mCardPwd.setOnFocusChangeListener(this);

		mCharge = (TextView) findViewById(R.getResourceValue(idResource,
				"payment_charge"));

		// With no current shop the list stays empty, so the spinner has no entries and the
		// preselection loop below never runs.
		shop = ShopManager.getInstant().getCurShop();
		if (shop != null) {
			mPaycountList = shop.getGoodsShowList();
			ImageView viewShopIcon = (ImageView) findViewById(R
					.getResourceValue(idResource, "payment_icon"));
			viewShopIcon.setBackgroundResource(shop.getShopIconID());

			TextView textShopName = (TextView) findViewById(R
					.getResourceValue(idResource, "payment_name"));
			textShopName.setText(shop.getShopName(this));
		} else
			mPaycountList = new ArrayList<String>();

		// new adapter
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, mPaycountList) {
			@Override
			public View getDropDownView(int position, View convertView,
					ViewGroup parent) {
				// Inflates a new row on each call instead of reusing convertView. The row that
				// matches the spinner's current selection gets the highlight text color, the
				// highlight background and a visible icon.
				View view = getLayoutInflater().inflate(
						R.getResourceValue(layoutResource,
								"payment_spinner_item"), parent, false);
				final TextView priceLabel = (TextView) view
						.findViewById(R.getResourceValue(idResource,
								"payment_spinner_label"));
				priceLabel.setText(getItem(position));

				if (position == mSpinner.getSelectedItemPosition()) {
					priceLabel
							.setTextColor(getResources()
									.getColor(
											R.getResourceValue(colorResource,
													"selector_button_text_wh")));
					view.setBackgroundDrawable(getResources().getDrawable(
							R.getResourceValue(drawableResource,
									"selector_button_bg")));
					view.findViewById(
							R.getResourceValue(idResource,
									"payment_spinner_icon")).setVisibility(
							View.VISIBLE);
				}
				return view;
			}
		};
		mSpinner = (Spinner) findViewById(R.getResourceValue(idResource,
				"select_money")); // spinner
		mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {

				// ArrayAdapter ids equal positions, so the id indexes shop.getGoods directly.
				goodsID = (int) id;
				String realMoneyTip = getResources().getString(
						R.getResourceValue(stringResource, "err_net_retry"));

				UserData buyer = UserData.getInstant();
				if (shop != null && buyer.isInitOK()) {
					float exchange = buyer.getExchange();
					// Currency gained is the price times the user's exchange rate, truncated to an
					// int: price 10 at rate 9.99 gives 99.9, shown as 99. If there is no shop or
					// the user data is not ready, the text stays the retry string.
					totalGold = (int) (shop.getGoods((int) id).getMoney() * exchange);
					realMoneyTip = String.format("您将获得:%d%s", totalGold,
							buyer.getCurrencyName());
				}

				mCharge.setText(realMoneyTip);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		mSpinner.setAdapter(adapter);

		// 默认把金额选择框选择为用户当时所选择的金额
		for (int i = 0; i < mPaycountList.size(); i++) {
			// channelParam[1] holds the amount chosen earlier. The first goods whose price equals
			// it as a float is selected, so "30" matches a price of 30.0. With no match, goodsID
			// is left to the selection listener.
			String money = UserData.getInstant().getChannelParam()[1];
			if (shop.getGoods(i).getMoney() == Float.parseFloat(money)) {
				Log.e(Tag, "你选择的金额是：" + money);

				mSpinner.setSelection(i);
				goodsID = i;
				break;
			}
		}
		Log.e(Tag, "goodsID = " + goodsID);
	}

	/**
	 * Selects all of the field's text on every focus change, so typing replaces the old value.
	 */
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		((EditText) v).selectAll();
	}

	public void onClick(View v) {
		showConfirmPayDialog();
	}

	/**
	 * Needs both initialised user data and a current shop; otherwise it only shows a retry toast.
	 * It closes any earlier dialog, checks the card fields, then shows the price as whole yuan, so
	 * 9.5 is shown as 9.
	 */
	public void showConfirmPayDialog() {
		if (UserData.getInstant().isInitOK() && shop != null) {
			closeDialog();
			if (checkPay()) {
				confirmDialog = new AlertDialog.Builder(this)
						.setTitle("确认支付")
						.setMessage(
								String.format("您将充值%d元",
										(int) shop.getGoods(goodsID).getMoney()))
						.setPositiveButton("确认",
								new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog,
											int which) {
										confirmToPay();
									}
								}).setNegativeButton("取消", null).show();
				Log.e(Tag, "goodsID = " + goodsID);
			}
		} else {
			Tools.Toast(this,
					R.getResourceValue(stringResource, "err_net_retry"));
		}
	}

	/**
	 * onPaying blocks a second submission while one is pending. It is set only when shop.pay
	 * reports that the request started, and it is cleared by the handler.
	 */
	void confirmToPay() {
		if (onPaying) {
			Tools.Toast(this,
					R.getResourceValue(stringResource, "onpaying"));
		} else {
			if (shop
					.pay(this, goodsID, mCardNumber.getText().toString(),
							mCardPwd.getText().toString(), mHandler,
							HandleMsg_PayDone, HandleMsg_PayFail)) {
				onPaying = true;
				closeProgress();
				mProgress = Tools.showProgress(this, null, "正在支付", false, false);
			} else {
				onPaying = false;
			}
		}
	}

	/**
	 * Valid only when neither the card number nor the password is empty; whitespace counts as
	 * content.
	 */
	private boolean checkPay() {
		boolean valid = true;
		if (mCardNumber.getText().toString().equals("")
				|| mCardPwd.getText().toString().equals("")) {
			Tools.Toast(this,
					R.getResourceValue(stringResource, "err_password"));
			valid = false;
		}
		return valid;
	}

	/**
	 * Exceptions thrown by dismiss are printed and ignored.
	 */
	void closeDialog() {
		try {
			if (confirmDialog != null) {
				confirmDialog.dismiss();
				confirmDialog = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Called both from the handler and from onPause; the null check makes a second call do
	 * nothing.
	 */
	void closeProgress() {
		try {
			if (mProgress != null) {
				mProgress.dismiss();
				mProgress = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Closes the progress dialog so it does not outlive the visible window; a later pay result
	 * then finds mProgress already null.
	 */
	@Override
	protected void onPause() {
		closeProgress();
		super.onPause();
	}

	public void onDestroy() {
		super.onDestroy();
		closeDialog();
	}

	/**
	 * With only one shop in ShopManager, keys get default handling. Otherwise Back returns to
	 * PaymentuiActivity inside the parent ActivityGroup, so this activity must be hosted by one.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (ShopManager.getInstant().getShopMap().size() == 1)
			return super.onKeyDown(keyCode, event);
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			PaymentEntry.startSubActivity((ActivityGroup) (this.getParent()),
					"com.telrelix.paymentui.PaymentuiActivity");
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
