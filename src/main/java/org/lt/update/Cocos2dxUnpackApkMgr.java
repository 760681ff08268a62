/*
 * Runs the asset extraction for one UpdateActivity: releaseStart reports the start to the server
 * and extracts the listed assets. Only after success does it record the current APK version and
 * report the end.
 */
package org.lt.update;

import com.lt.version.thread.DownThread;

//资源更新模块使用的类
public class Cocos2dxUnpackApkMgr {

	
	// update stopped
	public boolean unpackEnd = false;
	//更新动作Activity程序框架
	UpdateActivity mContext = null;
	//解压缩包程序
	private Cocos2dxAssetsManager cassetsmgr = null;
	//更新处理
	UpdateApkProc updateApkProc = null;
	//构造函数
	public Cocos2dxUnpackApkMgr(UpdateActivity paracontext) {
		mContext = paracontext;
		cassetsmgr = new Cocos2dxAssetsManager(paracontext);
		unpackEnd = false;
	}
	//获取所有文件数目
	public int getAllFileLen() {
		return (cassetsmgr != null ? cassetsmgr.getAllFileLlen() : 0);
	}
	//开始解压缩
	public boolean releaseStart() {

		// 平台统计：解压开始
		DownThread.logToServer("unzipapkbegin", "", mContext);

		boolean isReleaseSuccess = false;

		isReleaseSuccess = cassetsmgr.relase2mnt(mContext);

		if (isReleaseSuccess) {

			updateApkProc = new UpdateApkProc(mContext);
			updateApkProc.refreshApkRecordFile();
			// 平台统计：解压结束
			DownThread.logToServer("unzipapkend", "", mContext);
		}

		return isReleaseSuccess;
	}
}
