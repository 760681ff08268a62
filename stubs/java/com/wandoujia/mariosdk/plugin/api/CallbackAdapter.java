// Stand-in for the Wandoujia game SDK (com.wandoujia.mariosdk): reads its pay screen's result.
package com.wandoujia.mariosdk.plugin.api;

import android.content.Intent;

/**
 * Handled only when the "type" extra exists; then copies four string extras.
 */
public class CallbackAdapter {
	public String type;
	public String status;
	public String message;
	public String data;

	private boolean handled;

	public CallbackAdapter(Intent result) {
		handled = result != null && result.hasExtra("type");
		if (handled) {
			type = result.getStringExtra("type");
			status = result.getStringExtra("status");
			message = result.getStringExtra("message");
			data = result.getStringExtra("data");
		}
	}

	public boolean isHandled() {
		return handled;
	}
}
