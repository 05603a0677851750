/*
 * Keeps reading bookmarks, saved books and novelmakes rows in a SQLite database and serves them
 * through a content provider with three content URIs. Callers use the static helpers, which
 * serialize a NetNovelRead to JSON and call the ContentResolver. The resolver routes to insert,
 * query, update or delete here, and each maps the UriMatcher code to one table. Every successful
 * insert, and every update or delete, notifies all three URIs, and each query cursor registers for
 * changes on its own URI. The database helper builds the schema by replaying per-version steps
 * from 0 up to the current version.
 */
package com.elvator.book.records;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.CrossProcessCursor;
import android.database.Cursor;
import android.database.CursorWindow;
import android.database.CursorWrapper;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.elvator.book.interfaces.NetNovelRead;

import java.util.ArrayList;
import java.util.List;

public class RecordProvider extends ContentProvider {

	/**
	 * Builds the schema step by step, so a fresh install and an upgrade from any older version end
	 * with the same tables.
	 */
	private final static class RecordsDbHelper extends SQLiteOpenHelper {

		private static final String DATABASE_NAME = "smbookrecords.db";
		private static final int DATABASE_VERSION = 4;

		public RecordsDbHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		private void createRecordsTable(SQLiteDatabase db) {
			try {
				db.execSQL("DROP TABLE IF EXISTS records");
				final String sql;
				sql = "CREATE TABLE records(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
						+ "bookitem TEXT,"
						+ "bookitemclass TEXT,"
						+ "chapterpageordinal INTEGER,"
						+ "chapters TEXT,"
						+ "chapterordinal INTEGER);";
				db.execSQL(sql);
			} catch (SQLException e) {
				throw e;
			}
		}

		/**
		 * Applies the single step that reaches the given version. Versions 1 and 2 both drop and
		 * recreate records, so moving from version 1 to 2 discards existing records rows. A fresh
		 * install runs steps 1, 2, 3 and 4: records is created twice, then books, then novelmakes.
		 * A version with no step throws.
		 */
		private void upgradeToVersion(SQLiteDatabase db, int version) {
			final String sql;

			switch (version) {
			case 4:
				sql = "CREATE TABLE novelmakes(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
						+ "bookitem TEXT,"
						+ "bookitemclass TEXT,"
						+ "title TEXT,"
						+ "status INTEGER DEFAULT 190,"
						+ "destination TEXT);";
				db.execSQL(sql);
				break;
			case 3:
				sql = "CREATE TABLE books(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
						+ "bookitem TEXT,"
						+ "bookitemclass TEXT);";
				db.execSQL(sql);
				break;

			case 2:
				createRecordsTable(db);
				break;

			case 1:
				createRecordsTable(db);
				break;

			default:
				throw new IllegalStateException(
						"Don't know how to upgrade to " + version);
			}
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Passing 0 as the old version makes onUpgrade run every step from 1 through
			// DATABASE_VERSION.
			onUpgrade(db, 0, DATABASE_VERSION);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// The pre-increment applies steps oldVersion+1 through newVersion; for example, going
			// from 2 to 4 runs steps 3 and 4.
			for (int i = oldVersion, target = newVersion; i < target;) {
				upgradeToVersion(db, ++i);
			}
		}
	}

	/**
	 * Combines clauses with AND, wrapping each in parentheses, and collects their arguments as
	 * strings in the order they were added.
	 */
	private static class SelectionBuilder {
		public List<String> selectionArgs = new ArrayList<String>();
		public StringBuilder selection = new StringBuilder();

		public SelectionBuilder() {
		}

		public <T> void addSelection(String selection, T... selectionArg) {
			// A null or empty clause adds nothing, and its arguments are dropped with it.
			if (selection == null || selection.length() == 0) {
				return;
			}

			if (this.selection.length() != 0) {
				this.selection.append(" AND ");
			}
			this.selection.append("(");
			this.selection.append(selection);
			this.selection.append(")");
			if (selectionArg != null) {
				for (T o : selectionArg) {
					this.selectionArgs.add(o.toString());
				}
			}
		}

		public String[] getSelectionArgs() {
			String[] ret = new String[selectionArgs.size()];
			return selectionArgs.toArray(ret);
		}

		public String getSelection() {
			return selection.toString();
		}
	}

	/**
	 * Maps each provider URI path to the table code that every CRUD method switches on: 1 is
	 * records, 2 is books, 3 is novelmakes.
	 */
	private static final UriMatcher uriMatcher;
	public static final Uri myRecordsUri, myBooksUri, novelMakesUri;

	static {
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI("com.elvator.toolbox.smbook.records", "my_records", 1);
		uriMatcher.addURI("com.elvator.toolbox.smbook.records", "my_books", 2);
		uriMatcher.addURI("com.elvator.toolbox.smbook.records", "novelmakes", 3);
    }

	private final static Uri[] allUris;

