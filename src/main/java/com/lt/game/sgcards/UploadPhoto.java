package com.lt.game.sgcards;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class UploadPhoto {


	

	/**
	 * Returns false when the image is too small to resize or when writing desPath fails.
	 */
	public static boolean DownsizeImage(String srcPath, String desPath) {
		Bitmap bitmap = null;

		/* Decode Bitmap with options */
		BitmapFactory.Options options = new BitmapFactory.Options();
		// This first decode reads only the dimensions and allocates no pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(srcPath, options);
		options.inJustDecodeBounds = false;
		float inWidth = options.outWidth;
		float inHeight = options.outHeight;
		float maxWidth = 960.f;
		float maxHeight = 640.f;
		int rate = 0;
		// Examples: 2000x1500 gives rate 2, and 700x1500 gives 2 (1500/640). A square image takes
		// the first branch, so 2000x2000 gets rate 2. Images within 480x320 return false
		// untouched.
		if (inWidth >= inHeight && inWidth > maxWidth) {
			rate = (int) (options.outWidth / maxWidth);
		} else if (inWidth < inHeight && inHeight > maxHeight) {
			rate = (int) (options.outHeight / maxHeight);
		} else if (inWidth > maxWidth/2 || inHeight > maxHeight/2) {
			rate = 1;
		} else {
			return false;
		}

		if (rate <= 0)
			rate = 1;
		options.inSampleSize = rate;
		bitmap = BitmapFactory.decodeFile(srcPath, options);

		try {
			compressImage(bitmap, desPath);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	private static void compressImage(Bitmap bitmap, String outPath) throws IOException {
		ByteArrayOutputStream baos = null;
		ByteArrayInputStream bais = null;
		FileOutputStream fos = null;
		baos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		int options = 100;
		// lower the JPEG quality until the output is at most 100 KB, or quality 0 is reached
		while (baos.toByteArray().length / 1024 > 100 && options >= 0) {
			baos.reset();
			bitmap.compress(Bitmap.CompressFormat.JPEG, options, baos);
			options -= 10;
		}
		bais = new ByteArrayInputStream(baos.toByteArray());
		File imageFile = new File(outPath);
		fos = new FileOutputStream(imageFile);
		try {
			int ch = 0;
			while ((ch = bais.read()) != -1) {
				fos.write(ch);
			}
			fos.flush();
		} finally {
			fos.close();
		}
	}
}
