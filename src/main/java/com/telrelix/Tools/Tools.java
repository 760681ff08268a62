/*
 * Holds small UI helpers that show an OK-only alert, short toasts and a progress dialog. Each one
 * shows its view immediately.
 */
package com.telrelix.Tools;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;

public class Tools {

	public static Dialog showDialog(Context context, String title, String msg, int iconId) {
		// The OK button has no listener, so pressing it only dismisses the alert.
		return new AlertDialog.Builder(context).setTitle(title).setMessage(msg)
				.setIcon(iconId).setPositiveButton(android.R.string.ok, null).show();
	}

	public static void Toast(Context context, String msg) {
		android.widget.Toast.makeText(context, msg, android.widget.Toast.LENGTH_SHORT).show();
	}

	public static void Toast(Context context, int resId) {
		android.widget.Toast.makeText(context, resId, android.widget.Toast.LENGTH_SHORT).show();
	}

	public static ProgressDialog showProgress(Context context, String title, String msg,
			boolean indeterminate, boolean cancelable) {
		// The dialog is returned so the caller can dismiss it later, as PaymentEntry's handler
		// does.
		return ProgressDialog.show(context, title, msg, indeterminate, cancelable);
	}
}
