/*
 * Loads an APK asset as UTF-8 text and hands it to RdJsonFromString, which parses it into a
 * PaymentCfgData.
 */
package com.telrelix.Tools;

import android.app.Activity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class RdJsonFromAsserts {

	// Reads the config from the named asset, as UTF-8.
	public PaymentCfgData readCfgFile(String fileName, Activity act) {
		try {
			InputStream in = act.getAssets().open(fileName);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			// Copies the asset in 4 KB chunks until read returns -1, so the whole file is buffered
			// before it is decoded.
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			in.close();
			return new RdJsonFromString().readCfgFile(out.toString("UTF-8"));
		} catch (IOException e) {
			// A read failure becomes IllegalArgumentException, the same type that RdJsonFromString
			// throws on bad JSON.
			throw new IllegalArgumentException("cannot read " + fileName, e);
		}
	}
}
