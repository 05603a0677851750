package com.elvator.notepad.old;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.elvator.notepad.R;
import com.elvator.support.auth.sync.NoteBean;

import java.util.ArrayList;
import java.util.List;

/**
 * 旧版记事数据库，旧编辑器(NoteEditor)的笔记存在这里，升级时转存到 note.db
 */
public class NoteSQLiteOpenHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "notepad.db";

	public NoteSQLiteOpenHelper(Context context) {
		super(context, DATABASE_NAME, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE notes (id INTEGER PRIMARY KEY AUTOINCREMENT, body TEXT, created INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public static void noteSaveNew(Context context, String body) {
		NoteSQLiteOpenHelper helper = new NoteSQLiteOpenHelper(context);
		ContentValues values = new ContentValues();
		values.put("body", body);
		values.put("created", (int) (System.currentTimeMillis() / 1000));
		helper.getWritableDatabase().insert("notes", null, values);
		helper.close();
	}

	/**
	 * 读出旧库中的全部笔记，标题取正文第一行；没有旧库时返回空列表
	 */
	public static List<NoteBean> getNoteList(Context context) {
		List<NoteBean> list = new ArrayList<NoteBean>();
		if (!context.getDatabasePath(DATABASE_NAME).exists()) {
			return list;
		}
		NoteSQLiteOpenHelper helper = new NoteSQLiteOpenHelper(context);
		Cursor c = helper.getReadableDatabase().query("notes", new String[] { "body", "created" }, null, null, null, null, "id");
		while (c.moveToNext()) {
			String body = c.getString(0);
			NoteBean nb = new NoteBean();
			nb.setTitle(body.trim().split("\n", 2)[0]);
			nb.setContent(body);
			nb.setCategory(context.getString(R.string.note_uncategory));
			nb.setCreateDate(c.getInt(1));
			list.add(nb);
		}
		c.close();
		helper.close();
		return list;
	}
}
