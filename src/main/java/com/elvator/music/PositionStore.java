/*
 * Keeps one process-wide instance whose helper opens music.db. getInstance creates it on the first
 * call and keeps that first Context for every later call. Each public method opens the database,
 * runs one query, delete or insert, and closes the database before returning. savePosition runs
 * deletePosition first, so a key keeps at most one row.
 */
package com.elvator.music;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Stores the last playback position per key in the playPos table of music.db. Keys ending in
 * "elvator" are never read or written.
 */
public class PositionStore {
	private static PositionStore instance;
	private Context context;

	private PositionStore(Context context) {
		this.context = context;
		dbHelper = new PlayPosDbHelper(this.context);
	}

	public static PositionStore getInstance(Context context) {
		if (instance == null)
			instance = new PositionStore(context);
		return instance;
	}

	private PlayPosDbHelper dbHelper = null;
	public class PlayPosDbHelper extends SQLiteOpenHelper
	{
		public PlayPosDbHelper(Context context)
		{
			// Opens music.db at schema version 1 with the default cursor factory.
			this(context, "music.db", null, 1);
		}
		public PlayPosDbHelper(Context context, String fileName, SQLiteDatabase.CursorFactory ft, int version)
		{
			super(context, fileName, ft, version);
		}
		@Override
		public void onCreate(SQLiteDatabase db)
		{
			// _id INTEGER PRIMARY KEY is SQLite's row id and is filled in on insert; rows are
			// looked up only by key.
			db.execSQL("CREATE TABLE playPos (_id INTEGER PRIMARY KEY,key VARCHAR(50), pos INTERGER)");
		}
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			db.execSQL("DROP TABLE IF EXISTS playPos;");
		}
	}

	/**
	 * Returns 0 when the key is null or empty, ends in "elvator", or has no stored row.
	 */
	public int getPosition(String key) {
		int pos = 0;
		if (key == null || key.length() < 1)
			return pos;
		// 这类key不读取上次播放位置
		if (key.endsWith("elvator"))
			return pos;
		SQLiteDatabase db = dbHelper.getReadableDatabase();
        if(db == null)
        	return pos;
		String selection = "key= ?";
		String[] selectionArgs = new String[] { key };
		// The projection is key then pos, so column index 1 read below is the position. If several
		// rows share a key, only the first is used.
		Cursor cursor = db.query("playPos", new String[] { "key", "pos" },
				selection, selectionArgs, null, null, null, null);
		if (null != cursor) {
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				pos = cursor.getInt(1);
			}
			cursor.close();
		}
		// Because the database is closed here, every call reopens it through the helper.
		db.close();
		return pos;
	}
	
	public void deletePosition(String key)
	{
		if (key == null || key.length() < 1)
			return;
		if (key.endsWith("elvator"))
			return;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
        if(db == null)
        	return;
        db.delete("playPos", "key=?", new String[]{key});
        db.close();
	}

	public void savePosition(String key, int pos) {
		if (key == null || key.length() < 1)
			return;
		// 这类key不保存上次播放位置
		if (key.endsWith("elvator"))
			return;
		// Removing old rows first keeps one row per key; without it the insert would add a second
		// row and getPosition would read whichever came first.
		deletePosition(key);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		if(db == null)
			return;
		ContentValues values = new ContentValues();
		values.put("key", key);
		values.put("pos", pos);
		db.insert("playPos", null, values);
		db.close();
	}
}
