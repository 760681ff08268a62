/*
 * Lists .apk and .zip files in a folder that are at most a week old and have no marker file,
 * deleting older files while listing. It also posts form requests to a server and returns the body
 * text or a fixed error string.
 */
package com.lt.version.thread;

import android.content.Context;

import com.telrelix.util.Log;
import com.lt.game.sgcards.NetConstant;
import com.lt.version.util.HttpClientUtil;
import com.lt.version.util.JoyConstants;
import com.lt.version.util.Utils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.util.EntityUtils;

public class DownThread {
	/**
	 * 7 * 24 * 60 * 60 * 1000 = 604,800,000 ms, one week; the int product stays below the int
	 * limit before it widens to long.
	 */
	private static long interval = 7 * 24 * 60 * 60 * 1000;
	private static FilenameFilter filter = new FilenameFilter() {
		@Override
		public boolean accept(File dir, String filename) {
			boolean result = false;

			try {
				File file = new File(dir + "/" + filename);
				// A file modified more than a week ago is deleted and rejected, whatever its
				// extension.
				if (file.lastModified() < System.currentTimeMillis() - interval) {
					file.delete();
				} else if ((filename.toLowerCase().endsWith(".apk")
						|| filename.toLowerCase().endsWith(".zip"))
						&& !new File(dir + "/" + filename
								+ JoyConstants.SuspendAppend).exists()) {
					// So game.apk from three days ago is accepted unless game.apk plus
					// SuspendAppend exists; that marker itself never matches, since it lacks the
					// .apk or .zip ending.
					result = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return result;
		}
	};

	public static String[] checkNeedDownload(String dir) {
		String[] result = null;

		try {
			File file = new File(dir);
			if (!file.exists()) {
				file.mkdirs();
				result = new String[0];
			} else {
				// File.list gives null, not an empty array, if the path is not a directory.
				result = file.list(filter);
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = new String[0];
		}

		return result;
	}

	public static String logToServer(String reqType, String filename, Context c) {
		String resultString = null;
		String url = NetConstant.INFO_URL + reqType + "&resName=" + filename;
		try {
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			Utils.combineBasicInfo(c, "0", params);
			HttpResponse res = HttpClientUtil.post(url, params);
			HttpEntity entity = res.getEntity();
			if (entity != null) {
				resultString = EntityUtils.toString(entity);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any exception, including the NullPointerException when post returns null, maps to
			// this literal.
			resultString = "ConnectTimeoutException";
		}
		Log.i("DownThread", "logToServer() url = " + url + " result = "
				+ resultString);
		return resultString;
	}

	public static String postFirstReqToNet(String url, List<NameValuePair> params) {
		String resultString = null;
		try {
			HttpResponse res = HttpClientUtil.post(url, params);
			HttpEntity entity = res.getEntity();
			if (entity != null) {
				resultString = EntityUtils.toString(entity);
			}
		} catch (Exception e) {
			e.printStackTrace();
			resultString = "ConnectTimeoutException";
		}
		Log.i("DownThread", "postFirstReqToNet() url = " + url + " result = "
				+ resultString);
		return resultString;
	}
}
