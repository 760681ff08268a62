/*
 * Unpacks the resource zip into RESOURCES_PATH. unzip treats a missing zip name as success;
 * otherwise releaseStart runs upZipFile and turns its result or exception into the end flag or an
 * error message to UpdateActivity. upZipFile walks entries in order, skips paths with a ".."
 * segment, makes directories, and copies files through getRealFileName with a percentage posted
 * after each. It returns early once the activity's main loop is gone or finished, and deletes the
 * zip only after the last entry.
 */
package org.lt.update;

import android.util.Log;

import com.lt.version.thread.DownThread;
import com.lt.version.util.Ad;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.zip.DataFormatException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.cocos2dx.down.LtZipCurVersion;

/**
 * Extracts the zip named by LtZipCurVersion into RESOURCES_PATH and posts progress with GeneralHandler.Progress.
 */
public class UpdateReleaseZip {

	public boolean releaseEnd = false;
	/**
	 * Counts every entry visited, including directories and skipped ones, and is not reset between
	 * runs.
	 */
	private int entryIndex = 0;
	/**
	 * Divisor for each percentage, so it must be set to a positive count before extraction;
	 * getAllFileLen gives the zip's entry count.
	 */
	public int resReleaseFileNums = 0;
	public String resToPath;
	public String resFromPath;
	public String zname;
	int percent = 0;
	int lastPercent = 0;
	UpdateActivity mContext = null;
	Ad ad;

	public UpdateReleaseZip(UpdateActivity ctx) {
		mContext = ctx;
		ad = new Ad();
		ad.setTitle("");
		entryIndex = 0;
		percent = 0;
		lastPercent = -1;
		resToPath = PathAndUrl.RESOURCES_PATH;
		resFromPath = PathAndUrl.RESOURCES_PATH + LtZipCurVersion.getZipName();
		releaseEnd = false;

	}

