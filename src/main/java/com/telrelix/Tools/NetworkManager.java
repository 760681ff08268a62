package com.telrelix.Tools;

import android.content.Context;

import com.lt.version.util.HttpClientUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Posts a form to the payment servers.
 */
public class NetworkManager {
	private List<NameValuePair> params = new ArrayList<NameValuePair>();

	public NetworkManager(Context context) {
	}

	public void resetNetPost() {
		params.clear();
	}

	public void addUrlNameValuePair(String name, String value) {
		params.add(new BasicNameValuePair(name, value));
	}

	// The reply's body, or null when the request fails or is not answered with 200.
	public String SendAndWaitResponse(String url) {
		try {
			HttpResponse res = HttpClientUtil.post(url, params);
			if (res == null) {
				return null;
			}
			String body = EntityUtils.toString(res.getEntity(), "UTF-8");
			return res.getStatusLine().getStatusCode() == 200 ? body : null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
