/*
 * Serializable holder for one listing entry: nine String fields and two int fields, each read and
 * written only through a plain getter and setter with no checks or conversion.
 */
package com.lt.version.util;

import java.io.Serializable;

public class Ad implements Serializable{

	/**
	 * Fixed at 1, so serialized copies still load after fields are added; the added fields come
	 * back as null or 0.
	 */
	private static final long serialVersionUID = 1L;
	private String desc;// 描述
	private int ident;
	private String appIdent;// 内部标识
	private String size;// 大小
	private String title;
	/**
	 * Read and written through getVersion and setVersion; serialization matches by field name, so
	 * renaming this field would drop its value from data serialized earlier.
	 */
	private String detail;// 版本
	private String downloadAddress;// 下載地址
	private String needJoyCoin;
	private String picAddr;// 图片
	private int appStatus;
	private String fileName;

	public String getAppIdent() {
		return appIdent;
	}

	public int getAppStatus() {
		return appStatus;
	}

	public String getDesc() {
		return desc;
	}

	public String getDownloadAddress() {
		return downloadAddress;
	}

	public String getFileName() {
		return fileName;
	}

	public int getIdent() {
		return ident;
	}

	public String getNeedJoyCoin() {
		return needJoyCoin;
	}

	public String getPicAddr() {
		return picAddr;
	}

	public String getSize() {
		return size;
	}

	public String getTitle() {
		return title;
	}

	public String getVersion() {
		return detail;
	}

	public void setAppIdent(String appIdent) {
		this.appIdent = appIdent;
	}

	public void setAppStatus(int appStatus) {
		this.appStatus = appStatus;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public void setDownloadAddress(String downloadAddress) {
		this.downloadAddress = downloadAddress;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setIdent(int ident) {
		this.ident = ident;
	}

	public void setNeedJoyCoin(String needJoyCoin) {
		this.needJoyCoin = needJoyCoin;
	}

	public void setPicAddr(String picAddr) {
		this.picAddr = picAddr;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setVersion(String version) {
		this.detail = version;
	}

}
