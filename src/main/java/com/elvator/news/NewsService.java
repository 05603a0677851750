package com.elvator.news;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * Runs while news is being read aloud, so the process keeps running when the reading screen is in
 * the background.
 */
public class NewsService extends Service {

	public static void start(Context context) {
		context.startService(new Intent(context, NewsService.class));
	}

	public static void stop(Context context) {
		context.stopService(new Intent(context, NewsService.class));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
