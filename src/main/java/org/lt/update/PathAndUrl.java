/*
 * Keeps shared storage paths and upload addresses in static fields; setPicSaveDir resolves this
 * device's resource and cache directories and creates them.
 */
package org.lt.update;

import android.content.Context;
import android.os.Environment;

import com.lt.version.util.JoyConstants;

import java.io.File;

/**
 * 
 * @ClassName: PathAndUrl
 */
public class PathAndUrl {
	
	//语音文件保存地址
    public static String REC_DOWN_URL   =    "" ;
    
    //语音文件上传地址
	public static String REC_UPLOAD_URL  =   null ;
	
    // 存储卡路径
    public static String SDCARD_PATH = "";
    
    //资源保存
    public static  String RESOURCES_PATH  =  "/sanguorx/";
    
    //语音文件资源
    public static final String REC_PATH = "rec/";
    //语音文件格式后缀
    public static final String REC_SUFFIX = ".amr";
    
    //游戏资源目录名称
    public static final String RES_DIR_Name = "sanguorx";
    
	/**
	 * With an SD card the root is the external storage path, so "/storage/emulated/0" gives
	 * RESOURCES_PATH "/storage/emulated/0/sanguorx/". Without one, the root is the app's folder
	 * under the data directory. Any exception is only printed, leaving fields as set before the
	 * failure.
	 */
	public static void setPicSaveDir(Context context) {
		try {
			SDCARD_PATH = JoyConstants.is_exists_sdCard ? Environment.getExternalStorageDirectory().getPath() 
					: Environment.getDataDirectory()+"/data/"+context.getApplicationContext().getPackageName();
			RESOURCES_PATH = SDCARD_PATH + "/" + RES_DIR_Name + "/";
			File file = new File(RESOURCES_PATH);
			if(!file.exists()){
				file.mkdirs();
			}
			JoyConstants.JOY_CACHE_PATH = JoyConstants.is_exists_sdCard?JoyConstants.JOY_CACHE_SDCARD_PATH:Environment.getDataDirectory()+"/data/"+context.getApplicationContext().getPackageName()+"/" + RES_DIR_Name + "/Cache/";
            File cacheFile = new File(JoyConstants.JOY_CACHE_PATH);
            if(!cacheFile.exists()){
            	cacheFile.mkdirs();
            }
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	

}
