package com.lt.version.util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Files of the download cache, JoyConstants.JOY_CACHE_PATH.
 */
public class JoyFileUtil {

	// Writes one value a line into the cache file.
	public static void createCacheConfigFile(String fileName, String[] lines)
			throws IOException {
		new File(JoyConstants.JOY_CACHE_PATH).mkdirs();
		FileWriter writer = new FileWriter(JoyConstants.JOY_CACHE_PATH + fileName);
		try {
			for (String line : lines) {
				writer.write(line + "\n");
			}
		} finally {
			writer.close();
		}
	}

	public static boolean deleteCacheFile(String fileName) {
		return new File(JoyConstants.JOY_CACHE_PATH + fileName).delete();
	}

	// Moves the cached file into dir under the given name.
	public static boolean renameCacheToFile(String cacheName, String dir,
			String fileName) {
		new File(dir).mkdirs();
		return new File(JoyConstants.JOY_CACHE_PATH + cacheName).renameTo(new File(
				dir, fileName));
	}
}
