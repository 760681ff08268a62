/*
 * Copies game resources out of the APK assets into the resource directory on storage, and reports
 * per-file progress to the UpdateActivity through postMsg. The main path is relase2mnt, which
 * stores the activity and runs wr2AssetsByini to copy the files listed in assets.txt. releaseTomnt
 * and copyfile instead walk the whole asset tree. Both copy loops open assets through
 * readFromAssets, pump bytes with write2OutPutStrem, and stop early once the activity's main loop
 * is gone or finished. The static counters allfielen and relCount hold the expected file total and
 * the last percentage, shared by all instances.
 */
package org.lt.update;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.regex.Pattern;

/**
 * 
 * @ClassName: Cocos2dxAssetsManager
 * @Description: assets资源读取、压解
 */
public class Cocos2dxAssetsManager {

	/**
	 * Copied from PathAndUrl.RESOURCES_PATH once, when this class is first loaded, so
	 * PathAndUrl.setPicSaveDir has to run before that for these paths to follow the device's
	 * storage.
	 */
	private static String startpath = PathAndUrl.RESOURCES_PATH;
	private static String topath = PathAndUrl.RESOURCES_PATH;
	private Context paracontext = null;
	private static int allfielen = 0; // 总文件数目，由assets.txt动态修改
	private static int relCount = 0;
	
	public Cocos2dxAssetsManager(Context context) {
		paracontext = context;
	}

	/**
	 * Set only by relase2mnt and cast to UpdateActivity for progress, disk-full and cancel checks,
	 * so the copy methods depend on relase2mnt having stored it; paracontext is used only for
	 * assets and package lookups.
	 */
	Context context;

	// 读取ini文件中指定段和键的值
	public static String getProfileString(String pathname, String section,
			String key, String defaultValue) throws IOException {
		// Once a line equals [section] (section is used inside a regex), the flag is never
		// cleared, so every later line is tested as key=value with a case-insensitive key. The
		// value is everything after the first '=', trimmed: "a" and "a=" give "", "a = b" gives
		// "b", "a=b=c" gives "b=c". defaultValue is returned only when no line matches.
		BufferedReader reader = new BufferedReader(new FileReader(pathname));
		String line = "";
		String value = "";
		// 假设没有找到段指定的段或键
		boolean notfound = true;
		try {
			while ((line = reader.readLine()) != null) {
				line = line.trim();

				// 判断段
				if (Pattern.compile("\\[" + section + "\\]").matcher(line)
						.matches()) {
					notfound = false;
				}
				// 判断指定的键值对
				if (notfound == false) {
					line = line.trim();
					String[] keyvalue = line.split("=");
					if (keyvalue.length == 1) {
						if (keyvalue[0].trim().equalsIgnoreCase(key)) {
							value = "";
							return value;
						}
					} else if (keyvalue.length == 2) {
						if (keyvalue[0].trim().equalsIgnoreCase(key)) {
							value = keyvalue[1].trim();
							return value;
						}
					} else if (keyvalue.length > 2) {
						if (keyvalue[0].trim().equalsIgnoreCase(key)) {
							value = line.substring(line.indexOf("=") + 1)
									.trim();
							return value;
						}
					}
				}
			}
		} finally {
			reader.close();
		}

		return defaultValue;
	}

	public static boolean setProfileString(String pathname, String section,
			String key, String value) throws IOException {
		// Lines read so far are kept in frontcontext, each ending in \r\n (earlier lines trimmed).
		// On the first key match after the section header, that line becomes "key = value ", the
		// rest of the file is appended as read, and the whole text overwrites the file before
		// returning true. Without a match nothing is written and false is returned.
		BufferedReader reader = new BufferedReader(new FileReader(pathname));
		String line = "";
		String frontcontext = "";
		// 假设文档没有该项
		boolean notfound = true;
		try {
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				// 判断段
				if (Pattern.compile("\\[" + section + "\\]").matcher(line)
						.matches()) {
					notfound = false;
				}
				// 找到指定的键值对,需要进行值替换
				if (notfound == false) {

					line = line.trim();
					String[] keyvalue = line.split("=");
					// key存在
					if (keyvalue[0].trim().equalsIgnoreCase(key)) {
						// 替换该键值对
						String changeLine = "";
						changeLine = keyvalue[0].trim() + " = " + value + " ";
						frontcontext += changeLine + "\r\n";
						while ((line = reader.readLine()) != null) {
							frontcontext += line + "\r\n";
						}
						reader.close();
						BufferedWriter bWriter = new BufferedWriter(
								new FileWriter(pathname, false));
						bWriter.write(frontcontext);
						bWriter.flush();
						bWriter.close();
						// 替换该键值对之后成功返回
						return true;
					}
				}
				frontcontext += line + "\r\n";
			}
		} catch (IOException e) {
			throw e;
		} finally {
			reader.close();
		}

