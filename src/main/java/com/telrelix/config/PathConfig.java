/*
 * Works out two storage paths once, when the class loads: the external storage directory, and the
 * system root directory.
 */
package com.telrelix.config;

import android.os.Environment;

import java.io.File;

public class PathConfig {
    public static String mSDCardPath = null;

    public static String mRootPath = null;

    static {
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            File sdCardDir = Environment.getExternalStorageDirectory();
            if (sdCardDir != null) {
                mSDCardPath = sdCardDir.getAbsolutePath();
            }
        } else {
            // When external storage is not mounted, the SD card path falls back to the system
            // root, so both fields hold the same path.
            mSDCardPath = Environment.getRootDirectory().getAbsolutePath();
        }
        File rootDir = Environment.getRootDirectory();
        if (rootDir != null) {
            mRootPath = rootDir.getAbsolutePath();
        }
    }

    public static String getSDCardPath() {
        return mSDCardPath;
    }
}
