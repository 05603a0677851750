package com.elvator.book.downloads;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

/**
 * The system behind the download service: the wall clock, plain threads and the notification manager.
 */
class ResponseProcessor implements WebViewCrawlEngine {
    static final String CHANNEL_ID = "downloads";
    private final NotificationManager notificationManager;

    ResponseProcessor(Context context) {
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    public long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    @Override
    public void enqueue(Thread thread) {
        thread.start();
    }

    @Override
    public void initialize() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, "下载", NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void postNotification(long id, Notification notification) {
        notificationManager.notify((int) id, notification);
    }

    @Override
    public void removeById(long id) {
        notificationManager.cancel((int) id);
    }
}
