/*
 * Lists every file under the SD card path in one scrolling list, grouped by the categories of
 * FileType.TYPE, and deletes a file the user taps after a confirmation dialog. onCreate builds an
 * adapter whose rows mix FileType headers and File entries, then calls scan, which walks the card
 * recursively with collect and refills the adapter. A confirmed delete calls scan again, so the
 * list and the per-category counts are rebuilt from the disk each time rather than edited in
 * place.
 */
package com.telrelix.xbox.filemanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telrelix.config.PathConfig;
import com.telrelix.model.FileType;
import com.ltgame.game.sgcards.c360.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Frees space: lists the files on the SD card by FileType category and deletes a chosen one.
 */
public class JMExplorerActivity extends Activity {
	/**
	 * Holds FileType and File objects side by side; getView and the click listener tell them apart
	 * with instanceof, so nothing else may be added.
	 */
	private ArrayAdapter<Object> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Rows are the categories (icon, name, count), each followed by its files.
		adapter = new ArrayAdapter<Object>(this, android.R.layout.simple_list_item_1) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// simple_list_item_1 has a TextView as its root, which makes the cast hold; the
				// text is then replaced because the default would be the item's toString.
				TextView view = (TextView) super.getView(position, convertView, parent);
				Object item = getItem(position);
				if (item instanceof FileType) {
					FileType type = (FileType) item;
					view.setText(type.typeName + " (" + type.files.size() + ")");
					view.setCompoundDrawablesWithIntrinsicBounds(type.icon, null, null, null);
				} else {
					view.setText("    " + ((File) item).getName());
					// Recycled rows may still carry a category's icon, so file rows clear it.
					view.setCompoundDrawables(null, null, null, null);
				}
				return view;
			}
		};
		ListView list = new ListView(this);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Taps on category headers do nothing.
				if (adapter.getItem(position) instanceof File) {
					confirmDelete((File) adapter.getItem(position));
				}
			}
		});
		setContentView(list);
		scan();
	}

	void confirmDelete(final File file) {
		new AlertDialog.Builder(this).setTitle(file.getName())
				.setPositiveButton(R.string.str_confirm, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The result of delete is ignored; the list is rescanned either way, so a
						// file that could not be deleted simply shows again.
						file.delete();
						scan();
					}
				}).setNegativeButton(R.string.str_cancel, null).show();
	}

	/**
	 * Runs on the main thread, both from onCreate and from the dialog's button, and walks the
	 * whole card before the list changes.
	 */
	void scan() {
		List<FileType> types = new ArrayList<FileType>();
		for (FileType.TYPE type : FileType.TYPE.values()) {
			// New FileType objects on each scan keep counts from adding up across rescans.
			types.add(new FileType(this, type));
		}
		collect(new File(PathConfig.getSDCardPath()), types);
		adapter.clear();
		for (FileType type : types) {
			adapter.add(type);
			for (File file : type.files) {
				adapter.add(file);
			}
		}
	}

	// A file joins every category whose tag its name ends with.
	private void collect(File dir, List<FileType> types) {
		File[] files = dir.listFiles();
		// listFiles gives null for a folder that can't be read, which is skipped rather than
		// failing the scan.
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				collect(file, types);
				continue;
			}
			// Only the name is lower-cased, so a tag matches case-insensitively only if the tag is
			// itself lower-case.
			String name = file.getName().toLowerCase();
			for (FileType type : types) {
				for (String tag : FileType.tags.get(type.type)) {
					// There is no break after a match, so each matching tag adds the file once
					// more.
					if (name.endsWith(tag)) {
						type.files.add(file);
					}
				}
			}
		}
	}
}