		return false;
	}

	// 通过读取version.ini的值来判断是否需要拷出到机顶盒中
	private boolean is2Upadate() {
		// Stays true unless version.ini exists and its [LT] var entry equals the package
		// versionCode; a read error also keeps true.
		boolean needUpdate = true;
		File tempdir = new File(startpath);
		File tempini = new File(startpath + "version.ini");

		if (tempdir.exists() && tempini.exists()) {

			String initver = Integer.toString(getVerCode(context));
			String filever = "0";
			try {
				filever = getProfileString(startpath + "version.ini", "LT",
						"var", "0");

				if (initver.equals(filever)) {
					needUpdate = false;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return needUpdate;
	}

	// 将assets目录下面的所有文件都拷贝到磁盘中，需要花费大量的时间
	private boolean copyfile(String[] paths, String startp, String lastpath)
			throws IOException {
		// paths are entry names under lastpath (null at the asset root), each copied to startp
		// plus its asset path. An entry counts as a file when its path still holds a '.' after
		// removing "pvr.ccz". Otherwise it is created as a directory and its listing is copied in
		// a nested call. A call returns false when, after a file, the activity's main loop is
		// missing or finished.
		AssetManager assets = paracontext.getAssets();
		int copiedCount = 0;
		for (int i = 0; i < paths.length; i++) {
			String getpath = "";
			if (lastpath == null) {
				getpath = paths[i];
			} else
				getpath = lastpath + "/" + paths[i];

			if (getpath.equals(""))
				continue;
			else {
				String tempname = startp + getpath;
				File oPath = new File(tempname);
				if (getpath.replace("pvr.ccz", "").contains(".")) {
					oPath.createNewFile();
					InputStream is = readFromAssets(getpath);
					FileOutputStream fs = new FileOutputStream(oPath);
					try {
						write2OutPutStrem(fs, is);
					} finally {
						fs.close();
						is.close();
					}
					copiedCount++;
					// 如果主循环不存在或者updateacivity已经finish
					if ((((UpdateActivity) this.context).getMainloop() == null)
							|| (((UpdateActivity) this.context).getMainloop()
									.getIsFinish()))
						return false;
					else {
						// Percentage against the fixed divisor 1580, clamped to 100: 790 copied
						// files give 50, 2000 give 100.
						relCount = copiedCount * 100 / 1580;
						if(relCount>100)
							relCount = 100;

						String paramAll[] = { "" + oPath.getName(),
								relCount + "" };
						((UpdateActivity) this.context).postMsg(
								GeneralHandler.Progress, paramAll);
					}
				} else {
					oPath.mkdirs();
					assets = paracontext.getAssets();
					String[] files = assets.list(getpath);
					copyfile(files, startp, getpath);
				}
			}
		}
		return true;
	}

	/**
	 * Resets the shared percentage and keeps the activity for the copy loop; the result is that of
	 * wr2AssetsByini.
	 */
	public boolean relase2mnt(Context context) {
		relCount = 0;
		this.context = context;

		if (wr2AssetsByini()) // ini
			return true;
		else
			return false;
	}

	/**
	 * Copies the whole asset tree from its root; an IOException while listing or copying posts
	 * DiskFull and returns false.
	 */
	public boolean releaseTomnt(String dir) {
		String[] paths = null;
		boolean result = false;

		try {
			AssetManager assets = paracontext.getAssets();
			paths = assets.list("");
		} catch (IOException e1) {
			((UpdateActivity) this.context)
					.postMsg(GeneralHandler.DiskFull);
			e1.printStackTrace();
			return result;
		}

		File tempdir = new File(startpath);
		if (!tempdir.exists())
			tempdir.mkdirs();

		try {
			result = copyfile(paths, topath, null);
		} catch (IOException e) {
			((UpdateActivity) this.context).postMsg(GeneralHandler.DiskFull);
			e.printStackTrace();
			result = false;
		}

		return result;
	}

	private void deleteFile(File file) {
		if (file.exists()) {
			if (file.isFile()) {
				file.delete();
			} else if (file.isDirectory()) {
				File files[] = file.listFiles();
				for (int i = 0; i < files.length; i++) {
					deleteFile(files[i]);
				}
			}
			file.delete();
		}
	}

	// 从assets读取出一个文件
	private InputStream readFromAssets(String fname) {
		// Returns null when the asset cannot be opened or no AssetManager is available, so callers
		// must check before reading.
		InputStream is = null;
		try {
			AssetManager am = paracontext.getAssets();
			if (am != null) {
				is = am.open(fname);
			} else {
				Log.i("Cocos2dxAssetsManager", "getAssets() == NULL ");
			}
		} catch (IOException e) {
			Log.i("Cocos2dxAssetsManager", "readFromAssets " + fname
					+ " Failed");
		}
		return is;
	}

	// 统计assets目录下的文件数目
	private void countAllFileLen(String[] paths, String startp, String lastpath)
			throws IOException {
		// Adds to the static allfielen without resetting it. A path whose first '.' is missing or
		// at position 0 is treated as a directory and listed recursively; any other path counts as
		// one file.
		AssetManager assets = paracontext.getAssets();

		for (int i = 0; i < paths.length; i++) {
			String getpath = "";
			if (lastpath == null) // 等于空，说明目录位于抽出目录的根目录
			{
				getpath = paths[i];
			} else
				getpath = lastpath + "/" + paths[i];
			String tempname = startp + getpath;
			
			// 不含点的为文件夹
			if (tempname.indexOf(".") == -1 || tempname.indexOf(".") == 0) {
				assets = paracontext.getAssets();
				String[] files = assets.list(getpath);
				countAllFileLen(files, startp, getpath);
			} else
				allfielen++;
		}
	}

	/**
	 * An IOException is swallowed, so the count can cover only part of the tree.
	 */
	public int getAllFileLlen() {
		String[] paths = null;
		try {
			AssetManager assets = paracontext.getAssets();
			paths = assets.list("");
			countAllFileLen(paths, startpath, null);
		} catch (IOException e1) {
		}
		return allfielen;
	}

	// 获取版本号
	public int getVerCode(Context context) {
		int verCode = -1;
		try {
			verCode = paracontext.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Log.i("debug", e.getMessage());
		}
		return verCode;
	}

	/**
	 * assets.txt is read as GBK. Its first line is the file count, and each later line is an asset
	 * path copied to topath + "/" + path, with missing parent directories created. Returns true
	 * only after every listed file is copied; a missing asset, repeated copy failure, other
	 * IOException or a finished activity returns false.
	 */
	private boolean wr2AssetsByini() {

		File tempdir = new File(startpath);
		if (!tempdir.exists())
			tempdir.mkdirs();

		InputStreamReader inputreader = null;
		try {
			inputreader = new InputStreamReader(readFromAssets("assets.txt"),
					"GBK");
		} catch (UnsupportedEncodingException e1) {
			Log.e("extapk", "assets.txt does't exist!!!");
			e1.printStackTrace();
		}
		BufferedReader br = new BufferedReader(inputreader);

		try {
			// 第一行为所有的文件数
			String line = br.readLine();
			// An empty assets.txt leaves allfielen at its earlier value; a non-numeric first line
			// throws NumberFormatException, which the IOException handler below does not catch.
			if(line != null)
			allfielen = Integer.parseInt(line);
			
			// 已拷贝的文件数
			int copiedCount = 0;
			while ((line = br.readLine()) != null)
			{
				String src = line.trim();
				
				File oPath = new File( topath + "/"+ line.trim());				
				File oPathDir = new File(oPath.getParent());
				if(!oPathDir.exists())
					oPathDir.mkdirs();						

				oPath.createNewFile();
				FileOutputStream fs = new FileOutputStream(oPath);

				InputStream is = readFromAssets(line.trim());

				// The first listed file missing from the APK stops the whole copy.
				if (is == null) {
					Log.i("extapk", "File Name :" + oPath.getName()
							+ "does't exist");
					fs.close();
					return false;
				}
				
				// copy文件的尝试次数
				int tryTimes = 0;
				// Up to nine attempts: each failure closes both streams and reopens them, which
				// truncates the output file. The ninth failure posts DiskFull and ends the copy.
				while (true) {
					try {
						write2OutPutStrem(fs, is);
						fs.close();
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
						fs.close();
						is.close();
						++tryTimes;
						if (tryTimes == 9) {
							Log.i("extapk", "copy " + src
									+ " to sdcard error!!!");
							((UpdateActivity) this.context).postMsg(
									GeneralHandler.DiskFull);
							return false;
						}
						// open both again, so the retry copies the file anew
						fs = new FileOutputStream(oPath);
						is = readFromAssets(src);
						continue;
					}
					break;
				}
				// 如果主循环不存在或者updateacivity已经finish
				if ((((UpdateActivity) this.context).getMainloop() == null)
						|| (((UpdateActivity) this.context).getMainloop().getIsFinish())) {
					Log.i("extapk", "updateActivity has finished!!!");
					return false;
				} else {
					++copiedCount;
					// With allfielen 200, the 50th file gives 25; anything above 100 is clamped.
					relCount = copiedCount * 100 / allfielen;
					if(relCount>100)
						relCount = 100;
					String param[] = { "" + oPath.getName(), relCount + "" };
					((UpdateActivity) this.context).postMsg(
							GeneralHandler.Progress, param);
				}
			}

		} catch (IOException e) {
			e.printStackTrace();
			((UpdateActivity) this.context).postMsg(GeneralHandler.DiskFull);
			Log.i("extapk", "file operator error!!!");
			// a failed copy, so the APK version is not recorded
			return false;
		} finally {
			try {
				br.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return true;

	}

	/**
	 * Copies the whole input, reading until its end. Both streams are flushed but not closed; the
	 * caller closes them.
	 */
	private void write2OutPutStrem(OutputStream os, InputStream is)
			throws IOException {
		BufferedInputStream bis = new BufferedInputStream(is);
		byte[] bytes = new byte[1024 * 10];
		int len;
		BufferedOutputStream bos = new BufferedOutputStream(os);
		while ((len = bis.read(bytes)) != -1)
			bos.write(bytes, 0, len);
		// Needed because bos is never closed: the caller closes the underlying stream directly,
		// and bytes still buffered in bos would otherwise be lost.
		bos.flush();
	}
}
