package com.telrelix.paytype.cmgpaylib;

import android.content.DialogInterface;
import android.os.Handler;

/**
 * The cancel button of the purchase dialogs: reports like a cancelled dialog.
 */
public class NegativeListener extends CancelListener implements DialogInterface.OnClickListener {

	NegativeListener(Handler handler) {
		super(handler);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		onCancel(dialog);
	}
}