	static {
		// The array initializer also assigns the public URI constants, so the constants and the
		// list notified on each write cannot drift apart.
		allUris = new Uri[] {
				myRecordsUri = Uri.parse("content://com.elvator.toolbox.smbook.records/my_records"),
				myBooksUri = Uri.parse("content://com.elvator.toolbox.smbook.records/my_books"),
				novelMakesUri = Uri.parse("content://com.elvator.toolbox.smbook.records/novelmakes")
				 };
	}

	/**
	 * Copies a value only when the key is present and reads as an integer, so absent keys leave
	 * the column at its default.
	 */
	private static final void copyIntegerValue(String key, ContentValues src, ContentValues dst) {
		Integer value = src.getAsInteger(key);
		if (value != null) {
			dst.put(key, value);
		}		
	}

	/**
	 * Appends a bookmark row. The JSON round trip produces an editable object. nextChapterIndex is
	 * stored one lower than the object holds: 5 is saved as 4.
	 */
	public static void addRecord(Context context, NetNovelRead novelRead) {
		ContentValues values = new ContentValues();
		JSONObject jsonObject = JSON.parseObject(JSON.toJSONString(novelRead));	
		jsonObject.put("nextChapterIndex", jsonObject.getIntValue("nextChapterIndex") - 1);

		values.put("bookitem", jsonObject.toJSONString());
		values.put("bookitemclass", novelRead.getClass().getName());
		context.getContentResolver().insert(RecordProvider.myRecordsUri, values);
	}

	private static final void copyStringValue(String key, ContentValues src, ContentValues dst) {
		String value = src.getAsString(key);
		if (value != null) {
			dst.put(key, value);
		}
	}

	/**
	 * Ignores the URI and match code; the result holds only the caller's own selection and
	 * arguments.
	 */
	private SelectionBuilder buildSelection(Uri uri, String selection, String[] selectionArgs, int match) {
		SelectionBuilder builder = new SelectionBuilder();
		builder.addSelection(selection, selectionArgs);
		return builder;
	}

	/**
	 * Queries every row and reports whether at least one exists. The id of the first row is only
	 * logged, and a failed read there does not change the result.
	 */
	public static boolean hasRecords(Context context, Uri uri) {
		Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
		boolean hasRecords = cursor.moveToNext();
		if (hasRecords) {
			try {
				Log.e("Util_", "=====id:" + cursor.getInt(0));				
			} catch(Exception e) {
				e.printStackTrace();
			}

		}
		cursor.close();
		return hasRecords;	
	}

	/**
	 * Ignores its arguments and notifies every URI, so observers of any table refresh after a
	 * write to any table.
	 */
	private void notifyAllUris(Uri uri, int match) {
		for (Uri u : allUris) {
			getContext().getContentResolver().notifyChange(u, null);
		}
	}

	private SQLiteOpenHelper dbHelper = null;

	/**
	 * Lets the wrapped query result still be handled as a CrossProcessCursor. The constructor
	 * casts, so the cursor passed in must implement that interface, as SQLite query cursors do.
	 */
	private class CrossProcessCursorWrapper extends CursorWrapper implements CrossProcessCursor {
		private CrossProcessCursor delegate;

		public CrossProcessCursorWrapper(Cursor cursor) {
			super (cursor);
			this.delegate = (CrossProcessCursor)cursor;
		}

		@Override
		public void fillWindow(int position, CursorWindow window) {
			delegate.fillWindow(position, window);
		}

		@Override
		public CursorWindow getWindow() {
			return delegate.getWindow();
		}

		@Override
		public boolean onMove(int oldPosition, int newPosition) {
			return delegate.onMove(oldPosition, newPosition);
		}	
	}

