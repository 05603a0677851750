package com.elvator.book.downloads;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import app.download.DownloadContract;

/**
 * One row of the downloads table as the service sees it, and the starting of its worker.
 */
class GenericFileItem {
    long id;
    String uri;
    String hint;
    String fileName;
    String mimeType;
    String title;
    String packageName;
    int destination;
    int visibility;
    int control;
    int status;
    int numFailed;
    long lastMod;
    long totalBytes;
    long currentBytes;
    boolean scanned;
    boolean scanPending;
    volatile boolean hasActiveThread;

    private final Context context;
    private final WebViewCrawlEngine systemFacade;

    private GenericFileItem(Context context, WebViewCrawlEngine systemFacade) {
        this.context = context;
        this.systemFacade = systemFacade;
    }

    Uri getRowUri() {
        return ContentUris.withAppendedId(DownloadContract.allDownloadsUri, id);
    }

    Context getContext() {
        return context;
    }

    /** A waiting retry is due 30 s after the last failure, doubling with every further failure. */
    private long restartTime() {
        return lastMod + 30000L * (1L << Math.min(Math.max(numFailed - 1, 0), 10));
    }

    private boolean isReadyToStart(long now) {
        if (control == 1) {
            return false;
        }
        switch (status) {
            case 0:
            case 190:
            case 192:
                return true;
            case 194:
                return restartTime() <= now;
            default:
                return false;
        }
    }

    /** Starts the worker when the download is due and none runs; the row is read again first. */
    void updateTimestamp(long now) {
        if (hasActiveThread || !isReadyToStart(now)) {
            return;
        }
        Cursor cursor = context.getContentResolver().query(getRowUri(), new String[] {"status", "control"}, null, null, null);
        if (cursor == null) {
            return;
        }
        try {
            if (!cursor.moveToFirst()) {
                return;
            }
            status = cursor.getInt(0);
            control = cursor.getInt(1);
        } finally {
            cursor.close();
        }
        if (!isReadyToStart(now)) {
            return;
        }
        hasActiveThread = true;
        systemFacade.enqueue(new DownloadThread(systemFacade, this));
    }

    boolean needsRetry() {
        return status == 194;
    }

    /** -1 when the download is finished, 0 when the service is needed now, else the ms until a retry. */
    long checkDelay(long now) {
        if (DownloadContract.isSuccessStatus(status)) {
            return -1;
        }
        if (status != 194) {
            return 0;
        }
        long when = restartTime();
        return when <= now ? 0 : when - now;
    }

    void dump() {
        Log.v("DownloadManager", "download " + id + ": uri=" + uri + " hint=" + hint + " file=" + fileName
                + " mime=" + mimeType + " status=" + status + " control=" + control + " failed=" + numFailed
                + " bytes=" + currentBytes + "/" + totalBytes + " package=" + packageName);
    }

    /**
     * Reads download rows from a cursor of the downloads table.
     */
    static class ItemOptions {
        private final ContentResolver resolver;
        private final Cursor cursor;

        ItemOptions(ContentResolver resolver, Cursor cursor) {
            this.resolver = resolver;
            this.cursor = cursor;
        }

        GenericFileItem createItem(Context context, WebViewCrawlEngine systemFacade) {
            GenericFileItem item = new GenericFileItem(context, systemFacade);
            applyTo(item);
            return item;
        }

        void applyTo(GenericFileItem item) {
            item.id = getLong("_id");
            item.uri = getString("uri");
            item.hint = getString("hint");
            item.fileName = getString("_data");
            item.mimeType = getString("mimetype");
            item.title = getString("title");
            item.packageName = getString("notificationpackage");
            item.destination = (int) getLong("destination");
            item.visibility = (int) getLong("visibility");
            item.control = (int) getLong("control");
            item.status = (int) getLong("status");
            item.numFailed = (int) getLong("numfailed");
            item.lastMod = getLong("lastmod");
            item.totalBytes = getLong("total_bytes");
            item.currentBytes = getLong("current_bytes");
            item.scanned = getLong("scanned") != 0;
            item.scanPending = item.status == 200 && !item.scanned && item.fileName != null;
        }

        private String getString(String column) {
            return cursor.getString(cursor.getColumnIndexOrThrow(column));
        }

        private long getLong(String column) {
            return cursor.getLong(cursor.getColumnIndexOrThrow(column));
        }
    }
}
