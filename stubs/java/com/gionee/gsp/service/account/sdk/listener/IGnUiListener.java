// Stand-in for the Gionee game SDK (com.gionee.gsp): the listener of its account check.
package com.gionee.gsp.service.account.sdk.listener;

import org.json.JSONObject;

public interface IGnUiListener {
	void onError(Exception e);

	void onComplete(JSONObject result);

	void onCancel();
}
