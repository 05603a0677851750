package com.elvator.book.downloads;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.provider.MediaStore;

import app.download.DownloadContract;

/**
 * Helpers of the download service.
 */
class Helpers {
    /** Adds a finished file to the media library and marks its download as scanned. */
    static void scanFile(ContentResolver resolver, long id, String fileName, String mimeType) {
        ContentValues media = new ContentValues();
        media.put(MediaStore.MediaColumns.DATA, fileName);
        media.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        try {
            resolver.insert(MediaStore.Files.getContentUri("external"), media);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        ContentValues values = new ContentValues();
        values.put("scanned", 1);
        resolver.update(ContentUris.withAppendedId(DownloadContract.allDownloadsUri, id), values, null, null);
    }
}
