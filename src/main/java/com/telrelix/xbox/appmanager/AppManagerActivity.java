/*
 * Shows a plain list of installed apps that are not system apps, each with its label and icon.
 * Tapping one opens the system uninstall screen for its package. The list is filled in onResume,
 * not onCreate, so it is filled at first show as well.
 */
package com.telrelix.xbox.appmanager;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Frees space without an SD card: lists the installed apps that are not system apps and opens
 * the uninstaller for the chosen one.
 */
public class AppManagerActivity extends Activity {
	private ArrayAdapter<ApplicationInfo> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final PackageManager pm = getPackageManager();
		adapter = new ArrayAdapter<ApplicationInfo>(this, android.R.layout.simple_list_item_1) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView view = (TextView) super.getView(position, convertView, parent);
				ApplicationInfo app = getItem(position);
				// The label and icon are loaded from PackageManager on every getView call and are
				// not cached.
				view.setText(app.loadLabel(pm));
				view.setCompoundDrawablesWithIntrinsicBounds(app.loadIcon(pm), null, null, null);
				return view;
			}
		};
		ListView list = new ListView(this);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// ACTION_DELETE takes the app as a "package:<name>" URI.
				startActivity(new Intent(Intent.ACTION_DELETE, Uri.parse("package:"
						+ adapter.getItem(position).packageName)));
			}
		});
		setContentView(list);
	}

	// Listed again on each return, so an uninstalled app leaves the list.
	@Override
	protected void onResume() {
		super.onResume();
		adapter.clear();
		for (ApplicationInfo app : getPackageManager().getInstalledApplications(0)) {
			// Keeps only apps without the FLAG_SYSTEM bit, so updated system apps, which still
			// carry that bit, are left out.
			if ((app.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
				adapter.add(app);
			}
		}
	}
}
