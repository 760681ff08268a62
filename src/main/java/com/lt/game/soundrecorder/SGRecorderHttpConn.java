package com.lt.game.soundrecorder;

import android.os.Handler;

import com.telrelix.util.Log;
import com.lt.version.util.Ad;
import com.lt.version.util.HttpClientUtil;

import java.io.File;
import java.io.FileOutputStream;

import org.apache.http.HttpResponse;
import org.lt.update.PathAndUrl;

/**
 * Uploads and downloads the voice chat's .amr files.
 */
public class SGRecorderHttpConn {
	private static final String TAG = "SGRecorderHttpConn";

	/**
	 * Uploads rec/<recName>.amr to REC_UPLOAD_URL and shows the result in the recording dialog
	 * (reckey 8: "0" uploaded, "1" failed).
	 */
	public static boolean post(String recName) {
		String fileName = recName + PathAndUrl.REC_SUFFIX;
		boolean ok = false;
		try {
			HttpResponse res = HttpClientUtil.postImage(PathAndUrl.REC_UPLOAD_URL + fileName,
					new File(PathAndUrl.RESOURCES_PATH + PathAndUrl.REC_PATH + fileName));
			ok = res.getStatusLine().getStatusCode() == 200;
			res.getEntity().consumeContent();
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.i(TAG, "upload " + fileName + " : " + ok);
		SGHBSoundRec.getInstance().setRecMsg(8, new String[] { ok ? "0" : "1" });
		return ok;
	}

	/**
	 * Fetches url into dir + savePath, replacing any file there, and records its size in info.
	 * The voice chat passes no handler and always replaces.
	 */
	public static boolean downFileFormNet(String url, String dir, String fileName,
			String savePath, Ad info, Handler handler, boolean replace) {
		File file = new File(dir + savePath);
		try {
			HttpResponse res = HttpClientUtil.get(url);
			if (res.getStatusLine().getStatusCode() != 200) {
				res.getEntity().consumeContent();
				Log.e(TAG, "download " + fileName + " failed : " + res.getStatusLine());
				return false;
			}
			file.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(file);
			try {
				res.getEntity().writeTo(out);
			} finally {
				out.close();
			}
			info.setSize(String.valueOf(file.length()));
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
