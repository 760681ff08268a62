/*
 * Stores the resource download URL under the key resUrl in an INI-style file, downUrl.ini, under
 * PathAndUrl.RESOURCES_PATH, and keeps a zip name in a static field. checkDownUrl reads the stored
 * value through getIniCurUrl. It rewrites the file through writeIniNewUrl only when the given URL
 * is non-empty and differs from that value. Both public file paths create the file if it is
 * absent, then call a private line parser or line rewriter. IOExceptions are printed and
 * swallowed, so a failed read yields an empty URL.
 */
package org.cocos2dx.down;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import org.lt.update.PathAndUrl;

/**
 * 设置游戏当前版本
 */
public final class LtZipCurVersion {
	/**
	 * Starts null and is touched only by setZipName and getZipName.
	 */
	private static String newZipName;
	private static String downUrlName = "downUrl.ini";

	/**
	 * url must be non-null. An empty url never replaces the stored value. A stored value A and an
	 * argument B trigger one rewrite, while a matching argument writes nothing.
	 */
	public static void checkDownUrl(String url) {
		String curUrl = getIniCurUrl();
		if (url.length() > 0 && !url.equals(curUrl)) {
			// 写新下载地址
			writeIniNewUrl(url);
		}
	}

	/**
	 * 得到下载地址
	 * 
	 * @param filePathName
	 * @param strLeft
	 * @param strDefaultRight
	 * @return
	 * @throws IOException
	 */
	private static String getDownUrlString(String filePathName,
			String strLeft, String strDefaultRight)
			throws IOException {
		// Returns the value from the first line whose key equals strLeft ignoring case. Anything
		// after ';' on a line is treated as a comment and dropped.
		String strRight = strDefaultRight;
		BufferedReader reader = new BufferedReader(
				new FileReader(filePathName));
		try {
			String line = null;
			while ((line = reader.readLine()) != null) {
				String item = line.trim();
				String itemleft = item.split(";")[0].trim();
				String[] values = itemleft.split("=");
				// A bare key, or "key=" with nothing after it, yields one part because split drops
				// trailing empty strings, so it returns the default.
				if (values.length == 1) {
					if (values[0].trim().equalsIgnoreCase(strLeft)) {
						return strRight;
					}
				} else if (values.length == 2) {
					if (values[0].trim().equalsIgnoreCase(strLeft)) {
						strRight = values[1].trim();
						return strRight;
					}

				} else if (values.length > 2) {
					if (values[0].trim().equalsIgnoreCase(strLeft)) {
						int indexLeft = itemleft.indexOf("=") + 1;
						strRight = itemleft.substring(indexLeft).trim();
						return strRight;
					}
				}

			}
		} finally {
			reader.close();
		}

		// Reached when no key matches, including for an empty file.
		return strDefaultRight;
	}

	/**
	 * 读取当前下载的Url地址
	 * 
	 * @return
	 */
	public static String getIniCurUrl() {
		String curUrl = "";

		try {
			File fileTmp = new File(PathAndUrl.RESOURCES_PATH + downUrlName);
			// FileReader throws on a missing file, so the file is created first and read as empty.
			if (!fileTmp.exists()) {
				fileTmp.createNewFile();
			}

			// 得到地址

			curUrl = getDownUrlString(
					PathAndUrl.RESOURCES_PATH + downUrlName,
					"resUrl", "");
		} catch (IOException e) {
			e.printStackTrace();
		}
		return curUrl;
	}

	/**
	 * 得到压缩包的名称
	 * 
	 * @return
	 */
	public static String getZipName() {
		return newZipName;
	}

	/**
	 * 赋值，设置下载地址
	 * 
	 * @param filePathName
	 * @param strLeft
	 * @param strRight
	 * @throws IOException
	 */
	private static boolean setDownUrlString(String filePathName,
			String strLeft, String strRight)
			throws IOException {

		// Rebuilds the whole file in a buffer with CRLF line endings. Lines before the first
		// matching key are copied trimmed. The matching line becomes key=strRight, keeping the
		// key's spelling from the file and dropping its comment. If no key matches,
		// strLeft=strRight is appended. The return value tells whether an existing key was
		// replaced.
		boolean isExit = false;
		StringBuilder sb = new StringBuilder();
		BufferedReader reader = new BufferedReader(
				new FileReader(filePathName));
		try {
			String line = null;
			boolean isFind = false;
			while ((line = reader.readLine()) != null) {
				String item = line.trim();
				String itemleft = item.split(";")[0].trim();
				String key = itemleft.split("=")[0].trim();
				if (key.equalsIgnoreCase(strLeft)) {
					isFind = true;
					isExit = true;
					String oneline = key + "=" + strRight;
					sb.append(oneline).append("\r\n");
					break;
				} else {
					sb.append(item).append("\r\n");
				}
			}
			// After a match, the remaining lines are copied exactly as read, not trimmed.
			if (isFind) {
				while ((line = reader.readLine()) != null) {
					sb.append(line).append("\r\n");
				}
				reader.close();
			} else {
				String ProjectConfigLine = strLeft + "=" + strRight;
				sb.append(ProjectConfigLine).append("\r\n");
			}

		} catch (IOException e) {
			throw e;
		} finally {
			reader.close();
		}

		// append=false truncates the file, so its contents are replaced entirely by the buffer.
		BufferedWriter out = new BufferedWriter(new FileWriter(filePathName,
				false));
		out.write(sb.toString());
		out.flush();
		out.close();
		return isExit;
	}

	/**
	 * 设置压缩包名称
	 * 
	 * @param newZipName
	 */
	public static void setZipName(String newZipName) {
		LtZipCurVersion.newZipName = newZipName;
	}

	/**
	 * 写新版本的Url
	 * 
	 * @param newresourcesUrl
	 */
	public static void writeIniNewUrl(String newresourcesUrl) {
		// The file is created first so that the FileReader in setDownUrlString does not fail on a
		// missing file.
		try {
			// 设置新的url
			File fileTmp = new File(PathAndUrl.RESOURCES_PATH + downUrlName);

			if (!fileTmp.exists()) {
				fileTmp.createNewFile();
			}

			// 赋值，设置新的url部分

			setDownUrlString(
					PathAndUrl.RESOURCES_PATH + downUrlName,
					"resUrl", newresourcesUrl);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
