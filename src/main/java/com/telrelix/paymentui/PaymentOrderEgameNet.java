/*
 * Shows a recharge screen for the current shop that pays straight from the commit button. onCreate
 * fills a spinner with the shop's goods, applies the shop's default index, then selects index 0
 * and finally the last item. Any exception during setup shows a toast and switches the parent
 * ActivityGroup back to PaymentuiActivity. A click enters the shop and calls pay with mHandler.
 * The handler reads arg1 rather than what, toasts msg.obj and finishes the parent activity.
 * showConfirmPayDialog puts the same enterShop-then-pay path behind a confirmation dialog.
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
import android.widget.Toast;

import com.telrelix.Tools.R;
import com.telrelix.Tools.Resource;
import com.telrelix.payshop.PayShop;
import com.telrelix.payshop.ShopManager;
import com.telrelix.payshop.UserData;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
@SuppressLint({ "HandlerLeak", "NewApi" })
public class PaymentOrderEgameNet extends Activity implements View.OnClickListener {

	// 商品选择
	private List<String> mPaycountList;
	private Spinner mSpinner;
	private Button mBtnCommit;
	private TextView mCharge;
	private ProgressDialog mProgress = null;
	private Dialog mDialog = null;

	private Resource layoutResource;
	private Resource idResource;
	private Resource colorResource;
	private Resource drawableResource;
	private Resource stringResource;
	// Only computed when the shop has more than one goods.
	private int totalGold = -1;

	private PayShop shop = null;
	private static final String TAG = "PaymentOrderEgame";

	// 支付的商品下表
	private int goodsID = -1;

	@SuppressLint("ResourceAsColor")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// Nothing in onCreate sets this to true, so the last-item selection further down
			// always runs.
			boolean isSetMainItamSelected = false;
			
			layoutResource = R.getResource("layout");
			idResource = R.getResource("id");
			colorResource = R.getResource("color");
			drawableResource = R.getResource("drawable");
			stringResource = R.getResource("string");
			// 初始化
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			// Every view id below is looked up by name in this layout. A failed lookup is caught
			// by the surrounding catch.
			setContentView(R.getResourceValue(layoutResource, "order_egame_net"));
			mBtnCommit = (Button) findViewById(R.getResourceValue(idResource, "order_ui_payment"));
			mBtnCommit.setOnClickListener(this);

			// 充值金额
			mCharge = (TextView) findViewById(R.getResourceValue(idResource, "order_ui_payment_charge"));
			shop = ShopManager.getInstant().getCurShop();
			
			if (shop != null) {
				mPaycountList = shop.getGoodsShowList();
				ImageView viewShopIcon = (ImageView) findViewById(R.getResourceValue(idResource, "order_ui_payment_icon"));
				viewShopIcon.setBackgroundResource(shop.getShopIconID());
				TextView textShopName = (TextView) findViewById(R.getResourceValue(idResource, "order_ui_payment_name"));
				textShopName.setText(shop.getShopName(this));
			} else { // 避免出现空指针异常
				mPaycountList = new ArrayList<String>();
			}

			// Each row is inflated fresh because the highlight is only ever set, never reset. This
			// way only the selected row carries it.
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

			mSpinner = (Spinner) findViewById(R.getResourceValue(idResource, "order_ui_select_money"));
			mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// The item id equals the position, so goodsID is the list index.
					goodsID = (int) id;
					@SuppressWarnings("unused")
					String strNetErr = getResources().getString(R.getResourceValue(stringResource, "err_net_retry"));
					UserData buyer = UserData.getInstant();
					if (shop != null && buyer.isInitOK()) {
						// A single-goods shop skips the coin calculation, so totalGold stays -1.
						if(mPaycountList.size()>1){
							float exchange = buyer.getExchange();
							totalGold = (int) (shop.getGoods((int) id).getMoney() * exchange);
							@SuppressWarnings("unused")
							String strTotalGold = String.format("您即将充值:%d%s", totalGold, buyer.getCurrencyName());
						}
					}
					mCharge.setText("");
				}

				public void onNothingSelected(AdapterView<?> view) {

				}
			});
			mSpinner.setAdapter(adapter);
			// This moves only the spinner; goodsID is assigned separately just below.
			setDefaultMSpinner();
			mSpinner.setSelection(0);
			goodsID = 0;
			// 默认选中最后一个商品
			if(isSetMainItamSelected == false){
				mSpinner.setSelection(mPaycountList.size()-1);
				goodsID = mPaycountList.size()-1;
			}
			Log.e(TAG, "goodsID = " + goodsID);
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this,"您的客户端暂不支持该计费方式,请选择其他计费方式进行充值",Toast.LENGTH_SHORT).show();
			PaymentEntry.startSubActivity((ActivityGroup) this.getParent(), "com.telrelix.paymentui.PaymentuiActivity");
			return;
		}
	}

	// The shop's default index is a 1-based string, so "3" selects position 2. A null value, an
	// out-of-range value, text that does not parse, or a missing current shop only logs.
	private void setDefaultMSpinner() {
		try {
			if (ShopManager.getInstant().getCurShop().getDefaultGoodsIndex() != null) {
				int goodsIndex = Integer.parseInt(ShopManager.getInstant().getCurShop().getDefaultGoodsIndex())-1;
				if (goodsIndex >= 0 && goodsIndex < mPaycountList.size() ) {
					mSpinner.setSelection(goodsIndex);
				} else {
					Log.e(TAG, "默认金额未设置或设置有误");
				}
			} else {
				Log.e(TAG, "默认金额未设置或设置有误");
			}
		} catch (Exception e) {
			Log.e(TAG, "默认金额未设置或设置有误");
		}
	}

	// 点击充值按钮
	public void onClick(View v) {
		// Pays directly without the confirm dialog. Without a shop, or if enterShop returns false,
		// nothing is shown. Both message ids are 0; the handler reads the outcome from arg1 instead.
		if (shop != null && shop.enterShop(this)) {
			// A null goods for goodsID aborts with a toast before pay is called.
			if (shop.getGoods(goodsID) != null) {
				Log.i(TAG, "进入支付环节");
				Log.i(TAG, goodsID + "");
				shop.pay(this, goodsID, null, null, mHandler, 0, 0);
			} else {
				Log.e(TAG, "商品信息获取失败");
				Toast.makeText(this, "支付信息读取错误，请退出后再试", Toast.LENGTH_SHORT).show();
			}
		} 
	}

	// 弹出对话框确定支付方式
	public void showConfirmPayDialog() {
		String msg = "点击确认进入合作方支付界面";
		// With one goods, a generic prompt is shown. With several, the price appears truncated to
		// whole yuan, so 6.5 reads as 6.
		if(mPaycountList.size()>1){
			Log.e(TAG, "goodsID = " + goodsID);
			msg = String.format("您即将充值:%d元\n点击确认继续", (int) shop.getGoods(goodsID).getMoney());
		}
		mDialog = new AlertDialog.Builder(this).setTitle("确认信息").setMessage(msg).setPositiveButton("确认", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// enterShop must succeed before pay. If it fails, the launch-failed toast is shown
				// and pay is not called.
				if (shop.enterShop(PaymentOrderEgameNet.this)) {
					if (shop.getGoods(goodsID)!=null) {
						Log.i(TAG, "进入支付环节");
						Log.i(TAG, goodsID + "");
						shop.pay(PaymentOrderEgameNet.this, goodsID, null, null, mHandler, 0, 0);
					}else {
						Log.e(TAG, "商品信息获取失败");
						Toast.makeText(PaymentOrderEgameNet.this, "支付信息读取错误，请退出后再试", Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(PaymentOrderEgameNet.this, "启动失败，请退出后再试", Toast.LENGTH_LONG).show();
				}
			}
		}).setNegativeButton("取消", null).show();
	}

	// arg1 0 and 2 toast and then finish the parent; arg1 1 finishes first and then toasts. Any
	// other arg1 is ignored. msg.obj must be non-null for toString, and getParent must be
	// non-null.
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.arg1 == 0) {
				Log.i(TAG, "收到支付状态信息:" + msg.obj);
				Toast.makeText(getApplicationContext(), msg.obj.toString(), Toast.LENGTH_SHORT).show();
				// The isFinishing check keeps repeated status messages from calling finish on a
				// parent that is already closing.
				if (!PaymentOrderEgameNet.this.getParent().isFinishing()) {
					PaymentOrderEgameNet.this.getParent().finish();
					Log.i(TAG, "0----收到支付状态信息:" + "PaymentOrderEgameNet.this.getParent().finish()");
				}
			} else if (msg.arg1 == 1) {
				Log.i(TAG, "收到支付状态信息:" + msg.obj);
				if (!PaymentOrderEgameNet.this.getParent().isFinishing()) {
					PaymentOrderEgameNet.this.getParent().finish();
					Log.i(TAG, "1----收到支付状态信息:" + "PaymentOrderEgameNet.this.getParent().finish()");
				}
				Toast.makeText(getApplicationContext(), msg.obj.toString(), Toast.LENGTH_SHORT).show();
			} else if (msg.arg1 == 2) {
				Log.i(TAG, "finish activity");
				Toast.makeText(getApplicationContext(), msg.obj.toString(), Toast.LENGTH_SHORT).show();
				if (!PaymentOrderEgameNet.this.getParent().isFinishing()) {
					PaymentOrderEgameNet.this.getParent().finish();
					Log.i(TAG, "2----收到支付状态信息:" + "PaymentOrderEgameNet.this.getParent().finish()");
				}
			}
		}
	};

	@Override
	public void onDestroy() {
		// Only the superclass runs here; no dialog is dismissed.
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		Log.e("onKeyDown", "PaymentOrderEgameNet onKeyDown");
		// With a single shop, keys behave as default. Otherwise Back first reopens
		// PaymentuiActivity in the parent ActivityGroup before the default handling.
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
