package com.lt.version.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The background version service; the updater stops it and marks it finished.
 */
public class VersionService extends Service {
	private static boolean isFinish = false;

	public static void setFinish(boolean finish) {
		isFinish = finish;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (isFinish) {
			stopSelf();
		}
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