	/**
	 * Rebuilds the path segment by segment, re-decoding each segment's ISO-8859-1 bytes as GB2312,
	 * and creates the parent folders: "a/b/c.png" gives baseDir/a/b/c.png after making
	 * baseDir/a/b. A name without '/' is appended to baseDir as a plain string, so baseDir needs
	 * its trailing separator.
	 */
	public static File getRealFileName(String baseDir, String absFileName){
		String[] dirs = absFileName.split("/");
		File ret = new File(baseDir);
		String substr = null;
		if(dirs.length > 1){
			for (int i = 0; i < dirs.length - 1; i++) {
				substr = dirs[i];
				try {
					substr = new String(substr.getBytes("8859_1"), "GB2312");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				ret = new File(ret, substr);

			}
			Log.d("upZipFile", "1ret = "+ret);
			if(!ret.exists()) ret.mkdirs();
			substr = dirs[dirs.length - 1];
			
			try {
				substr = new String(substr.getBytes("8859_1"), "GB2312");
				Log.d("upZipFile", "substr = "+substr);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			ret = new File(ret, substr);
			Log.d("upZipFile", "2ret = " + ret);
		}else if(dirs.length == 1){
			ret = new File(baseDir + absFileName);
		}
		
		return ret;
	}
	
	/**
	 * Uses the same stop rule as upZipFile; any exception is only printed.
	 */
	private void releaseZip(String fileName, String baseDir) {
		try {
			File zip = new File(fileName);
			ZipFile zipFile = new ZipFile(zip);

			ZipInputStream inZip = new ZipInputStream(new FileInputStream(
					zip));
			ZipEntry zipEntry;
			String szName = "";

			while ((zipEntry = inZip.getNextEntry()) != null) {
				szName = zipEntry.getName();

				String ReleasePath = baseDir + szName;
				File file = new File(ReleasePath);
				entryIndex++;
				if (hasParentSegment(szName)) {
					continue;
				}

				if (mContext.getMainloop() == null
						|| mContext.getMainloop().getIsFinish()) {
					Log.e("updateReleaseZipFlag", "updateReleaseZipFlag");
					// stopped before the end: the zip file is kept
					inZip.close();
					return;
				} else {
					if (file.isFile()) {
						file.createNewFile();
						FileOutputStream fos = new FileOutputStream(file);
						InputStream is = zipFile.getInputStream(zipEntry);

						Log.e("unzip name ", szName + "  --- " + entryIndex
								+ " ---- " + resReleaseFileNums);
						int leng;
						byte[] b = new byte[1024 * 100];

						while ((leng = is.read(b)) != -1) {
							// 进行读写文件操作
							fos.write(b, 0, leng);
						}

						fos.close();
						is.close();

						percent = entryIndex * 100 / resReleaseFileNums;

						lastPercent = percent;

						String[] msg = new String[2];
						msg[0] = file.getName();
						msg[1] = String.valueOf(percent);
						mContext.postMsg(GeneralHandler.Progress, msg);

					} else {
						file.mkdir();
					}
				}
			}
			inZip.close();
			zip.delete();

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Number of entries in the zip at resFromPath, or 0 when it is missing or cannot be opened.
	 */
	public int getAllFileLen() {
		int ret = 0;

		try {
			File zip = new File(resFromPath);
			if (zip.exists()) {
				ZipFile zipFile = new ZipFile(zip);
				ret = zipFile.size();
				zipFile.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return ret;
	}

	public int getReleaseNums() {
		return entryIndex;
	}

	public boolean releaseStart() {
		File zip = new File(resFromPath);
		boolean retval = false;

		try {
			// A nonzero result means the main loop stopped extraction, so the end is not marked.
			if (upZipFile(zip, resToPath) != 0) {
				// stopped partway: not ended, and the zip is kept
				return retval;
			}
			MyApplication.setRealseResEnd(true);
			retval = true;
			releaseEnd = true;
			// The case of the name is ignored for the "update" prefix check.
			if (!LtZipCurVersion.getZipName().toLowerCase()
					.startsWith("update")) {
				DownThread.logToServer("unzipend", LtZipCurVersion.getZipName(),
						mContext);
			}

		} catch (ZipException e) {
			mContext.postMsg(GeneralHandler.ZipBroken, zip.getAbsolutePath());
		} catch (IOException e) {
			// A corrupt compressed stream shows up as an IOException caused by DataFormatException
			// and counts as a broken zip; any other I/O failure is reported as a full disk.
			if (e.getCause() instanceof DataFormatException) {
				mContext.postMsg(GeneralHandler.ZipBroken, zip.getAbsolutePath());
			} else {
				// IO errors...
				mContext.postMsg(GeneralHandler.DiskFull);
			}
		}

		return retval;
	}

	public boolean releaseState() {
		return releaseEnd;
	}

	public boolean unzip()
	{
		String zipname = LtZipCurVersion.getZipName();
		if( zipname == null || zipname.length() <= 0)
		{
			return true;
		}
		return releaseStart();
	}
	
	public int upZipFile(File zip, String destDir) throws ZipException,
			IOException { 
		ZipFile zfile = new ZipFile(zip);
		Enumeration zList = zfile.entries();
		ZipEntry entry = null;
		byte[] buf = new byte[1024];
		while (zList.hasMoreElements()) {
			entry = (ZipEntry) zList.nextElement();
			entryIndex++;
			if (hasParentSegment(entry.getName())) {
				continue;
			}
			if (entry.isDirectory()) {
				String dirstr = destDir + entry.getName();
				dirstr = new String(dirstr.getBytes("8859_1"), "GB2312");
				File f = new File(dirstr);
				f.mkdir();
				continue;
			}
			// Checked before each file entry, so a stop keeps files already written.
			if (mContext.getMainloop() == null
					|| mContext.getMainloop().getIsFinish()) {
				Log.e("updateReleaseZipFlag", "updateReleaseZipFlag");
				// stopped before the end: the zip file is kept
				zfile.close();
				return -1;
			}
			Log.d("upZipFile", "ze.getName() = " + entry.getName());
			OutputStream os = null;
			try {
				os = new BufferedOutputStream(new FileOutputStream(
						getRealFileName(destDir, entry.getName())));
				InputStream is = new BufferedInputStream(zfile.getInputStream(entry));
				int readLen = 0;
				while ((readLen = is.read(buf, 0, 1024)) != -1) {
					os.write(buf, 0, readLen);
				}
				is.close();
				os.close();
			} catch (IOException e) {
				// closing the zip closes the entry's stream too
				zfile.close();
				if (os != null)
					os.close();
				throw e;
			}
			// For example, entry 25 of 50 gives 50. Skipped and directory entries also advance
			// entryIndex, so the value follows position in the zip.
			percent = entryIndex * 100 / resReleaseFileNums;
			String[] msg = new String[2];
			msg[0] = entry.getName();
			msg[1] = String.valueOf(percent);
			mContext.postMsg(GeneralHandler.Progress, msg);

			lastPercent = percent;
		}
		zfile.close();

		zip.delete();
		return 0;
	}

	/**
	 * Splits on both '/' and '\\', so "res/../x" and "res\\..\\x" are both rejected, and a null
	 * name is rejected too.
	 */
	private static boolean hasParentSegment(String entryName) {
		if (entryName == null) {
			return true;
		}
		for (String part : entryName.split("[/\\\\]")) {
			if (part.equals("..")) {
				return true;
			}
		}
		return false;
	}
}
