/* Stand-in for the device's media provider (MediaStore, authority "media"): an SQLite index of the files
   under external storage, brought up to date before every query as the device's storage scanner does,
   and the audio playlists with their members. */
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class MediaStoreStandIn extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE, _display_name TEXT,"
                + " _size INTEGER, date_modified INTEGER, mime_type TEXT, media_type INTEGER DEFAULT 0, artist TEXT)");
        db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT)");
        db.execSQL("CREATE TABLE members (_id INTEGER PRIMARY KEY AUTOINCREMENT, playlist_id INTEGER, audio_id INTEGER, play_order INTEGER)");
        return true;
    }

    /** media_type of a table uri: images 1, audio 2, video 3; the files table has none. */
    private static String mediaType(Uri uri) {
        String path = uri.getPath();
        if (path.contains("/images/")) return "1";
        if (path.contains("/audio/")) return "2";
        if (path.contains("/video/")) return "3";
        return null;
    }

    /** A uri ending in a row id acts on that row only. */
    private static String where(Uri uri, String selection) {
        String last = uri.getLastPathSegment();
        if (last == null || !last.matches("\\d+")) return selection;
        return "_id=" + last + (selection == null ? "" : " AND (" + selection + ")");
    }

    private synchronized void scan() {
        Set<String> seen = new HashSet<>();
        index(Environment.getExternalStorageDirectory(), seen);
        Cursor c = db.query("files", new String[]{"_data"}, null, null, null, null, null);
        while (c.moveToNext()) {
            if (!seen.contains(c.getString(0))) {
                db.delete("files", "_data=?", new String[]{c.getString(0)});
            }
        }
        c.close();
    }

    private void index(File file, Set<String> seen) {
        ContentValues values = new ContentValues();
        String name = file.getName();
        String mime = file.isDirectory() ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ENGLISH));
        values.put("_data", file.getAbsolutePath());
        values.put("_display_name", name);
        values.put("_size", file.length());
        values.put("date_modified", file.lastModified() / 1000);
        values.put("mime_type", mime);
        values.put("media_type", mime == null ? 0 : mime.startsWith("image/") ? 1 : mime.startsWith("audio/") ? 2 : mime.startsWith("video/") ? 3 : 0);
        if (db.update("files", values, "_data=?", new String[]{file.getAbsolutePath()}) == 0) {
            db.insert("files", null, values);
        }
        seen.add(file.getAbsolutePath());
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                index(child, seen);
            }
        }
    }

    /** The playlist id of a members uri (.../audio/playlists/N/members), or null. */
    private static String playlistOf(Uri uri) {
        java.util.List<String> segments = uri.getPathSegments();
        return "members".equals(uri.getLastPathSegment()) ? segments.get(segments.size() - 2) : null;
    }

    private static boolean isPlaylists(Uri uri) {
        return uri.getPath().contains("/audio/playlists");
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        scan();
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables("files");
        String type = mediaType(uri);
        String playlist = playlistOf(uri);
        if (playlist != null) {
            builder.setTables("(SELECT members._id AS _id, playlist_id, audio_id, play_order, _data, _display_name, artist,"
                    + " date_modified, _size FROM members JOIN files ON files._id = audio_id)");
            builder.appendWhere("playlist_id=" + playlist);
        } else if (isPlaylists(uri)) {
            builder.setTables("playlists");
            selection = where(uri, selection);
        } else if (type != null) {
            builder.appendWhere("media_type=" + type);
        }
        return builder.query(db, projection, selection == null || selection.isEmpty() ? null : selection,
                selectionArgs, null, null, sortOrder);
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        String playlist = playlistOf(uri);
        if (playlist != null) {
            values.put("playlist_id", playlist);
            long id = db.insert("members", null, values);
            return id < 0 ? null : ContentUris.withAppendedId(uri, id);
        } else if (isPlaylists(uri)) {
            long id = db.insert("playlists", null, values);
            return id < 0 ? null : ContentUris.withAppendedId(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, id);
        }
        long id = db.insertWithOnConflict("files", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        return id < 0 ? null : ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), id);
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        String playlist = playlistOf(uri);
        if (playlist != null) {
            return db.delete("members", "playlist_id=" + playlist + (selection == null ? "" : " AND (" + selection + ")"), selectionArgs);
        } else if (isPlaylists(uri)) {
            int count = db.delete("playlists", where(uri, selection), selectionArgs);
            db.delete("members", "playlist_id NOT IN (SELECT _id FROM playlists)", null);
            return count;
        }
        return db.delete("files", where(uri, selection), selectionArgs);
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update("files", values, where(uri, selection), selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
