/*
 * Records microphone audio as AMR-NB at 8000 Hz into a file under the resources "rec/" folder,
 * named after the given name. A caller builds one instance, calls start once, polls getAmplitude
 * while recording, and then calls stop, which releases the recorder so the instance cannot record
 * again.
 */
package com.lt.game.soundrecorder;

import android.media.MediaRecorder;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

import org.lt.update.PathAndUrl;

public class SGAudioRecorder {
	public String audioSavePath;// 声音文件的存放路径
	public String recName;
	private static int SAMPLE_RATE_IN_HZ = 8000;// 采样频率
	/**
	 * Created along with the object and released in stop, so each instance records one clip.
	 */
	final MediaRecorder recorder = new MediaRecorder();

	/**
	 * @param fileName
	 *            音频名称
	 * */
	public SGAudioRecorder(String fileName) {
		recName = fileName;
		audioSavePath = initFilePath(fileName);
	}

	/**
	 * 生成声音文件的名称
	 */
	private String initFilePath(String fileName) {
		// For example, the name "abc" gives RESOURCES_PATH + "rec/abc.amr".
		return PathAndUrl.RESOURCES_PATH + "rec/" + fileName + ".amr";
	}

	public double getAmplitude() {
		double amplitude = 0;
		if (recorder != null) {
			// getMaxAmplitude returns the peak since the previous call, so each poll reports the
			// loudest sample in that interval.
			amplitude = recorder.getMaxAmplitude();
		}
		return amplitude;
	}

	/**
	 * 开始录音
	 * 
	 * @throws Exception
	 */
	public void start() throws Exception {
		String state = android.os.Environment.getExternalStorageState();// 外部存储状态
		if (!state.equals(android.os.Environment.MEDIA_MOUNTED)) {
			throw new Exception("SD Card is not mounted," + "It is  " + state + ".");
		}
		File directory = new File(audioSavePath).getParentFile();
		// mkdirs is tried only when the folder is missing, and failure aborts before the recorder
		// is configured.
		if (!directory.exists() && !directory.mkdirs()) {
			throw new Exception("Path to file could not be created");
		}
		// MediaRecorder needs this order (source, format, encoder, output file, then prepare and
		// start), or it throws IllegalStateException.
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);// 音频源
		recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);// 输出格式
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);// 设置音频编码
		recorder.setAudioSamplingRate(SAMPLE_RATE_IN_HZ);// 设置采样频率
		recorder.setOutputFile(audioSavePath);// 设置输出文件
		recorder.prepare();// 准备
		recorder.start();// 开始录音
	}

	/**
	 * 停止录音
	 * */
	public void stop() throws IOException {
		try {
			recorder.stop();
		} finally {
			// Releasing in finally frees the native recorder even when stop throws.
			recorder.release();
		}
	}
}
