/*
 * Stores play-history records in one SQLite table, "records", with columns id, item, type,
 * duration, position, time, album and key. Without an explicit id, saveRecord keeps one row for
 * each (type, key) pair and refreshes its timestamp on every save. getAllRecords returns the
 * newest records first, and clearOldRecords trims the table to the latest 1000 rows. Column reads
 * by index depend on the column order set in onCreate.
 */
package com.elvator.music;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.elvator.music.bean.PlayHistoryItem;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

public class PlayHistoryDbHelper extends SQLiteOpenHelper {

    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "db_playhistory";
    private static final String TABLE_NAME = "records";

    /**
     * "limit 1000,100000" skips the newest 1000 rows and deletes up to the next 100000 in time
     * order. It uses its own helper and closes it afterwards.
     */
    public static void clearOldRecords(Context context) {
        PlayHistoryDbHelper dbHelper = new PlayHistoryDbHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // 仅保留最新1000条记录
        db.execSQL("delete from " + TABLE_NAME + " where id in (select id from " + TABLE_NAME
                + " order by time desc limit 1000,100000)");
        dbHelper.close();
    }

    public PlayHistoryDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public void clearAll() {
        SQLiteDatabase db = getWritableDatabase();
        // "1=1" matches every row, so the whole table is emptied.
        db.delete(TABLE_NAME, "1=1", null);
    }

    /**
     * Returns the row id that was updated or inserted. With an id, that row is updated, and if no
     * row has the id a new row is inserted with a new id. With -1, the (type, key) match is
     * updated; if none exists a row is inserted. A failed insert returns -1.
     */
    public int saveRecord(int id, String key, String json, int type, int duration, int position, String album) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("item", json);
        values.put("type", type);
        values.put("duration", duration);
        values.put("position", position);
        values.put("time", System.currentTimeMillis());
        values.put("album", album);

        int ret = 0;
        Cursor c;
        if (id != -1) {
            ret = db.update(TABLE_NAME, values, "id=" + id, null);
        } else {
            //相同的记录只保留最新一条
            ret = db.update(TABLE_NAME, values, "type=? and key=?",
                    new String[]{String.valueOf(type), key});

            if (ret > 0) {
                c = db.query(TABLE_NAME, null, "type=? and key=?",
                        new String[]{String.valueOf(type), key}, null, null, null);
                if (c.moveToFirst()) {
                    // Column 0 is id, so this returns the id of the first matching row.
                    id = c.getInt(0);
                }
                c.close();
            }
        }

        // Also covers an explicit id that matched no row, which falls through to an insert.
        if (ret == 0) {
            // insert returns the new rowid as a long, cast here to int.
            id = (int) db.insert(TABLE_NAME, null, values);
        }

        return id;
    }

    public void deleteRecord(int id) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete(TABLE_NAME, "id=" + id, null);
    }

    public List<PlayHistoryItem> getAllRecords() {
        List<PlayHistoryItem> ret = new ArrayList<>();

        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.query(TABLE_NAME, null, null, null, null, null, "time desc");
        // Indexes follow the creation order: 0 id, 1 item, 2 type, 3 duration, 4 position, 5 time,
        // 6 album, 7 key.
        while (c.moveToNext()) {
            int id = c.getInt(0);
            String json = c.getString(1);
            int type = c.getInt(2);
            int duration = c.getInt(3);
            int position = c.getInt(4);
            long time = c.getLong(5);
            String album = c.getString(6);
            String key = c.getString(7);

            PlayHistoryItem item = new PlayHistoryItem();
            item.setId(id);
            item.setKey(key);
            item.setItemJson(json);
            item.setType(type);
            item.setDuration(duration);
            item.setPosition(position);
            item.setTime(time);
            item.setAlbumJson(album);
            ret.add(item);
        }
        c.close();
        return ret;
    }

    /**
     * Counts by fetching every row into the cursor.
     */
    public boolean isEmpty() {
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.query(TABLE_NAME, null, null, null, null, null, null);
        int n = c.getCount();
        c.close();
        return n == 0;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // MessageFormat fills {0} to {8}. time is declared datetime, but saveRecord stores epoch
        // milliseconds.
        db.execSQL(MessageFormat.format("create table {0} ({1} INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "{2} VARCHAR(1024), {3} INTEGER, {4} INTEGER, {5} INTEGER, {6} datetime, {7} VARCHAR(512), {8} VARCHAR(256))",
                TABLE_NAME,
                "id", "item", "type", "duration", "position", "time", "album", "key"));
    }

    /**
     * Does nothing, so raising DATABASE_VERSION would leave the existing schema unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