	/**
	 * Stores a book and makes sure novelRead carries its row id. An id of -1 means the book is not
	 * yet known: a row whose JSON holds the same bookName is updated, otherwise a new row is
	 * inserted. The id is then written back. nextChapterIndex is decremented before storing, as in
	 * addRecord.
	 */
	public static void saveOrUpdateBook(Context context, NetNovelRead novelRead) {
		int id = novelRead.getId();

		JSONObject jsonObject = JSON.parseObject(JSON.toJSONString(novelRead));	
		jsonObject.put("nextChapterIndex", jsonObject.getIntValue("nextChapterIndex") - 1);
		
		String bookItemString = jsonObject.toJSONString();

		ContentValues values = new ContentValues();
		values.put("bookitem", bookItemString);
		values.put("bookitemclass", novelRead.getClass().getName());
		
		if (id == -1) {
			// The LIKE pattern matches the name fragment inside the stored JSON text; for a book
			// named X it is %"bookName":"X"%.
			Cursor cursor = context.getContentResolver().query(myBooksUri, 
					new String[] { "_id" }, "bookitem like ?",
					new String[] { "%\"bookName\":\"" + novelRead.getBookName() + "\"%" }, null);
			// When several rows match, only the first one is updated and its id kept.
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				id = cursor.getInt(0);
				context.getContentResolver().update(myBooksUri, values, "_id" + "=" + id, null);
			} else {
				Uri uri = context.getContentResolver().insert(myBooksUri, values);
				id = (int)ContentUris.parseId(uri);
			}
			novelRead.setId(id);
			cursor.close();
		} else {
			context.getContentResolver().update(myBooksUri, values, "_id" + "=" + id, null);			
		}
	}

	@Override
	public int delete(Uri uri, String idValue, String[] selectionArgs) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int match = uriMatcher.match(uri);
		int affected;

		SelectionBuilder builder = buildSelection(uri, idValue, selectionArgs,
				match);

		switch (match) {
		case 1:
			affected = db.delete("records",
					builder.getSelection(), builder.getSelectionArgs());
			break;
		case 2:
			affected = db.delete("books",
					builder.getSelection(), builder.getSelectionArgs());
			break;
		case 3:
			affected = db.delete("novelmakes",
					builder.getSelection(), builder.getSelectionArgs());
			break;
		default: {
			throw new UnsupportedOperationException("Cannot delete URI: " + uri);
		}
		}
		// Notifies even when no rows were deleted.
		notifyAllUris(uri, match);

		return affected;
	}

	@Override
	public String getType(Uri uri) {
		// No MIME type is reported for any URI.
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int match = uriMatcher.match(uri);

		// Each branch copies only that table's known columns, so stray keys never reach SQLite.
		// novelmakes rows never receive status or destination here, so status takes its column
		// default. An unmatched URI falls through to return null rather than throwing.
		if (match == 1) {
			ContentValues cvFiltered = new ContentValues();

			copyStringValue("bookitem", values, cvFiltered);
			copyStringValue("bookitemclass", values, cvFiltered);

			copyIntegerValue("chapterpageordinal", values, cvFiltered);
			copyStringValue("chapters", values, cvFiltered);
			copyIntegerValue("chapterordinal", values, cvFiltered);
			
			long id = db.insert("records", null,
					cvFiltered);
			// db.insert returns -1 on failure; returning null skips the change notification.
			if (id == -1) {
				return null;
			}
			notifyAllUris(uri, match);
			return ContentUris.withAppendedId(myRecordsUri, id);
		}
		if (match == 2) {
			ContentValues cvFiltered = new ContentValues();

			copyStringValue("bookitem", values, cvFiltered);
			copyStringValue("bookitemclass", values, cvFiltered);
			long id = db.insert("books", null, cvFiltered);
			if (id == -1) {
				return null;
			}
			notifyAllUris(uri, match);
			return ContentUris.withAppendedId(myBooksUri, id);
		}
		if (match == 3) {
			ContentValues cvFiltered = new ContentValues();

			copyStringValue("bookitem", values, cvFiltered);
			copyStringValue("bookitemclass", values, cvFiltered);
			copyStringValue("title", values, cvFiltered);
			long id = db.insert("novelmakes", null,
					cvFiltered);
			if (id == -1) {
				return null;
			}
			notifyAllUris(uri, match);
			return ContentUris.withAppendedId(novelMakesUri, id);
		}
		return null;
	}

	@Override
	public boolean onCreate() {
		// Only constructs the helper; the database file is created or upgraded on the first
		// getReadableDatabase or getWritableDatabase call.
		dbHelper = new RecordsDbHelper(getContext());
		return true;

	}

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        int match = RecordProvider.uriMatcher.match(uri);

        Cursor ret = null;
        switch (match) {
        // An unknown URI is rejected before any database work.
        case UriMatcher.NO_MATCH:
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        SelectionBuilder builder = buildSelection(uri, selection, selectionArgs, match);

        if (match == 2) {
            ret = db.query("books", projection, builder.getSelection(), builder.getSelectionArgs(),
                    null, null, sortOrder);
        } else if (match == 1) {
            ret = db.query("records", projection, builder.getSelection(), builder.getSelectionArgs(),
                    null, null, sortOrder);
        } else if (match == 3) {
            ret = db.query("novelmakes", projection,
                    builder.getSelection(), builder.getSelectionArgs(), null,
                    null, sortOrder);
        }
        if (ret != null) {
            // Wrapping happens before the notification URI is set, so the cursor handed back is
            // the one that observes the change notifications sent by notifyAllUris.
            ret = new CrossProcessCursorWrapper(ret);
        }
        if (ret != null) {
            ret.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return ret;
    }

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int match = uriMatcher.match(uri);
		int affected;

		SelectionBuilder builder = buildSelection(uri, selection,
				selectionArgs, match);

		switch (match) {
		case 1:
			affected = db.update("records", values,
					builder.getSelection(), builder.getSelectionArgs());
			break;
		case 2:
			affected = db.update("books", values,
					builder.getSelection(), builder.getSelectionArgs());
			break;
		case 3:
			affected = db.update("novelmakes", values,
					builder.getSelection(), builder.getSelectionArgs());
			break;
		default: {
			throw new UnsupportedOperationException("Cannot update URI: " + uri);
		}
		}

		notifyAllUris(uri, match);

		return affected;
	}

}
