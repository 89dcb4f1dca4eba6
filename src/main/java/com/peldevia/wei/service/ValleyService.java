package com.peldevia.wei.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.peldevia.wei.util.ServiceUtil;

/**
 * Started by the daily alarm: delivers one random valley item (popup or notification) and stops.
 * Runs on the main thread, as the delivery shows popups and uses Volley callbacks.
 */
public class ValleyService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		ServiceUtil.getRandomValley(this);
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
