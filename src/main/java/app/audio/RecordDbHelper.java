/*
 * Stores, per recording path, the last playback position and a JSON list of marks in one SQLite
 * table row. The constructor loads the row that matches the file path. Each changing method
 * updates the in-memory state and then calls save, which updates that row or inserts a new one and
 * remembers its id.
 */
package app.audio;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.elvator.recorder.bean.Mark;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RecordDbHelper extends SQLiteOpenHelper {
	/**
	 * -1 means no row exists yet for this path; save inserts the row and stores the new id.
	 */
	private int recordId = -1;
	private int lastPos = 0;
	private List<Mark> marks;
	private final File recordFile;

	public RecordDbHelper(Context context, File recordFile) {
		super(context, "db_recoder", null, 1);
		this.recordFile = recordFile;
		
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.query("recorder", null, "path=?", new String[] { recordFile.getAbsolutePath() }, null, null, null);
		if (cursor.moveToNext()) {
			// Column indexes follow the table layout in onCreate: 0 is _id, 2 is lastPos and 3 is
			// marks.
			recordId = cursor.getInt(0);
			lastPos = cursor.getInt(2);
			String marksJson = cursor.getString(3);
			if (!TextUtils.isEmpty(marksJson)) {
				marks = JSON.parseArray(marksJson, Mark.class);
			}
		}
		cursor.close();
	}
	
	private boolean hasRecord() {
		return recordId != -1;
	}
	
	private void save() {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("lastPos", lastPos);
		// A null list is left out, so an update keeps the marks already stored in the column.
		if (marks != null) {
			values.put("marks", JSON.toJSONString(marks, Mark.jsonFilter));
		}
		if (hasRecord()) {
			db.update("recorder", values, "_id=" + recordId, null);
		} else {
			values.put("path", recordFile.getAbsolutePath());
			// insert returns -1 on failure, which leaves the helper still treating the record as
			// new.
			recordId = (int) db.insert("recorder", null, values);
		}
		db.close();
	}
	
	public void saveMarksAndPos(List<Mark> marks, int lastPos) {
		this.marks = marks;
		this.lastPos = lastPos;
		save();
	}
	
	public void setLastPos(int pos) {
		lastPos = pos;
		save();
	}
	
	public void addMark(Mark mark) {
		if (marks == null) {
			marks = new ArrayList<Mark>();
		}
		// Duplicate checks use Mark.equals, and the list is kept sorted by Mark's natural order.
		if (!marks.contains(mark)) {
			marks.add(mark);
			Collections.sort(marks);
		}
		save();
	}
	
	public void addMarks(int... poss) {
		if (poss == null || poss.length == 0) {
			return;
		}
		if (marks == null) {
			marks = new ArrayList<Mark>();
		}
		for (int i = 0; i < poss.length; i++) {
			// Names count on from the current size: with two marks, adding two more gives "标记 3"
			// and "标记 4". These are not sorted or checked for duplicates.
			String name = "标记 " + (hasMarks() ? marks.size() + 1 : 1);
			Mark mark = new Mark(name, poss[i]);
			marks.add(mark);
		}
		save();
	}
	
	public int getLastPos() {
		return lastPos;
	}
	
	public List<Mark> getMarks() {
		return marks;
	}
	
	public int getMarkCount() {
		return hasMarks() ? marks.size() : 0;
	}
	
	public boolean hasMarks() {
		return marks != null && !marks.isEmpty();
	}
	
	public void deleteRecord() {
		SQLiteDatabase db = getWritableDatabase();
		db.delete("recorder", "_id=" + recordId, null);
		db.close();
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table recorder(_id integer primary key autoincrement, path varchar(255), lastPos integer, marks text)");
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}

	/**
	 * This expects marks to have been loaded or added before it is called.
	 */
	public void removeMark(Mark mark) {
		marks.remove(mark);
		save();
	}

	/**
	 * Only the stored path changes; recordFile keeps the old file, so a later insert still uses
	 * that old path.
	 */
	public void updatePath(File recordFile) {
		ContentValues values = new ContentValues();
		values.put("path", recordFile.getAbsolutePath());
		SQLiteDatabase db = getWritableDatabase();
		db.update("recorder", values, "_id=" + recordId, null);
		db.close();
	}
}
