package com.elvator.book.downloads;

import android.app.DownloadManager;
import android.app.Notification;
import android.content.Context;
import android.os.Build;

import java.util.Collection;

/**
 * Shows an ongoing notification with the progress of each visible download that is running.
 */
class BookManager {
    private final Context context;
    private final WebViewCrawlEngine systemFacade;

    BookManager(Context context, WebViewCrawlEngine systemFacade) {
        this.context = context;
        this.systemFacade = systemFacade;
    }

    void notifyUpdated(Collection<GenericFileItem> downloads) {
        for (GenericFileItem item : downloads) {
            if (item.status != 192 || item.visibility == DownloadManager.Request.VISIBILITY_HIDDEN) {
                continue;
            }
            Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? new Notification.Builder(context, ResponseProcessor.CHANNEL_ID)
                    : new Notification.Builder(context);
            int max = item.totalBytes > 0 ? 100 : 0;
            int progress = item.totalBytes > 0 ? (int) (item.currentBytes * 100 / item.totalBytes) : 0;
            builder.setSmallIcon(android.R.drawable.stat_sys_download)
                    .setContentTitle(item.title != null ? item.title : item.uri)
                    .setProgress(max, progress, max == 0)
                    .setOngoing(true);
            systemFacade.postNotification(item.id, builder.build());
        }
    }
}
