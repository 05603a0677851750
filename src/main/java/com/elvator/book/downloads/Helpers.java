package com.elvator.book.downloads;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;

import app.download.DownloadContract;

/**
 * Helpers of the download service.
 */
class Helpers {
    /** Marks a finished download as scanned: the device's media scanner indexes the file where it lies. */
    static void scanFile(ContentResolver resolver, long id, String fileName, String mimeType) {
        ContentValues values = new ContentValues();
        values.put("scanned", 1);
        resolver.update(ContentUris.withAppendedId(DownloadContract.allDownloadsUri, id), values, null, null);
    }
}
