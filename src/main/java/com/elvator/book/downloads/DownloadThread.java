package com.elvator.book.downloads;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Process;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import app.download.DownloadClient;

/**
 * Fetches one download into its destination file, keeping its row up to date: progress, pause and
 * removal are read from the row while the file is written; a finished file is announced with
 * com.elvator.action.DOWNLOAD_COMPLETE to the package that asked for it.
 */
class DownloadThread extends Thread {
    private final WebViewCrawlEngine systemFacade;
    private final GenericFileItem item;
    private final ContentResolver resolver;

    DownloadThread(WebViewCrawlEngine systemFacade, GenericFileItem item) {
        super("Download " + item.id);
        this.systemFacade = systemFacade;
        this.item = item;
        this.resolver = item.getContext().getContentResolver();
    }

    @Override
    public void run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        int finalStatus = 491;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(item.uri).openConnection();
            conn.setConnectTimeout(20000);
            conn.setReadTimeout(20000);
            int code = conn.getResponseCode();
            if (code != 200) {
                finalStatus = code >= 400 && code < 600 ? code : 494;
                return;
            }
            File file = destination(conn);
            ContentValues start = new ContentValues();
            start.put("status", 192);
            start.put("_data", file.getAbsolutePath());
            start.put("total_bytes", conn.getContentLengthLong());
            if (item.mimeType == null && conn.getContentType() != null) {
                start.put("mimetype", conn.getContentType().split(";")[0].trim());
            }
            start.put("lastmod", systemFacade.currentTimeMillis());
            resolver.update(item.getRowUri(), start, null, null);
            long done = 0;
            long lastReport = 0;
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    done += n;
                    long now = systemFacade.currentTimeMillis();
                    if (now - lastReport >= 1500) {
                        lastReport = now;
                        int stop = report(done, -1);
                        if (stop != 0) {
                            finalStatus = stop;
                            return;
                        }
                    }
                }
            }
            int last = report(done, done);
            finalStatus = last != 0 ? last : 200;
        } catch (IOException e) {
            e.printStackTrace();
            item.numFailed++;
            finalStatus = item.numFailed < 5 ? 194 : 495;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
            finish(finalStatus);
        }
    }

    /** The file the row names (hint), else the download folder and the last part of the address. */
    private File destination(HttpURLConnection conn) throws IOException {
        File file;
        if (item.hint != null) {
            file = new File(Uri.parse(item.hint).getPath());
        } else {
            String segment = Uri.parse(conn.getURL().toString()).getLastPathSegment();
            segment = segment != null ? new File(segment).getName() : null;
            file = new File(DownloadClient.getDownloadDir(item.getContext()), segment != null ? segment : "download" + item.id);
        }
        String type = conn.getContentType() != null ? conn.getContentType().split(";")[0].trim() : null;
        String extension = type != null ? MimeTypeMap.getSingleton().getExtensionFromMimeType(type) : null;
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String current = dot >= 0 ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase()) : null;
        // as the device's download manager does: a file of another type gets that type's extension
        if (extension != null && !type.equalsIgnoreCase(current)) {
            file = new File(file.getParentFile(), (dot >= 0 ? name.substring(0, dot) : name) + "." + extension);
        }
        File dir = file.getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        return file;
    }

    /** Stores the progress; answers 193 when the user paused the download, 490 when it was removed, else 0. */
    private int report(long current, long total) {
        Cursor cursor = resolver.query(item.getRowUri(), new String[] {"control"}, null, null, null);
        if (cursor == null) {
            return 490;
        }
        try {
            if (!cursor.moveToFirst()) {
                return 490;
            }
            if (cursor.getInt(0) == 1) {
                return 193;
            }
        } finally {
            cursor.close();
        }
        ContentValues values = new ContentValues();
        values.put("current_bytes", current);
        if (total >= 0) {
            values.put("total_bytes", total);
        }
        values.put("lastmod", systemFacade.currentTimeMillis());
        resolver.update(item.getRowUri(), values, null, null);
        return 0;
    }

    private void finish(int status) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        values.put("numfailed", item.numFailed);
        values.put("lastmod", systemFacade.currentTimeMillis());
        resolver.update(item.getRowUri(), values, null, null);
        item.hasActiveThread = false;
        if (status == 200) {
            Intent intent = new Intent("com.elvator.action.DOWNLOAD_COMPLETE");
            intent.setPackage(item.packageName);
            intent.putExtra("extra_download_id", item.id);
            item.getContext().sendBroadcast(intent);
        }
    }
}
