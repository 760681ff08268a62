/*
 * Lists the shops held by ShopManager, each with its name and icon. Tapping a row makes that shop
 * current and tells the parent PaymentEntry to show the shop's order screen.
 */
package com.telrelix.paymentui;

import android.app.Activity;
import android.app.ActivityGroup;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telrelix.payshop.PayShop;
import com.telrelix.payshop.ShopManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The shop list inside PaymentEntry: a chosen shop becomes the current one and its order
 * screen replaces the list.
 */
public class PaymentuiActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Copied once at creation, so list positions stay fixed and the click listener maps a
		// position to the same shop the row shows.
		final List<PayShop> shops = new ArrayList<PayShop>(ShopManager.getInstant()
				.getShopMap().values());
		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<PayShop>(this, android.R.layout.simple_list_item_1,
				shops) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView view = (TextView) super.getView(position, convertView, parent);
				// The name comes from the shop's string id. A zero icon id gives the row no icon.
				view.setText(getItem(position).getShopName(getContext()));
				view.setCompoundDrawablesWithIntrinsicBounds(getItem(position).getShopIconID(),
						0, 0, 0);
				return view;
			}
		});
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ShopManager.getInstant().setCurShop(shops.get(position));
				// getParent() is the hosting ActivityGroup, so this cast holds only while the list
				// runs inside PaymentEntry.
				PaymentEntry.startSubActivity((ActivityGroup) getParent(), shops.get(position)
						.getOrderName());
			}
		});
		setContentView(list);
	}
}
