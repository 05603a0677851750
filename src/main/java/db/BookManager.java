package db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The calculator's history: one row per finished calculation in table "history".
 */
public class BookManager extends SQLiteOpenHelper {

	public BookManager(Context context) {
		super(context, "calculator_history.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE history (id INTEGER PRIMARY KEY AUTOINCREMENT, expression TEXT, result TEXT, time INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public void addRecord(String expression, String result) {
		ContentValues values = new ContentValues();
		values.put("expression", expression);
		values.put("result", result);
		values.put("time", System.currentTimeMillis());
		getWritableDatabase().insert("history", null, values);
	}

	/**
	 * Columns in order: id, expression, result, time; newest first.
	 */
	public Cursor queryAll() {
		return getReadableDatabase().query("history", new String[] { "id", "expression", "result", "time" },
				null, null, null, null, "id DESC");
	}

	public boolean isEmpty() {
		return DatabaseUtils.queryNumEntries(getReadableDatabase(), "history") == 0;
	}

	public void delete(int id) {
		getWritableDatabase().delete("history", "id=?", new String[] { String.valueOf(id) });
	}

	public void clear() {
		getWritableDatabase().delete("history", null, null);
	}
}
