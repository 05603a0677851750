package com.elvator.book.downloads;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import app.download.DownloadContract;

/**
 * The downloads table (authority com.elvator.toolbox.music, my_downloads and all_downloads, each
 * with /#), shared by the music and book apps. A new or changed row wakes the download service.
 */
public class DownloadProvider extends ContentProvider {
    private static final String TABLE = "downloads";
    private static final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        matcher.addURI("com.elvator.toolbox.music", "my_downloads", 1);
        matcher.addURI("com.elvator.toolbox.music", "my_downloads/#", 2);
        matcher.addURI("com.elvator.toolbox.music", "all_downloads", 1);
        matcher.addURI("com.elvator.toolbox.music", "all_downloads/#", 2);
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), "downloads.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, uri TEXT, hint TEXT,"
                        + " _data TEXT, mimetype TEXT, destination INTEGER, visibility INTEGER, control INTEGER DEFAULT 0,"
                        + " status INTEGER DEFAULT 190, numfailed INTEGER DEFAULT 0, lastmod INTEGER,"
                        + " notificationpackage TEXT, total_bytes INTEGER DEFAULT -1, current_bytes INTEGER DEFAULT 0,"
                        + " title TEXT, description TEXT, scanned INTEGER DEFAULT 0, is_public_api INTEGER,"
                        + " allow_roaming INTEGER, allowed_network_types INTEGER, is_visible_in_downloads_ui INTEGER,"
                        + " no_integrity INTEGER, deleted INTEGER DEFAULT 0, app_code INTEGER DEFAULT 0)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    private static String where(Uri uri, String selection) {
        int match = matcher.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        if (match == 1) {
            return selection;
        }
        String byId = "_id=" + ContentUris.parseId(uri);
        return TextUtils.isEmpty(selection) ? byId : byId + " AND (" + selection + ")";
    }

    /** Both my_downloads and all_downloads (with the row id, if any) are told of a change. */
    private void changed(Uri uri) {
        Context context = getContext();
        boolean byId = matcher.match(uri) == 2;
        for (Uri base : new Uri[] {DownloadContract.myDownloadsUri, DownloadContract.allDownloadsUri}) {
            context.getContentResolver().notifyChange(byId ? ContentUris.withAppendedId(base, ContentUris.parseId(uri)) : base, null);
        }
        context.startService(new Intent(context, DownloadService.class));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = helper.getReadableDatabase().query(TABLE, projection, where(uri, selection), selectionArgs,
                null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return matcher.match(uri) == 2 ? "vnd.android.cursor.item/download" : "vnd.android.cursor.dir/download";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (matcher.match(uri) != 1) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        ContentValues row = new ContentValues(values);
        row.put("status", 190);
        row.put("lastmod", System.currentTimeMillis());
        long id = helper.getWritableDatabase().insert(TABLE, null, row);
        if (id < 0) {
            return null;
        }
        Uri inserted = ContentUris.withAppendedId(uri, id);
        changed(inserted);
        return inserted;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().update(TABLE, values, where(uri, selection), selectionArgs);
        if (count > 0) {
            changed(uri);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().delete(TABLE, where(uri, selection), selectionArgs);
        if (count > 0) {
            changed(uri);
        }
        return count;
    }
}
