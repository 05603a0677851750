package com.elvator.book.downloads;

import android.app.Notification;

/**
 * What the download service takes from the system: the clock, threads and notifications.
 */
interface WebViewCrawlEngine {
    long currentTimeMillis();

    void enqueue(Thread thread);

    /** Sets up what notifications need. */
    void initialize();

    void postNotification(long id, Notification notification);

    /** Removes the notification of a download. */
    void removeById(long id);
}
