package com.elvator.book.downloads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Wakes the download service when a delayed retry is due.
 */
public class DownloadReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if ("android.intent.action.DOWNLOAD_WAKEUP".equals(intent.getAction())) {
            context.startService(new Intent(context, DownloadService.class));
        }
    }
}
