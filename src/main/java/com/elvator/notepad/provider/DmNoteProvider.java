/*
 * Serves a single SQLite table, note, through a ContentProvider with two URI paths. The note path
 * maps to the table for query, insert, update and delete. Each write calls notifyChange so that
 * cursors registered by query can refresh. The voicenote path is accepted only by insert, which
 * merges voice text into one note per calendar day whose title is the date. DatabaseHelper owns
 * the schema and its upgrade steps, and every operation asks it for the writable database.
 */
package com.elvator.notepad.provider;

import android.annotation.SuppressLint;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.SparseArray;

import com.elvator.support.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DmNoteProvider extends ContentProvider {
	private final static String AUTHORITY = "dmnote1";
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/note");
	private static final String DATABASE_NAME = "note.db";
	/**
	 * Version 3 is the schema that has both the common and sorder columns; bumping it runs
	 * onUpgrade from the stored version.
	 */
	private static final int DATABASE_VERSION = 3;

	DatabaseHelper mDbHelper;

	private static final int TABLE_NOTE = 1;
	private static final String VOICE_NOTE_PATH = "voicenote";
	private final static int VOICE_NOTE_CODE = 2;
	private static final UriMatcher URI_MATCHER = new UriMatcher(
			UriMatcher.NO_MATCH);
	static {
		URI_MATCHER.addURI(AUTHORITY, "note", TABLE_NOTE);
		URI_MATCHER.addURI(AUTHORITY, VOICE_NOTE_PATH, VOICE_NOTE_CODE);
	}
	/**
	 * Maps URI match codes to table names; getTableName returns null for codes missing here.
	 */
	public static final SparseArray<String> TABLE_MATCHER = new SparseArray<String>();
	static {
		TABLE_MATCHER.put(TABLE_NOTE, "note");//URI_MATCHER中虽然可以匹配VOICE_NOTE_CODE，但是TABLE_MATCHER中没有对应的值，所以查询、更新、删除都不会处理此uri，只有insert单独处理。
	}


	@Override
	public boolean onCreate() {
		mDbHelper = new DatabaseHelper(getContext());
		return true;
	}

	class DatabaseHelper extends SQLiteOpenHelper {

		public DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			Log.d("DatabaseHelper onCreate ");
			// Only runs when no database file exists, so the drop affects nothing already stored.
			String sql = "DROP TABLE IF EXISTS note;";
			db.execSQL(sql);
			sql="Create table note( id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT,content TEXT,category TEXT,del INTEGER,cdate INTEGER,mdate INTEGER,common INTEGER DEFAULT 0,sorder INTEGER DEFAULT 0);";
			db.execSQL(sql);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.d("DatabaseHelper onUpgrade ");
			// The cases fall through on purpose: a version-1 database gets both common and sorder,
			// and a version-2 database gets only sorder.
			switch (oldVersion) {
			case 1:
				db.execSQL("ALTER TABLE note ADD COLUMN common INTEGER DEFAULT 0");
			case 2:
				db.execSQL("ALTER TABLE note ADD COLUMN sorder INTEGER DEFAULT 0");
				// Seeds the new sort column with the modify date so existing notes keep their
				// recency order.
				db.execSQL("UPDATE note SET sorder = mdate");
			}
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		String table = getTableName(uri);
		// Unmapped URIs, including voicenote, return null instead of a cursor.
		if (table != null) {
			Cursor c = db.query(table, projection, selection, selectionArgs,
					null, null, sortOrder);
			c.setNotificationUri(getContext().getContentResolver(), uri);
			return c;
		} else
			return null;
	}

	@Override
	@SuppressLint("SimpleDateFormat")
	public Uri insert(Uri uri, ContentValues initialValues) {
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		int match = URI_MATCHER.match(uri);
		if (match == VOICE_NOTE_CODE) {
			String content = initialValues.getAsString("content");
			// The title is today's date in the device's default time zone, so every voice note
			// from the same day goes to the same row.
			String date = new SimpleDateFormat("yyyy年MM月dd日")
							.format(new Date());
			String[] per = new String[]{date};
			// Only undeleted notes count; if several match, the first row returned is used.
			Cursor c = db.query("note", null, "title=? and del=0", per,
					null, null, null);
			String lastContent = null;
			int id = -1;
			if (c.moveToFirst()) {
				id = c.getInt(c.getColumnIndex("id"));
				lastContent = c.getString(c.getColumnIndex("content"));
			}
			c.close();
			// Stored as whole seconds since the epoch, the same unit as cdate and mdate elsewhere.
			int now = (int) (new Date().getTime() / 1000);
			if (id == -1) {
				ContentValues v = new ContentValues();
				v.put("content", content);
				v.put("cdate", now);
				v.put("mdate", now);
				v.put("title", date);
				v.put("category", "语音记事");
				v.put("del", 0);
				v.put("sorder", now);
				db.insert("note", null, v);
			} else {
				ContentValues v = new ContentValues();
				// Appends after a newline and updates mdate but not sorder, so a merged note's
				// effective sort position stays where it was.
				v.put("content", lastContent + "\n" + content);
				v.put("mdate", now);
				db.update("note", v, "id=?",
						new String[] { String.valueOf(id) });
			}
			getContext().getContentResolver().notifyChange(CONTENT_URI, null);
			// Returns the request URI, not a row URI, because the row may have been updated
			// instead of inserted.
			return uri;
		} else {
			String table = getTableName(uri);
			if (table != null) {
				// SQLiteDatabase.insert returns -1 on failure, so the returned URI would then end
				// in -1.
				long rowID = db.insert(table, null, initialValues);
				getContext().getContentResolver().notifyChange(uri, null);
				return Uri.withAppendedPath(CONTENT_URI,
						String.valueOf(rowID));
			} else
				return null;
		}
	}

	private String getTableName(Uri uri) {
		int match = URI_MATCHER.match(uri);
		// Match codes start at 1 and NO_MATCH is -1, so this test filters out URIs that did not
		// match.
		if (match > 0)
			return TABLE_MATCHER.get(match);
		return null;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		String table = getTableName(uri);
		if (table != null) {
			int affectedRows = db.delete(table, selection,
					selectionArgs);
			getContext().getContentResolver().notifyChange(uri, null);
			return affectedRows;
		} else
			return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		String table = getTableName(uri);
		if (table != null) {
			int affectedRows = db.update(table, values, selection,
					selectionArgs);
			getContext().getContentResolver().notifyChange(uri, null);
			return affectedRows;
		} else
			return 0;
	}
}
