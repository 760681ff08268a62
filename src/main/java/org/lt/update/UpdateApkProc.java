/*
 * Decides whether resources must be extracted from the installed APK, and records the APK version
 * once extraction succeeds. checkInstallApk compares the first line of ApkPatchVer.bin in the
 * resource directory with the current APK version code. UpdateReleaseApk runs the extraction
 * through its Cocos2dxUnpackApkMgr only when these differ or the file is missing.
 * checkNeedDownload separately lists pending downloaded archives in a directory.
 */
package org.lt.update;

import com.lt.game.sgcards.VersionInfo;
import com.lt.version.util.JoyConstants;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

/**
 * @ClassName: UpdateApkProc
 */
public class UpdateApkProc {

    UpdateActivity mContext = null;

    public UpdateApkProc(UpdateActivity pmContext) {
        mContext = pmContext;
        unpackApkMgr = new Cocos2dxUnpackApkMgr(mContext);
    }
    
    public Cocos2dxUnpackApkMgr unpackApkMgr;
    
    /**
     * 7 * 1440 * 60 * 1000 = 604,800,000 ms, seven days; the product fits in int before it is
     * widened to long.
     */
    private static long interval = 7 * 1440 * 60 * 1000;
    private static FilenameFilter filter = new FilenameFilter() {
        // Listing has a side effect: any entry last modified more than seven days ago is deleted.
        // A remaining .apk or .zip name, in any letter case, is accepted only when no sibling file
        // named with JoyConstants.SuspendAppend appended exists.
        public boolean accept(File dir, String name) {
            boolean isNeedAccept = false;
            try {
                File file = new File(dir + "/" + name);
                if(file.lastModified() < System.currentTimeMillis()-interval)
                {
                    file.delete();
                }
                else if ((name.toLowerCase().endsWith(".apk") || name.toLowerCase().endsWith(".zip")) && new File(dir + "/" + name + JoyConstants.SuspendAppend).exists() == false) {
                    isNeedAccept = true;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return isNeedAccept;
        }
    };
    
  //需要下载的文件信息保存在文件名列表中
	public static String[] checkNeedDownload(String fileDir) {
		// A missing directory is created and gives an empty array, as does any exception.
		String downList[] = null;
		try {
			File file = new File(fileDir);
			if (!file.exists()) {
				file.mkdirs();
				downList = new String[0];
			} else {
				downList = file.list(filter);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			downList = new String[0];
		}
		return downList;
	}
    
    // 需要时解压apk中的资源
	public boolean UpdateReleaseApk() {

        // True when no extraction is needed; otherwise the extraction's own result.
        if (checkInstallApk()) {
           
            return unpackApkMgr.releaseStart();

        }
        else return true;
        
    }
    
    public static String Apk_Patch_Ver_File = "ApkPatchVer.bin";
    
    // 判断记录文件中的版本号与当前apk版本是否匹配，不匹配则需要解压
	public boolean checkInstallApk() {
		
		boolean need = true;
		
        String strApkVersionFileName = PathAndUrl.RESOURCES_PATH + Apk_Patch_Ver_File;
        File file = new File(strApkVersionFileName);
        
        // No record file means extraction is needed, and a matching first line means it is not. A
        // read error also returns false, skipping extraction.
        if(file.exists())
        {
        	BufferedReader br = null;
        	try {
        		br = new BufferedReader(new InputStreamReader(new FileInputStream(strApkVersionFileName)));
				String text = br.readLine();
				if(text!=null){
					String strApkVersionCode = VersionInfo.getInstance().getApkVersionCode(mContext);
					if(text.equals(strApkVersionCode))
					{
						need = false;
					}
				}
			} catch (Exception e) {
				need = false;
				e.printStackTrace();
				return need;
			}
        	try {
				br.close();
				br = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
        	
        }
        
        return need;
    }

	// 将当前apk版本号写入记录文件
	public void refreshApkRecordFile() {
		String strApkVersionFileName = PathAndUrl.RESOURCES_PATH + Apk_Patch_Ver_File;
        String strApkVersionCode = VersionInfo.getInstance().getApkVersionCode(mContext);
        
        File file = new File(strApkVersionFileName);
        try {
            if(file.getParentFile().exists() == false)
            {
            }
            if (file.exists() == false) {
                file.createNewFile();
            }
            // Overwrites the file with the version code alone and no line end, which
            // checkInstallApk reads back with readLine; an IOException is only printed.
            OutputStreamWriter osw = new OutputStreamWriter(new FileOutputStream(strApkVersionFileName));
            osw.write(strApkVersionCode, 0, strApkVersionCode.length());
            osw.flush();
            osw.close();
            osw = null;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
